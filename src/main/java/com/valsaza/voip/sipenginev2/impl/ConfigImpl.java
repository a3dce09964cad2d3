/*
 * Java copy of the native engine settings, keyed by string names. Construction reads every setting
 * through the typed getters, and Save pushes every field back through the matching setters. Edits
 * to the public fields stay local until Save, and calling Load again throws them away by
 * re-reading the native values. Load and Save must use the same key for each field, or a value
 * would be written under one name and read back under another.
 */
package com.valsaza.voip.sipenginev2.impl;

import com.valsaza.voip.sipenginev2.Config;
import com.valsaza.voip.sipenginev2.LogLevel;

/**
 * Java mirror of the native engine settings, with the same key/value natives as SipProfileImpl:
 * the constructor loads every field, Save writes them back.
 */
public class ConfigImpl extends Config {

	/**
	 * Native settings handle, set once in the constructor and passed to every getter and setter.
	 */
	private long nativePtr = 0;

	private native String GetStringValue(long configPtr, String key);

	private native int GetIntgerValue(long configPtr, String key);

	private native boolean GetBooleanValue(long configPtr, String key);

	private native void SetStringValue(long configPtr, String key, String value);

	private native void SetIntgerValue(long configPtr, String key, int value);

	private native void SetBooleanValue(long configPtr, String key, boolean value);

	public ConfigImpl(long aNativePtr) {
		nativePtr = aNativePtr;
		// Loading here replaces Config's Java defaults, such as video_bandwidth 512, with whatever
		// the native side currently holds.
		Load();
	}

	public void Load() {
		user_agent = GetStringValue(nativePtr, "user_agent");
		log_on = GetBooleanValue(nativePtr, "log_on");
		// The stored integer goes through LogLevel.fromInt. A code outside 0 to 3 throws and stops
		// loading partway, leaving the later fields at their defaults.
		log_level = LogLevel.fromInt(GetIntgerValue(nativePtr, "log_level"));
		stun_server = GetStringValue(nativePtr, "stun_server");
		stun_server_port = GetIntgerValue(nativePtr, "stun_server_port");
		turn_server = GetStringValue(nativePtr, "turn_server");
		turn_server_port = GetIntgerValue(nativePtr, "turn_server_port");
		turn_username = GetStringValue(nativePtr, "turn_username");
		turn_password = GetStringValue(nativePtr, "turn_password");
		use_turn_for_callee = GetBooleanValue(nativePtr, "use_turn_for_callee");
		video_bandwidth = GetIntgerValue(nativePtr, "video_bandwidth");
		rtp_port_start = GetIntgerValue(nativePtr, "rtp_port_start");
		rtp_port_end = GetIntgerValue(nativePtr, "rtp_port_end");
		audio_codecs = GetStringValue(nativePtr, "audio_codecs");
		video_codecs = GetStringValue(nativePtr, "video_codecs");
	}

	@Override
	public void Save() {
		SetStringValue(nativePtr, "user_agent", user_agent);
		SetBooleanValue(nativePtr, "log_on", log_on);
		SetIntgerValue(nativePtr, "log_level", log_level.IntgerValue());
		SetStringValue(nativePtr, "stun_server", stun_server);
		SetIntgerValue(nativePtr, "stun_server_port", stun_server_port);
		SetStringValue(nativePtr, "turn_server", turn_server);
		SetIntgerValue(nativePtr, "turn_server_port", turn_server_port);
		SetStringValue(nativePtr, "turn_username", turn_username);
		SetStringValue(nativePtr, "turn_password", turn_password);
		SetBooleanValue(nativePtr, "use_turn_for_callee", use_turn_for_callee);
		SetIntgerValue(nativePtr, "video_bandwidth", video_bandwidth);
		SetIntgerValue(nativePtr, "rtp_port_start", rtp_port_start);
		SetIntgerValue(nativePtr, "rtp_port_end", rtp_port_end);
		SetStringValue(nativePtr, "audio_codecs", audio_codecs);
		SetStringValue(nativePtr, "video_codecs", video_codecs);
	}

}
