/*
 * Two DTMF sending methods built as self-registering constants like the other code classes,
 * offering only the Java-to-native direction through IntgerValue.
 */
package com.valsaza.voip.sipenginev2;

import java.util.Vector;

/**
 * How DTMF tones are sent.
 * The codes below are shared with the native engine (stubs/sipengine/sipengine.c).
 */
public class DtmfMethod {
	/**
	 * Created before the constants so their constructors can append to it.
	 */
	private static Vector<DtmfMethod> values = new Vector<DtmfMethod>();
	public static DtmfMethod RFC2833 = new DtmfMethod("RFC2833", 0);
	public static DtmfMethod INFO = new DtmfMethod("INFO",    1);

	private String mStringValue;
	private int mIntgerValue;

	private DtmfMethod(String aStringValue, int aIntgerValue) {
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
}
