/*
 * Wraps a native voice engine handle and forwards audio processing, volume, level and device
 * selection calls to private native methods. Each of these takes the stored handle first and
 * returns the native result unchanged.
 */
package com.valsaza.voip.mediaengine.impl;

import com.valsaza.voip.mediaengine.RTCVoiceEngine;

public class RTCVoiceEngineImpl implements RTCVoiceEngine{
	private long nativePtr = 0;
	
	public RTCVoiceEngineImpl(long aNativePtr){
		nativePtr = aNativePtr;
	}
	@Override
	public int SetAECMode(int enable, int mode) {
		// The AEC, AGC and NS setters share one shape: enable is an int, not a boolean, and both
		// it and mode pass through unchecked.
		return SetAECMode(nativePtr,enable, mode);
	}
	@Override
	public int SetAGCMode(int enable, int mode) {
		return SetAGCMode(nativePtr,enable, mode);
	}
	@Override
	public int SetNSMode(int enable, int mode) {
		return SetNSMode(nativePtr,enable, mode);
	}
	@Override
	public int SetSpeakerVolume(int volume) {
		// Volumes are forwarded as given; this class enforces no range.
		return SetSpeakerVolume(nativePtr,volume);
	}
	@Override
	public int SetMicVolume(int volume) {
		return SetMicVolume(nativePtr,volume);
	}
	@Override
	public int GetSpeakerVolume() {
		return GetSpeakerVolume(nativePtr);
	}
	@Override
	public int GetMicVolume() {
		return GetMicVolume(nativePtr);
	}
	@Override
	public int GetSpeechInputLevel() {
		return GetSpeechInputLevel(nativePtr);
	}
	@Override
	public int GetNumOfPlayoutDevices() {
		return GetNumOfPlayoutDevices(nativePtr);
	}
	@Override
	public int GetNumOfRecordingDevices() {
		return GetNumOfRecordingDevices(nativePtr);
	}
	@Override
	public String GetRecordingDeviceName(int index) {
		// Device names are looked up by index. The counts come from GetNumOfRecordingDevices and
		// GetNumOfPlayoutDevices, and nothing here checks the index against them.
		return GetRecordingDeviceName(nativePtr,index);
	}
	@Override
	public String GetPlayoutDeviceName(int index) {
		return GetPlayoutDeviceName(nativePtr,index);
	}
	@Override
	public int SetPlayoutDevice(int device) {
		// Selecting a device takes an int that is forwarded unchanged, with no check against the
		// device counts.
		return SetPlayoutDevice(nativePtr,device);
	}
	@Override
	public int SetRecordingDevice(int device) {
		return SetRecordingDevice(nativePtr,device);
	}
	@Override
	public int SetLoudspeakerStatus(boolean enable) {
		// Unlike the processing setters, loudspeaker status is a boolean passed straight through.
		return SetLoudspeakerStatus(nativePtr,enable);
	}
	
	private native int SetAECMode(long nativePtr, int enable, int mode);
	private native int SetAGCMode(long nativePtr, int enable, int mode);
	private native int SetNSMode(long nativePtr, int enable, int mode);
	private native int SetSpeakerVolume(long nativePtr, int volume);
	private native int SetMicVolume(long nativePtr, int volume);
	private native int GetSpeakerVolume(long nativePtr);
	private native int GetMicVolume(long nativePtr);
	private native int GetSpeechInputLevel(long nativePtr);
	private native int GetNumOfPlayoutDevices(long nativePtr);
	private native int GetNumOfRecordingDevices(long nativePtr);
	private native String GetRecordingDeviceName(long nativePtr,int index);
	private native String GetPlayoutDeviceName(long nativePtr,int index);
	private native int SetPlayoutDevice(long nativePtr, int device);
	private native int SetRecordingDevice(long nativePtr, int device);
	private native int SetLoudspeakerStatus(long nativePtr, boolean enable);
}
