/*
 * Declares the engine's top-level controls: start-up and shutdown, running the event loop, log
 * level and transport reset, plus getters for the default config and the profile, call,
 * registration and media managers.
 */
package com.valsaza.voip.sipenginev2;

public interface SipEngine {

	public boolean Initialize();
	
	public boolean Terminate();
	
	/**
	 * set min log level
	 */
	public void SetLogLevel(LogLevel level);
	
	/**
	 * Run Sip Engine EventLoop
	 */
	public boolean RunEventLoop();
	
	/**
	 * Reset Transport
	 */
	public void ResetTransport();
	
	public Config GetDefaultConfig();
	
	public SipProfileManager GetSipProfileManager();
	
	public CallManager GetCallManager();
	
	public RegistrationManager GetRegistrationManager();
	
	public com.valsaza.voip.mediaengine.MediaEngine GetMediaEngine();
	
}
