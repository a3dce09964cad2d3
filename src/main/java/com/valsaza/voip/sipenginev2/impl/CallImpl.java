/*
 * Wraps one native call handle and forwards each Call operation to a private native method,
 * passing the handle stored at construction as the first argument. Integers returned by native
 * code are turned into Direction and CallState values by comparing them with each constant's
 * IntgerValue. Profile, media stream and report pointers are wrapped in new SipProfileImpl,
 * MediaStreamImpl and CallReportImpl objects on every call. The handle is final, so one CallImpl
 * always refers to the same native call.
 */
package com.valsaza.voip.sipenginev2.impl;

import com.valsaza.voip.mediaengine.MediaStream;
import com.valsaza.voip.mediaengine.impl.MediaStreamImpl;
import com.valsaza.voip.sipenginev2.Call;
import com.valsaza.voip.sipenginev2.CallReport;
import com.valsaza.voip.sipenginev2.CallState;
import com.valsaza.voip.sipenginev2.Direction;
import com.valsaza.voip.sipenginev2.DtmfMethod;
import com.valsaza.voip.sipenginev2.SipProfile;

import java.util.HashMap;

public class CallImpl implements Call {

	/**
	 * Native handle passed as callPtr to every native method below; CallManagerImpl creates
	 * instances only when native code returns a nonzero pointer.
	 */
	protected final long nativePtr;

	public CallImpl(long aNativePtr) {
		nativePtr = aNativePtr;
	}

	private native void Accept(long callPtr);

	private native void Reject(long callPtr, int code, String reason);

	private native int Hangup(long callPtr);

	private native int UpdateCall(long callPtr, boolean enable_video);

	private native int Hold(long callPtr);

	private native int UnHold(long callPtr);

	private native int SendDtmf(long callPtr, int dtmf_method, String tone,
			boolean play_dtmf_tone);

	private native String GetCallerId(long callPtr);

	private native int GetDirection(long callPtr);

	private native int GetCallState(long callPtr);

	private native boolean GetSupportVideo(long callPtr);

	private native boolean GetSupportData(long callPtr);

	private native long GetProfile(long callPtr);

	private native long GetMediaStream(long callPtr);

	private native int GetErrorCode(long callPtr);

	private native String GetErrorReason(long callPtr);

	private native long GetCallReport(long callPtr);

	private native String CallStateName(long callPtr, int state);

	private native String GetUniqueId(long callPtr);

	private native void Accept2(long callPtr, boolean send_audio,
			boolean send_video);

	private native String GetDeviceType(long callPtr);

	private native HashMap<String, String> GetExtensionHeaderMap(long callPtr);

	@Override
	public void Accept() {
		Accept(nativePtr);
	}

	@Override
	public void Reject(int code, String reason) {
		Reject(nativePtr, code, reason);
	}

	@Override
	public int Hangup() {
		return Hangup(nativePtr);
	}

	@Override
	public int UpdateCall(boolean enable_video) {
		return UpdateCall(nativePtr, enable_video);
	}

	@Override
	public int Hold() {
		return Hold(nativePtr);
	}

	@Override
	public int UnHold() {
		return UnHold(nativePtr);
	}

	@Override
	public int SendDtmf(DtmfMethod dtmf_method, String tone,
			boolean play_dtmf_tone) {
		// The enum is sent as its integer code, so a null dtmf_method throws NullPointerException
		// here before native code is reached.
		return SendDtmf(nativePtr, dtmf_method.IntgerValue(), tone,
				play_dtmf_tone);
	}

	@Override
	public String GetCallerId() {
		return GetCallerId(nativePtr);
	}

	@Override
	public Direction GetDirection() {
		int dir_int = GetDirection(nativePtr);
		// Only an exact match with Incoming's code gives Incoming; any other value, including one
		// outside the enum, is reported as Outgoing.
		return dir_int == Direction.Incoming.IntgerValue() ? Direction.Incoming
				: Direction.Outgoing;
	}

	@Override
	public CallState GetCallState() {
		int state_int = GetCallState(nativePtr);
		// Compares the native integer with each listed state's code in turn and returns the first
		// match; a value that matches none of them falls through to Unknown, so Unknown's own code
		// is never tested.
		return state_int == CallState.NewCall.IntgerValue() ? CallState.NewCall
				: state_int == CallState.Cancel.IntgerValue() ? CallState.Cancel
						: state_int == CallState.Failed.IntgerValue() ? CallState.Failed
								: state_int == CallState.Rejected.IntgerValue() ? CallState.Rejected
										: state_int == CallState.EarlyMedia
												.IntgerValue() ? CallState.EarlyMedia
												: state_int == CallState.Ringing
														.IntgerValue() ? CallState.Ringing
														: state_int == CallState.Answered
																.IntgerValue() ? CallState.Answered
																: state_int == CallState.Hangup
																		.IntgerValue() ? CallState.Hangup
																		: state_int == CallState.Pausing
																				.IntgerValue() ? CallState.Pausing
																				: state_int == CallState.Paused
																						.IntgerValue() ? CallState.Paused
																						: state_int == CallState.Resuming
																								.IntgerValue() ? CallState.Resuming
																								: state_int == CallState.Resumed
																										.IntgerValue() ? CallState.Resumed
																										: state_int == CallState.Updating
																												.IntgerValue() ? CallState.Updating
																												: state_int == CallState.Updated
																														.IntgerValue() ? CallState.Updated
																														: CallState.Unknown;

	}

	@Override
	public boolean GetSupportVideo() {
		return GetSupportVideo(nativePtr);
	}

	@Override
	public boolean GetSupportData() {
		return GetSupportData(nativePtr);
	}

	@Override
	public SipProfile GetProfile() {
		long sipProfilePtr = GetProfile(nativePtr);
		// A new SipProfileImpl is built on each call, and its constructor loads every field from
		// native code. Edits to one returned object are therefore not seen by another until the
		// first is saved and the second calls Load.
		return new SipProfileImpl(sipProfilePtr);
	}

	@Override
	public MediaStream GetMediaStream() {
		long mediaStreamPtr = GetMediaStream(nativePtr);
		return new MediaStreamImpl(mediaStreamPtr);
	}

	@Override
	public int GetErrorCode() {
		return GetErrorCode(nativePtr);
	}

	@Override
	public String GetErrorReason() {
		return GetErrorReason(nativePtr);
	}

	@Override
	public CallReport GetCallReport() {
		// Like GetProfile and GetMediaStream, this builds a fresh wrapper around the native
		// pointer on every call.
		long callReportPtr = GetCallReport(nativePtr);
		return new CallReportImpl(callReportPtr);
	}

	@Override
	public String CallStateName(CallState state) {
		// The state is sent as its integer code, so the returned name comes from native code
		// rather than from the enum.
		return CallStateName(nativePtr, state.IntgerValue());
	}

	@Override
	public String GetUniqueId() {

		return GetUniqueId(nativePtr);
	}

	/**
	 * Uses the separate native entry Accept2 to pass per-direction send flags; the no-argument
	 * Accept passes no flags to native code.
	 */
	@Override
	public void Accept(boolean send_audio, boolean send_video) {
		Accept2(nativePtr, send_audio, send_video);
	}

	@Override
	public String GetDeviceType() {
		return GetDeviceType(nativePtr);
	}

	@Override
	public HashMap<String, String> GetExtensionHeaderMap() {
		return GetExtensionHeaderMap(nativePtr);
	}

}
