/*
 * Wraps a native media engine handle and hands out voice and video engine wrappers built from
 * handles that the native side returns.
 */
package com.valsaza.voip.mediaengine.impl;

import com.valsaza.voip.mediaengine.MediaEngine;
import com.valsaza.voip.mediaengine.RTCVideoEngine;
import com.valsaza.voip.mediaengine.RTCVoiceEngine;

public class MediaEngineImpl implements MediaEngine{
	private long nativePtr = 0;
	public MediaEngineImpl(long aNativePtr) {
		nativePtr = aNativePtr;
	}
	@Override
	public RTCVoiceEngine GetVoiceEngine() {
		// Each call asks the native side again and returns a new wrapper object; nothing is cached
		// here.
		long voiceenginenativePtr = this.GetVoiceEngine(nativePtr);
		return new RTCVoiceEngineImpl(voiceenginenativePtr);
	}
	@Override
	public RTCVideoEngine GetVideoEngine() {
		long videoenginenativePtr = this.GetVideoEngine(nativePtr);
		return new RTCVideoEngineImpl(videoenginenativePtr);
	}
	
	private native long GetVideoEngine(long nativePtr);
	private native long GetVoiceEngine(long nativePtr);
	
}
