/*
 * Operations on a single call. It can be answered (optionally choosing whether to send audio and
 * video), rejected with a code and reason, or hung up, held, updated for video and sent DTMF. It
 * can also be queried for state, media stream, error, report and extension headers.
 */
package com.valsaza.voip.sipenginev2;

import com.valsaza.voip.mediaengine.MediaStream;

import java.util.HashMap;

/**
 * One call, incoming or outgoing.
 */
public interface Call {

	public void Accept();

	public void Accept(boolean send_audio, boolean send_video);

	public void Reject(int code, String reason);

	public int Hangup();

	public int UpdateCall(boolean enable_video);

	public int Hold();

	public int UnHold();

	public int SendDtmf(DtmfMethod dtmf_method, String tone, boolean play_dtmf_tone);

	public String GetCallerId();

	public Direction GetDirection();

	public CallState GetCallState();

	public boolean GetSupportVideo();

	public boolean GetSupportData();

	public SipProfile GetProfile();

	public MediaStream GetMediaStream();

	public int GetErrorCode();

	public String GetErrorReason();

	public CallReport GetCallReport();

	public String CallStateName(CallState state);

	public String GetUniqueId();

	public String GetDeviceType();

	public HashMap<String, String> GetExtensionHeaderMap();

}
