/*
 * Enum-like set of media direction constants, each pairing a display name with an integer code.
 * The constructor registers every instance in a shared list, so fromInt can map an integer from
 * native code back to the matching constant.
 */
package com.valsaza.voip.mediaengine;

import java.util.Vector;

public class MediaDirection{
	/**
	 * Must be declared before the constants below, because each constructor call appends to it and
	 * static fields initialize in textual order.
	 */
	private static Vector<MediaDirection> values = new Vector<MediaDirection>();
	public static MediaDirection None = new MediaDirection("None",0);
	public static MediaDirection SendRecv = new MediaDirection("SendRecv",1);
	public static MediaDirection SendOnly = new MediaDirection("SendOnly",2);
	public static MediaDirection RecvOnly = new MediaDirection("RecvOnly",3);
	public static MediaDirection Inactive = new MediaDirection("Inactive",4);
	
	private String mStringValue;
	private int mIntgerValue;

	private MediaDirection(String aStringValue, int aIntgerValue) {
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

	public static MediaDirection fromInt(int value) {
		// Linear search in registration order, so fromInt(3) returns RecvOnly.
		for (int index = 0; index < values.size(); index++) {
			MediaDirection mtype = values.elementAt(index);
			if (mtype.mIntgerValue == value)
				return mtype;
		}
		// Any code outside 0 to 4 ends here, for example fromInt(7).
		throw new RuntimeException("MediaDirection not found [" + value + "]");
	}
}
