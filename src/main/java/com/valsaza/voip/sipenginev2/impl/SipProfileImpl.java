/*
 * Binds the public SipProfile fields to a native profile store addressed by a pointer, using
 * string keys that match the field names. Load copies each value from native code into the fields
 * and runs from the constructor, so a new instance starts with native values rather than the
 * SipProfile defaults. Save writes every field back under the same keys. Edits to the fields stay
 * local until Save is called.
 */
package com.valsaza.voip.sipenginev2.impl;

import com.valsaza.voip.sipenginev2.SipProfile;
import com.valsaza.voip.sipenginev2.SipTransportType;

public class SipProfileImpl extends SipProfile {
	

	/**
	 * Set once in the constructor; every native getter and setter below addresses the profile
	 * through this pointer.
	 */
	private long nativePtr = 0;

	private native String GetStringValue(long profilePtr,String key);
	
	private native int GetIntgerValue(long profilePtr,String key);
	
	private native boolean GetBooleanValue(long profilePtr,String key);
	
	private native void SetStringValue(long profilePtr,String key,String value);
	
	private native void SetIntgerValue(long profilePtr,String key,int value);
	
	private native void SetBooleanValue(long profilePtr,String key,boolean value);

	public SipProfileImpl(long aNativePtr) {
		nativePtr = aNativePtr;

		// Must run after nativePtr is assigned, because Load reads through it; this overwrites the
		// field defaults inherited from SipProfile.
		Load();
	}

	public long GetNativePtr() {
		return nativePtr;
	}


	public void Load() {

		profile_name = GetStringValue(nativePtr, "profile_name");

		username = GetStringValue(nativePtr, "username");

		displayname = GetStringValue(nativePtr, "displayname");

		auth_name = GetStringValue(nativePtr, "auth_name");

		password = GetStringValue(nativePtr, "password");

		domain = GetStringValue(nativePtr, "domain");
		
		proxy = GetStringValue(nativePtr,"proxy");

		realm = GetStringValue(nativePtr, "realm");

		keepalive = GetBooleanValue(nativePtr, "keepalive");

		register_expire = GetIntgerValue(nativePtr, "register_expire");

		// A code that matches none of UDP, TCP or TLS leaves trans_type unchanged: on a new
		// instance that is the TCP default from SipProfile, and after an earlier Load it is the
		// previous value.
		int trans_type_int = GetIntgerValue(nativePtr, "trans_type");

		if (trans_type_int == SipTransportType.UDP.IntgerValue()) {
			trans_type = SipTransportType.UDP;
		} else if (trans_type_int == SipTransportType.TCP.IntgerValue()) {
			trans_type = SipTransportType.TCP;
		} else if (trans_type_int == SipTransportType.TLS.IntgerValue()) {
			trans_type = SipTransportType.TLS;
		}

		webrtc_mode = GetBooleanValue(nativePtr, "webrtc_mode");

		rtcp_fb = GetBooleanValue(nativePtr, "rtcp_fb");

		send_register = GetBooleanValue(nativePtr, "send_register");
		
		contact_add_apns_token = GetBooleanValue(nativePtr, "contact_add_apns_token");
		
		apns_token = GetStringValue(nativePtr, "apns_token");

	}

	/**
	 * Writes all sixteen fields under the same keys that Load reads, so Save followed by Load
	 * returns the same values. The order differs from Load's, but each key is written exactly
	 * once.
	 */
	@Override
	public void Save() {
		SetStringValue(nativePtr, "profile_name", profile_name);

		SetStringValue(nativePtr, "username", username);

		SetStringValue(nativePtr, "displayname", displayname);

		SetStringValue(nativePtr, "auth_name", auth_name);

		SetStringValue(nativePtr, "password", password);

		SetStringValue(nativePtr, "domain", domain);
		
		SetStringValue(nativePtr, "proxy", proxy);

		SetStringValue(nativePtr, "realm", realm);
		
		SetStringValue(nativePtr, "apns_token", apns_token);

		SetIntgerValue(nativePtr, "register_expire", register_expire);

		// A null trans_type throws NullPointerException here, after the string and register_expire
		// keys above have already been written.
		SetIntgerValue(nativePtr, "trans_type", trans_type.IntgerValue());

		SetBooleanValue(nativePtr, "keepalive", keepalive);

		SetBooleanValue(nativePtr, "webrtc_mode", webrtc_mode);

		SetBooleanValue(nativePtr, "rtcp_fb", rtcp_fb);

		SetBooleanValue(nativePtr, "send_register", send_register);
		
		SetBooleanValue(nativePtr, "contact_add_apns_token", contact_add_apns_token);

	}

}
