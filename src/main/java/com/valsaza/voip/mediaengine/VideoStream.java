/*
 * Contract for one call's video stream. SetupVideoStream is given the capture device, local and
 * remote windows, rotation, size, bit rate and frame rate. After that, other methods switch camera
 * or render windows, change size, bit rate, rotation or media direction, read statistics and save
 * snapshots to files. Most methods return an int status.
 */
package com.valsaza.voip.mediaengine;

public interface VideoStream {

	public int SetupVideoStream(int capture_id, long local_window, long remote_window,
			int rotation, int width, int height, int bit_rate, int framerate);

	public int RegisterVideoStreamObserver(VideoStreamObserver cb);

	public int DeRegisterVideoStreamObserver();

	public int ChangeCaptureVideoSize(short width, short height);

	public int ChangeSendBitRate(int bitrate);

	public int ChangeCamera(int camera_index, int rotation_new, Object local_window);

	public int ChangeRemoteRender(Object remote_window);

	public int ChangeLocalRender(Object local_window);

	public int GetCaptureRotation();

	public int ChangeCaptureRotation(int rotation);

	public CallStatistics GetCallStatistics();

	public int SetMediaDirection(MediaDirection mediadirection);

	public MediaDirection GetMediaDirection();

	public int GetLocalStreamSnapshot(String fileName);

	public int GetRemoteStreamSnapshot(String fileName);

	public boolean StreamIsAvailable();

}
