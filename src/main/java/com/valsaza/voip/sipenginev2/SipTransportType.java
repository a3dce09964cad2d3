/*
 * Transport choices as self-registering constants. Unlike the other code classes, lookup goes by
 * name through fromString, while IntgerValue still supplies the native code.
 */
package com.valsaza.voip.sipenginev2;

import java.util.Vector;

/**
 * SIP transport of a profile.
 * The codes below are shared with the native engine (stubs/sipengine/sipengine.c).
 */
public class SipTransportType {
	/**
	 * Must exist before the constants so their constructors can append to it.
	 */
	private static Vector<SipTransportType> values = new Vector<SipTransportType>();
	public static SipTransportType UDP = new SipTransportType("UDP", 0);
	public static SipTransportType TCP = new SipTransportType("TCP", 1);
	public static SipTransportType TLS = new SipTransportType("TLS", 2);

	private String mStringValue;
	private int mIntgerValue;

	private SipTransportType(String aStringValue, int aIntgerValue) {
		this.mStringValue = aStringValue;
		this.mIntgerValue = aIntgerValue;
		values.addElement(this);
	}

	public String toString() {
		return mStringValue;
	}

	public int IntgerValue() {
		return mIntgerValue;
	}

	/**
	 * Matches the name without regard to case, so "tls" gives TLS.
	 */
	public static SipTransportType fromString(String value) {
		// Compares against each stored name ignoring case, so "Tcp" gives TCP. An unknown name, or
		// null (equalsIgnoreCase returns false for null), never matches and ends in the
		// RuntimeException.
		for (int index = 0; index < values.size(); index++) {
			SipTransportType mtype = values.elementAt(index);
			if (mtype.mStringValue.equalsIgnoreCase(value))
				return mtype;
		}
		throw new RuntimeException("SipTransportType not found [" + value + "]");
	}
}
