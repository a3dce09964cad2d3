/*
 * Wraps a native audio stream handle. Each public method forwards to a private native method,
 * passing the stored handle as the first argument and returning its result unchanged. Media
 * directions cross the boundary as integer codes and are converted through MediaDirection in both
 * directions.
 */
package com.valsaza.voip.mediaengine.impl;

import com.valsaza.voip.mediaengine.AudioStream;
import com.valsaza.voip.mediaengine.CallStatistics;
import com.valsaza.voip.mediaengine.MediaDirection;

public class AudioStreamImpl implements AudioStream{
	/**
	 * Set by the constructor and never changed afterward; every native call receives it.
	 */
	private long nativePtr = 0;
	@Override
	public int SetOutputVolumeScaling(float scaling) {
		return SetOutputVolumeScaling(nativePtr, scaling);
	}
	

	@Override
	public int GetSpeechOutputLevel() {
		return GetSpeechOutputLevel(nativePtr);
	}
	
	@Override
	public int MuteMic(boolean yesno) {
		return MuteMic(nativePtr,yesno);
		
	}

	@Override
	public int MuteSpk(boolean yesno) {
		return MuteSpk(nativePtr,yesno);
	}

	@Override
	public CallStatistics GetCallStatistics() {
		// Builds a new CallStatistics on each call from two separate native reads, fraction lost
		// first and then round-trip time.
		CallStatistics callstatistics = new CallStatistics();
		callstatistics.fractionLost = this.GetCallStatisticsFractionLost(nativePtr);
		callstatistics.rttMs = this.GetCallStatisticsRttMs(nativePtr);
		return callstatistics;
	}

	
	@Override
	public int SetMediaDirection(MediaDirection mediadirection) {
		return SetMediaDirection(nativePtr,mediadirection.IntgerValue());
	}

	
	@Override
	public MediaDirection GetMediaDirection() {
		int intgervalue = this.GetMediaDirection(nativePtr);
		// Throws a RuntimeException if the native side returns a code that no MediaDirection
		// constant holds.
		return MediaDirection.fromInt(intgervalue);
	}

	@Override
	public boolean GetMicMute()
	{
		return GetMicMute(nativePtr);
	}

	@Override
	public boolean GetSpkMute()
	{
		return GetSpkMute(nativePtr);
	}

	@Override
	public boolean StreamIsAvailable() {
		
		// Forwards to a native method whose name differs from the name of this override.
		return AudioStreamIsAvailable(nativePtr);
	}
	
	public AudioStreamImpl(long aNativePtr) {
		nativePtr = aNativePtr;
	}
	private native boolean AudioStreamIsAvailable(long nativePtr);
	private native int SetMediaDirection(long nativPtr, int direction);
	private native int GetMediaDirection(long nativPtr);
	private native int SetOutputVolumeScaling(long nativPtr, float scaling);
	private native int GetSpeechOutputLevel(long nativPtr);
	private native boolean GetMicMute(long nativPtr);
	private native boolean GetSpkMute(long nativPtr);
	private native int MuteMic(long nativPtr, boolean yesno);
	private native int MuteSpk(long nativPtr, boolean yesno);
	private native int GetCallStatisticsFractionLost(long nativPtr);
	private native int GetCallStatisticsRttMs(long nativPtr);
	
}
