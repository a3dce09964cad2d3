/*
 * Per-channel video callbacks: incoming and outgoing frame and bit rates, and a change in received
 * frame size.
 */
package com.valsaza.voip.mediaengine;

/**
 * Video stream events, fired from SipEngine.RunEventLoop on its thread. Bit rates are in bits
 * per second.
 */
public interface VideoStreamObserver {

	public void OnIncomingRate(int videoChannel, int framerate, int bitrate);

	public void OnOutgoingRate(int videoChannel, int framerate, int bitrate);

	public void OnVideoFrameSizeChanged(int videoChannel, int width, int height);

}
