// Stand-in for the WebRTC library's audio manager (org.webrtc.RTCAudioManager), which no registry
// serves: only the members this app calls. It routes call audio through android.media.AudioManager.
package org.webrtc;

import android.content.Context;
import android.media.AudioManager;

public class RTCAudioManager {

	public enum AudioDevice {
		SPEAKER_PHONE, EARPIECE
	}

	/**
	 * The device that init() selects.
	 */
	public static AudioDevice defaultAudioDevice = AudioDevice.EARPIECE;

	private final AudioManager audioManager;
	private final Runnable onStateChangeListener;
	private boolean initialized = false;
	private int savedAudioMode = AudioManager.MODE_INVALID;
	private boolean savedIsSpeakerPhoneOn = false;

	public static RTCAudioManager create(Context context, Runnable deviceStateChangeListener) {
		return new RTCAudioManager(context, deviceStateChangeListener);
	}

	private RTCAudioManager(Context context, Runnable deviceStateChangeListener) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		onStateChangeListener = deviceStateChangeListener;
	}

	/**
	 * Saves the audio state, switches to communication mode and selects the default device.
	 */
	public void init() {
		if (initialized) {
			return;
		}
		savedAudioMode = audioManager.getMode();
		savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		initialized = true;
		setAudioDevice(defaultAudioDevice);
	}

	/**
	 * Puts back the audio state that init() found.
	 */
	public void close() {
		if (!initialized) {
			return;
		}
		audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
		audioManager.setMode(savedAudioMode);
		initialized = false;
	}

	public void setAudioDevice(AudioDevice device) {
		audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
		if (onStateChangeListener != null) {
			onStateChangeListener.run();
		}
	}

}
