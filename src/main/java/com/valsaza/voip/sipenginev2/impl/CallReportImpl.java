/*
 * Gives a read-only view of a call report held in native code. Each getter passes the report
 * handle to a native method and returns its result. Direction and status integers are converted
 * through fromInt, and the start, connect and finish times come back as strings formatted by
 * native code.
 */
package com.valsaza.voip.sipenginev2.impl;

import com.valsaza.voip.sipenginev2.CallReport;
import com.valsaza.voip.sipenginev2.CallReportStatus;
import com.valsaza.voip.sipenginev2.Direction;

public class CallReportImpl implements CallReport {

	/**
	 * Handle received from CallImpl.GetCallReport; nothing in this class changes it after
	 * construction.
	 */
	private long nativePtr = 0;

	public CallReportImpl(long aNativePtr) {
		nativePtr = aNativePtr;
	}

	private native int GetDirection(long reportPtr);

	private native String From(long reportPtr);

	private native String To(long reportPtr);

	private native int GetCallReportStatus(long reportPtr);

	private native String GetStartTime(long reportPtr);

	private native String GetConnectTime(long reportPtr);

	private native String GetFinishTime(long reportPtr);

	private native int GetSessionTime(long reportPtr);

	private native int GetDuration(long reportPtr);

	private native boolean IsVideoCall(long reportPtr);

	private native String RecordFile(long reportPtr);

	@Override
	public Direction GetDirection() {
		// Unlike CallImpl.GetDirection, which compares codes itself, this class hands the integer
		// to Direction.fromInt.
		return Direction.fromInt(GetDirection(nativePtr));
	}

	@Override
	public String From() {
		return From(nativePtr);
	}

	@Override
	public String To() {
		return To(nativePtr);
	}

	@Override
	public CallReportStatus GetCallReportStatus() {
		return CallReportStatus.fromInt(GetCallReportStatus(nativePtr));
	}

	@Override
	public String GetStartTime() {
		return GetStartTime(nativePtr);
	}

	@Override
	public String GetConnectTime() {
		return GetConnectTime(nativePtr);
	}

	@Override
	public String GetFinishTime() {
		return GetFinishTime(nativePtr);
	}

	@Override
	public int GetSessionTime() {
		return GetSessionTime(nativePtr);
	}

	@Override
	public int GetDuration() {
		return GetDuration(nativePtr);
	}

	@Override
	public boolean IsVideoCall() {
		return IsVideoCall(nativePtr);
	}

	@Override
	public String RecordFile() {
		return RecordFile(nativePtr);
	}

}
