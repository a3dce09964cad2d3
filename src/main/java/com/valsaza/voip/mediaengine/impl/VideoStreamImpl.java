/*
 * Wraps a native video stream handle. Setup of capture and render windows, observer registration,
 * changes to capture size, bitrate, camera and rotation, snapshots, direction and statistics all
 * forward to private native methods that take the stored handle first. Media directions travel as
 * integer codes converted through MediaDirection, and results are returned unchanged.
 */
package com.valsaza.voip.mediaengine.impl;

import com.valsaza.voip.mediaengine.CallStatistics;
import com.valsaza.voip.mediaengine.MediaDirection;
import com.valsaza.voip.mediaengine.VideoStream;
import com.valsaza.voip.mediaengine.VideoStreamObserver;

public class VideoStreamImpl implements VideoStream{
	/**
	 * Set once by the constructor and passed to every native call.
	 */
	private long nativePtr = 0;

	public VideoStreamImpl(long aNativePtr) {
		nativePtr = aNativePtr;
	}

	@Override
	public int SetupVideoStream(int capture_id, long local_window,
			long remote_window, int rotation, int width, int height,
			int bit_rate, int framerate) {
		// Here both windows are passed as long values, while ChangeCamera, ChangeLocalRender and
		// ChangeRemoteRender take them as Object.
		return SetupVideoStream( nativePtr, capture_id, local_window, remote_window,
		           rotation, width, height, bit_rate, framerate);
	}

	@Override
	public int RegisterVideoStreamObserver(VideoStreamObserver cb) {
		// The observer object itself is handed to native code. Deregistration takes no argument,
		// so only the handle tells the native side which stream to detach from.
		return RegisterVideoStreamObserver(nativePtr,cb);
	}

	@Override
	public int DeRegisterVideoStreamObserver() {
		return DeRegisterVideoStreamObserver(nativePtr);
	}

	@Override
	public int ChangeCaptureVideoSize(short width, short height) {
		// Width and height are shorts, so an int such as 40000 fits only after a cast, which wraps
		// it to -25536.
		return ChangeCaptureVideoSize(nativePtr, width, height);
	}

	@Override
	public int ChangeSendBitRate(int bitrate) {
		return ChangeSendBitRate(nativePtr, bitrate);
	}

	@Override
	public int ChangeCamera(int camera_index, int rotation_new,
			Object local_window) {
		return ChangeCamera(nativePtr, camera_index, rotation_new, local_window);
	}

	@Override
	public int ChangeRemoteRender(Object remote_window) {
		return ChangeRemoteRender(nativePtr, remote_window);
	}

	@Override
	public int ChangeLocalRender(Object local_window) {
		return ChangeLocalRender(nativePtr, local_window);
	}

	
	@Override
	public int GetCaptureRotation() {
		return GetCaptureRotation(nativePtr);
	}
	
	@Override
	public int ChangeCaptureRotation(int rotation) {
		return ChangeCaptureRotation(nativePtr, rotation);
	}
	

	@Override
	public CallStatistics GetCallStatistics() {
		CallStatistics callstatistics = new CallStatistics();
		// A new CallStatistics is filled on each call by two separate native reads, loss fraction
		// first and then round-trip time.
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
		// An integer with no matching MediaDirection constant makes fromInt throw a
		// RuntimeException.
		return MediaDirection.fromInt(intgervalue);
	}
	
	@Override
	public int GetLocalStreamSnapshot(String fileName) {
		// The snapshot methods forward the file name unchanged, null included.
		return GetLocalStreamSnapshot(nativePtr,fileName);
	}

	@Override
	public int GetRemoteStreamSnapshot(String fileName) {
		return GetRemoteStreamSnapshot(nativePtr,fileName);
	}
	
	private native int GetLocalStreamSnapshot(long nativePtr,String fileName);
	private native int GetRemoteStreamSnapshot(long nativePtr,String fileName);
	private native int SetupVideoStream(long nativePtr, int capture_id, long local_window,
			long remote_window, int rotation, int width, int height,
			int bit_rate, int framerate);
	private native int RegisterVideoStreamObserver(long nativePtr, VideoStreamObserver cb);
	private native int DeRegisterVideoStreamObserver(long nativePtr);
	private native int ChangeCaptureVideoSize(long nativePtr, short width, short height);
	private native int ChangeSendBitRate(long nativePtr, int bitrate);
	private native int ChangeCamera(long nativePtr, int camera_index,
			int rotation_new, Object local_window);
	private native int ChangeRemoteRender(long nativePtr, Object remote_window);
	private native int ChangeLocalRender(long nativePtr, Object local_window);
	private native int GetCaptureRotation(long nativePtr);
	private native int ChangeCaptureRotation(long nativePtr,int rotation);
	private native int SetMediaDirection(long nativPtr, int direction);
	private native int GetMediaDirection(long nativPtr);
	private native int GetCallStatisticsFractionLost(long nativePtr);
	private native int GetCallStatisticsRttMs(long nativePtr);
	private native boolean VideoStreamIsAvailable(long nativePtr);
	
	@Override
	public boolean StreamIsAvailable() {
		// Calls VideoStreamIsAvailable, the only native method here whose name differs from that
		// of its wrapper.
		return this.VideoStreamIsAvailable(nativePtr);
	}
}
