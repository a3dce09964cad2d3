package com.valsaza.voip.sipenginev2;

import java.util.Map;

/**
 * Call entry point. The implementation returns null from each MakeCall overload when the
 * native side creates no call.
 */
public interface CallManager {

	public Call MakeCall(SipProfile profile, String called,boolean audio_enabled,boolean video_enabled,boolean data_enabled);
	
	public Call MakeCall(String display_name,String uri,boolean audio_enabled,boolean video_enabled,boolean data_enabled);
	
	public Call MakeCall(SipProfile profile, String called,String device_type,boolean audio_enabled,boolean video_enabled,boolean data_enabled);
	
	public boolean RegisterCallStateObserver(CallStateEventListener observer);
	
	public void DeRegisterCallStateObserver();
	
	public void SetMaxConcurrentCall(int num);
	
	public boolean HangupAllCalls();

	/**
	 * Replaces the whole header set rather than merging into it. The implementation always returns
	 * 0.
	 */
	public int PutExtensionHeaderMap(Map<String, String> extension_header_map);
	
}
