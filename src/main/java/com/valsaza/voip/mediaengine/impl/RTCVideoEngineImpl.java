package com.valsaza.voip.mediaengine.impl;

import com.valsaza.voip.mediaengine.RTCVideoEngine;

public class RTCVideoEngineImpl implements RTCVideoEngine{
	/**
	 * Given at construction; every forwarded call passes it first.
	 */
	private long nativePtr = 0;
	
	public RTCVideoEngineImpl(long aNativePtr) {
		nativePtr = aNativePtr;
	}
	
	/**
	 * Wraps a native video engine handle and forwards capture-device queries and
	 * camera-orientation lookups, made by index, to native methods.
	 */
	@Override
	public int NumberOfCaptureDevices() {
		return NumberOfCaptureDevices(nativePtr);
	}

	@Override
	public String GetCaptureDeviceNameOfIndex(int capture_index) {
		// No bounds check against NumberOfCaptureDevices happens here.
		return GetCaptureDeviceNameOfIndex(nativePtr, capture_index);
	}

	@Override
	public String GetCaptureDeviceUniqueIdOfIndex(int capture_index) {
		return GetCaptureDeviceUniqueIdOfIndex(nativePtr, capture_index);
	}

	@Override
	public int GetCameraOrientation(int cam_index) {
		return GetCameraOrientation(nativePtr, cam_index);
	}
	
	private native int GetCameraOrientation(long nativePtr, int cam_index);
	private native int NumberOfCaptureDevices(long nativePtr);
	private native String GetCaptureDeviceNameOfIndex(long nativePtr, int capture_index);
	private native String GetCaptureDeviceUniqueIdOfIndex(long nativePtr, int capture_index);

}
