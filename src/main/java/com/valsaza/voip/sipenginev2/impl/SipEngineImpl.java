/*
 * Thin Java face of one native engine: each public method forwards to a private native overload
 * that takes the engine handle. The manager and config getters cache nothing, so each call fetches
 * a handle from native code and wraps it in a fresh Java object. Listeners hear nothing unless
 * some thread keeps calling RunEventLoop.
 */
package com.valsaza.voip.sipenginev2.impl;

import com.valsaza.voip.mediaengine.MediaEngine;
import com.valsaza.voip.mediaengine.impl.MediaEngineImpl;
import com.valsaza.voip.sipenginev2.CallManager;
import com.valsaza.voip.sipenginev2.Config;
import com.valsaza.voip.sipenginev2.LogLevel;
import com.valsaza.voip.sipenginev2.RegistrationManager;
import com.valsaza.voip.sipenginev2.SipEngine;
import com.valsaza.voip.sipenginev2.SipProfileManager;

/**
 * Wraps the native engine handle. Each manager getter builds a new wrapper around the handle
 * that native code hands out.
 */
public class SipEngineImpl implements SipEngine {

	/**
	 * Handle from SipEngineFactory.CreateNativeEngine; every native call receives it.
	 */
	private long nativePtr = 0;

	public SipEngineImpl(long aNativePtr) {
		nativePtr = aNativePtr;
	}

	private native boolean Initialize(long enginePtr);

	private native boolean Terminate(long enginePtr);

	private native void SetLogLevel(long enginePtr, int level);

	private native boolean RunEventLoop(long enginePtr);

	private native void ResetTransport(long enginePtr);

	private native long GetDefaultConfig(long enginePtr);

	private native long GetSipProfileManager(long enginePtr);

	private native long GetCallManager(long enginePtr);

	private native long GetRegistrationManager(long enginePtr);

	private native long GetMediaEngine(long enginePtr);

	@Override
	public boolean Initialize() {
		return Initialize(nativePtr);
	}

	@Override
	public boolean Terminate() {
		return Terminate(nativePtr);
	}

	@Override
	public void SetLogLevel(LogLevel level) {
		SetLogLevel(nativePtr, level.IntgerValue());
	}

	/**
	 * Fires every pending observer callback on the calling thread.
	 */
	@Override
	public boolean RunEventLoop() {
		return RunEventLoop(nativePtr);
	}

	@Override
	public void ResetTransport() {
		ResetTransport(nativePtr);
	}

	@Override
	public Config GetDefaultConfig() {
		// Each call yields a ConfigImpl that reloads all settings, so unsaved edits on an earlier
		// Config object are not visible through a new one.
		return new ConfigImpl(GetDefaultConfig(nativePtr));
	}

	@Override
	public SipProfileManager GetSipProfileManager() {
		return new SipProfileManagerImpl(GetSipProfileManager(nativePtr));
	}

	@Override
	public CallManager GetCallManager() {
		return new CallManagerImpl(GetCallManager(nativePtr));
	}

	@Override
	public RegistrationManager GetRegistrationManager() {
		return new RegistrationManagerImpl(GetRegistrationManager(nativePtr));
	}

	@Override
	public MediaEngine GetMediaEngine() {
		return new MediaEngineImpl(GetMediaEngine(nativePtr));
	}

}
