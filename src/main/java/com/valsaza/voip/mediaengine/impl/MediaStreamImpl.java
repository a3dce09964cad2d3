/*
 * Wraps a native media stream handle, from which callers get audio, video and data stream wrappers
 * and control sending, receiving and MP4 recording. Every method passes the stored handle to a
 * private native counterpart. Stream types are sent as their integer codes, and results are
 * returned unchanged.
 */
package com.valsaza.voip.mediaengine.impl;

import com.valsaza.voip.mediaengine.AudioStream;
import com.valsaza.voip.mediaengine.DataStream;
import com.valsaza.voip.mediaengine.MediaStream;
import com.valsaza.voip.mediaengine.StreamType;
import com.valsaza.voip.mediaengine.VideoStream;

public class MediaStreamImpl implements MediaStream{
	private long nativePtr = 0;
	
	@Override
	public VideoStream GetVideoStream() {
		// The three stream getters each fetch a fresh native handle and wrap it in a new object on
		// every call, so two calls give two distinct wrapper instances.
		long videoStreamNativePtr = GetVideoStream(nativePtr);
		return new VideoStreamImpl(videoStreamNativePtr);
	}

	@Override
	public AudioStream GetAudioStream() {
		long audioStreamNativePtr = GetAudioStream(nativePtr);
		return new AudioStreamImpl(audioStreamNativePtr);
	}

	@Override
	public DataStream GetDataStream() {
		long dataStreamNativePtr = GetDataStream(nativePtr);
		return new DataStreamImpl(dataStreamNativePtr);
	}

	@Override
	public int StartStreamSending(StreamType streamType,boolean early) {
		// The early flag reaches the native method as its early_media argument, and StreamType is
		// reduced to its integer code before crossing.
		return StartStreamSending(nativePtr,streamType.IntgerValue(), early);
	}

	@Override
	public boolean StreamIsSending(StreamType streamType) {
		return StreamIsSending(nativePtr,streamType.IntgerValue());
	}

	@Override
	public int StopStreamSending(StreamType streamType) {
		return StopStreamSending(nativePtr,streamType.IntgerValue());
	}

	@Override
	public int StartStreamReceiving(StreamType streamType,boolean early) {
		return StartStreamReceiving(nativePtr,streamType.IntgerValue(), early);
	}

	@Override
	public boolean StreamIsReceiving(StreamType streamType) {
		return StreamIsReceiving(nativePtr,streamType.IntgerValue());
	}
	
	@Override
	public int StopStreamReceiving(StreamType streamType) {
		return StopStreamReceiving(nativePtr,streamType.IntgerValue());
	}
	
	@Override
	public int StartMp4Recording(String file_name, int record_video, int width,
			int height, int fps) {
		
		// All arguments, including the integer record_video flag, the size and the frame rate, are
		// forwarded without checks, and a null file name is passed straight to native code.
		return StartMp4Recording(nativePtr, file_name, record_video, width, height, fps);
	}
	
	@Override
	public int StopMp4Recording() {
		return StopMp4Recording(nativePtr);
	}

	@Override
	public boolean InMp4Recording() {
		return InMp4Recording(nativePtr);
	}
	
	/**
	 * The handle is stored once here, and no method replaces it.
	 */
	public MediaStreamImpl(long aNativePtr) {
		nativePtr = aNativePtr;
	}
	
	private native long GetVideoStream(long nativePtr);
	private native long GetAudioStream(long nativePtr);
	private native long GetDataStream(long nativePtr);
	private native int StartStreamSending(long nativePtr,int type, boolean early_media);
	private native boolean StreamIsSending(long nativePtr, int type);
	private native int StopStreamSending(long nativePtr, int type);
	private native int StartStreamReceiving(long nativePtr,int type,boolean early_media);
	private native boolean StreamIsReceiving(long nativePtr, int type);
	private native int StopStreamReceiving(long nativePtr, int type);
	private native int StartMp4Recording(long nativePtr,String file_name, int record_video,int width,int height,int fps);
	private native boolean InMp4Recording(long nativePtr);
	private native int StopMp4Recording(long nativePtr);
}
