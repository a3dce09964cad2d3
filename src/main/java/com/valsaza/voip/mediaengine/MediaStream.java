/*
 * A per-call media handle. It exposes the audio, video and data streams, starts and stops sending
 * and receiving for each StreamType, and starts, stops and queries MP4 recording to a named file.
 */
package com.valsaza.voip.mediaengine;

/**
 * The media of one call: its audio, video and data streams and their recording.
 */
public interface MediaStream {

	public VideoStream GetVideoStream();

	public AudioStream GetAudioStream();

	public DataStream GetDataStream();

	public int StartStreamSending(StreamType streamType, boolean early);

	public boolean StreamIsSending(StreamType streamType);

	public int StopStreamSending(StreamType streamType);

	public int StartStreamReceiving(StreamType streamType, boolean early);

	public boolean StreamIsReceiving(StreamType streamType);

	public int StopStreamReceiving(StreamType streamType);

	/**
	 * width, height and fps are passed as plain ints. StopMp4Recording ends the recording started
	 * here, and InMp4Recording reports whether one is running.
	 */
	public int StartMp4Recording(String file_name, int record_video, int width, int height, int fps);

	public int StopMp4Recording();

	public boolean InMp4Recording();

}
