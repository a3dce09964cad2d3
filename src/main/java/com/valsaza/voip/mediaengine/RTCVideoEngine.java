/*
 * Lists capture devices by index, from 0 to NumberOfCaptureDevices minus one, and gives a name, a
 * unique id and an orientation for each.
 */
package com.valsaza.voip.mediaengine;

public interface RTCVideoEngine {

	public int NumberOfCaptureDevices();

	public String GetCaptureDeviceNameOfIndex(int capture_index);

	public String GetCaptureDeviceUniqueIdOfIndex(int capture_index);

	/**
	 * The camera's mounting angle in degrees.
	 */
	public int GetCameraOrientation(int cam_index);

}
