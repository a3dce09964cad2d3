/*
 * Process-wide factory: the native library loads once, when the class first initializes and before
 * any instance exists.
 */
package com.valsaza.voip.sipenginev2;

import android.content.Context;

import com.valsaza.voip.sipenginev2.impl.SipEngineImpl;

/**
 * Loads the native engine (libsipengine, from java.library.path) and creates engines.
 */
public class SipEngineFactory {

	static {
		System.loadLibrary("sipengine");
	}

	/**
	 * Created lazily in the synchronized instance(), so concurrent first calls still share one
	 * factory.
	 */
	private static SipEngineFactory sInstance = null;

	public static synchronized SipEngineFactory instance() {
		if (sInstance == null) {
			sInstance = new SipEngineFactory();
		}
		return sInstance;
	}

	private native long CreateNativeEngine();

	/**
	 * Each call creates a new native engine.
	 */
	public SipEngine CreateSipEngine(Context context) {
		return new SipEngineImpl(CreateNativeEngine());
	}

}
