/*
 * Starts outgoing calls and forwards call-wide settings to native code, using the manager handle
 * given at construction. Each MakeCall overload returns a CallImpl around the new native call
 * pointer, or null when native code returns 0. Two overloads take a SipProfile, which must be a
 * SipProfileImpl so that its native pointer can be passed; the third takes a display name and URI
 * instead. PutExtensionHeaderMap clears the native header map and then adds the entries one at a
 * time.
 */
package com.valsaza.voip.sipenginev2.impl;

import com.valsaza.voip.sipenginev2.Call;
import com.valsaza.voip.sipenginev2.CallManager;
import com.valsaza.voip.sipenginev2.CallStateEventListener;
import com.valsaza.voip.sipenginev2.SipProfile;

import java.util.Iterator;
import java.util.Map;

public class CallManagerImpl implements CallManager {

	private long nativePtr = 0;

	public CallManagerImpl(long aNativePtr) {
		nativePtr = aNativePtr;
	}

	private native long MakeCall(long managerPtr, long profilePtr,
			String called, boolean audio_enabled, boolean video_enabled,
			boolean data_enabled);

	private native long MakeCall2(long managerPtr, String display_name,
			String uri, boolean audio_enabled, boolean video_enabled,
			boolean data_enabled);

	private native long MakeCall3(long managerPtr, long profilePtr,
			String called, String device_type, boolean audio_enabled,
			boolean video_enabled, boolean data_enabled);

	private native boolean RegisterCallStateObserver(long managerPtr,
			CallStateEventListener observer);

	private native void DeRegisterCallStateObserver(long managerPtr);

	private native void SetMaxConcurrentCall(long managerPtr, int num);

	private native boolean HangupAllCalls(long managerPtr);

	private native void PutExtensionHeaderMap(long managerPtr, String key,
			String value);

	private native void ClearExtensionHeaderMap(long managerPtr);

	@Override
	public Call MakeCall(SipProfile profile, String called,
			boolean audio_enabled, boolean video_enabled, boolean data_enabled) {
		// The cast throws ClassCastException for any other SipProfile subclass, since GetNativePtr
		// is defined on SipProfileImpl. Only the pointer is passed, so field edits not yet written
		// with Save are not included.
		SipProfileImpl profile_impl = (SipProfileImpl) profile;
		long callPtr = MakeCall(nativePtr, profile_impl.GetNativePtr(), called,
				audio_enabled, video_enabled, data_enabled);
		return callPtr != 0 ? new CallImpl(callPtr) : null;
	}

	@Override
	public Call MakeCall(String display_name, String uri,
			boolean audio_enabled, boolean video_enabled, boolean data_enabled) {
		// No profile is passed here; the callee is described only by display_name and uri.
		long callPtr = MakeCall2(nativePtr, display_name, uri, audio_enabled,
				video_enabled, data_enabled);
		return callPtr != 0 ? new CallImpl(callPtr) : null;
	}

	@Override
	public Call MakeCall(SipProfile profile, String called,
			String device_type, boolean audio_enabled, boolean video_enabled,
			boolean data_enabled) {
		SipProfileImpl profile_impl = (SipProfileImpl) profile;
		long callPtr = MakeCall3(nativePtr, profile_impl.GetNativePtr(),
				called, device_type, audio_enabled, video_enabled,
				data_enabled);
		return callPtr != 0 ? new CallImpl(callPtr) : null;
	}

	@Override
	public boolean RegisterCallStateObserver(CallStateEventListener observer) {
		return RegisterCallStateObserver(nativePtr, observer);
	}

	@Override
	public void DeRegisterCallStateObserver() {
		DeRegisterCallStateObserver(nativePtr);
	}

	@Override
	public void SetMaxConcurrentCall(int num) {
		SetMaxConcurrentCall(nativePtr, num);
	}

	@Override
	public boolean HangupAllCalls() {
		return HangupAllCalls(nativePtr);
	}

	@Override
	public int PutExtensionHeaderMap(Map<String, String> extension_header_map) {
		// Clearing first makes this call replace the whole native header set rather than merge
		// with it. For example, putting {A} and then {B} leaves only B.
		ClearExtensionHeaderMap(nativePtr);

		// A null map throws NullPointerException here, after the clear has already run. An empty
		// map simply leaves the native set empty.
		Iterator<String> it = extension_header_map.keySet().iterator();

		// 显示Map的内容
		while (it.hasNext()) {
			// 获得key
			String key = it.next();

			// 由key获得value
			String value = extension_header_map.get(key);

			// Each key and its value are written to standard output before being sent to native
			// code.
			System.out.println("key:" + key);

			System.out.println("value:" + value);

			// 添加到内部

			PutExtensionHeaderMap(nativePtr, key, value);

		}

		// Returns 0 in every case, so the result carries no success information.
		return 0;
	}

}
