/*
 * Controls for a call's audio stream: output volume scaling and speech level, separate mute for
 * mic and speaker, call statistics, media direction, and whether the stream is available.
 */
package com.valsaza.voip.mediaengine;

public interface AudioStream {

	public int SetOutputVolumeScaling(float scaling);

	public int GetSpeechOutputLevel();

	public int MuteMic(boolean yesno);

	public int MuteSpk(boolean yesno);

	public boolean GetMicMute();

	public boolean GetSpkMute();

	public CallStatistics GetCallStatistics();

	public int SetMediaDirection(MediaDirection mediadirection);

	public MediaDirection GetMediaDirection();

	public boolean StreamIsAvailable();

}
