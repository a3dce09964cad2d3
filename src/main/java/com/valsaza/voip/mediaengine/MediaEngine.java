/*
 * The entry point that hands out the voice engine and the video engine.
 */
package com.valsaza.voip.mediaengine;

public interface MediaEngine {

	public RTCVoiceEngine GetVoiceEngine();

	public RTCVideoEngine GetVideoEngine();

}
