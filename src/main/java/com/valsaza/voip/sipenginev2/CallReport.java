/*
 * Read-only record of a call: direction, both parties, three text timestamps, session time and
 * duration as ints, a video flag and a record file name.
 */
package com.valsaza.voip.sipenginev2;

/**
 * What is known about a call: parties, times (as text) and how it ended.
 */
public interface CallReport {

	public Direction GetDirection();

	public String From();

	public String To();

	public CallReportStatus GetCallReportStatus();

	public String GetStartTime();

	public String GetConnectTime();

	public String GetFinishTime();

	public int GetSessionTime();

	public int GetDuration();

	public boolean IsVideoCall();

	public String RecordFile();

}
