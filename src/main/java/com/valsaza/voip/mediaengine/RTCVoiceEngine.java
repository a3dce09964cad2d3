/*
 * Engine-wide audio settings: an enable flag and mode for echo cancellation, gain control and
 * noise suppression, plus speaker and mic volume and the speech input level. It also selects
 * playout and recording devices by index among those it counts and names.
 */
package com.valsaza.voip.mediaengine;

public interface RTCVoiceEngine {

	public int SetAECMode(int enable, int mode);

	public int SetAGCMode(int enable, int mode);

	public int SetNSMode(int enable, int mode);

	public int SetSpeakerVolume(int volume);

	public int SetMicVolume(int volume);

	public int GetSpeakerVolume();

	public int GetMicVolume();

	public int GetSpeechInputLevel();

	public int GetNumOfPlayoutDevices();

	public int GetNumOfRecordingDevices();

	public String GetRecordingDeviceName(int index);

	public String GetPlayoutDeviceName(int index);

	public int SetPlayoutDevice(int device);

	public int SetRecordingDevice(int device);

	/**
	 * Switches audio output to the loudspeaker or away from it.
	 */
	public int SetLoudspeakerStatus(boolean enable);

}
