/*
 * Holds the editable settings of one SIP account as public fields with default values, and leaves
 * it to a subclass to implement Save, which persists the current field values.
 */
package com.valsaza.voip.sipenginev2;

public abstract class SipProfile {
	
	public  String profile_name = "";
	
	public  String username = "";
	
	public  String displayname = "";
	
	public  String auth_name = "";
	
	public  String password = "";
	
	public  String domain = "";
	
	public String proxy = "";
	
	public  String realm = "";
	
	public  boolean keepalive = true;
	
	public  int register_expire = 1800;         // seconds, default 30 mins
	
	/**
	 * Default transport when nothing else sets it; SipProfileImpl.Load keeps this value if the
	 * native code matches no known transport.
	 */
	public  SipTransportType trans_type = SipTransportType.TCP;
	
	public  boolean webrtc_mode = true;
	
	public boolean rtcp_fb = true;
	
	public boolean send_register = true;
	
	// send apns token uri param for voip push
	public boolean contact_add_apns_token = false;
	
	public String apns_token = "";


	public abstract void Save();

}
