/*
 * Plain holder for video rate and frame-size figures; every field starts at zero until something
 * assigns it.
 */
package com.valsaza.voip.mediaengine;

/**
 * The latest video rates (bits per second, frames per second) and received frame size.
 */
public class VideoFrameInfo {

	public int rx_bitrate = 0;

	public int rx_framerate = 0;

	public int tx_bitrate = 0;

	public int tx_framerate = 0;

	public int rx_video_width = 0;

	public int rx_video_height = 0;

}
