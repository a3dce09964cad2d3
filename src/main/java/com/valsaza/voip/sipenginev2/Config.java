/*
 * Settings base with Java defaults such as log level Info, video_bandwidth 512 kbps and RTP ports
 * 30000 to 65535. ConfigImpl replaces these with the native values when it is constructed, and
 * subclasses define Save.
 */
package com.valsaza.voip.sipenginev2;

/**
 * Engine settings. Like SipProfile, the fields are plain Java copies that reach the engine only
 * through Save.
 */
public abstract class Config {

	public String user_agent = "";

	public boolean log_on = false;

	public LogLevel log_level = LogLevel.Info;

	public String stun_server = "";

	public int stun_server_port = 0;

	public String turn_server = "";

	public int turn_server_port = 0;

	public String turn_username = "";

	public String turn_password = "";

	public boolean use_turn_for_callee = false;

	public int video_bandwidth = 512;           // kbps

	public int rtp_port_start = 30000;

	public int rtp_port_end = 65535;

	public String audio_codecs = "";

	public String video_codecs = "";

	public abstract void Save();

}
