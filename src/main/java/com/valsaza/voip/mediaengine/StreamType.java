/*
 * A type-safe enumeration written as a class. Each constant registers itself in a static list when
 * it is built, toString returns its name, and fromInt looks a constant up by its code.
 */
package com.valsaza.voip.mediaengine;

import java.util.Vector;

/**
 * Kind of media stream, as OnMediaStreamReady and the MediaStream send/receive calls pass it.
 * The codes below are shared with the native engine (stubs/sipengine/sipengine.c).
 */
public class StreamType {
	/**
	 * Must be declared before the constants, because static initializers run in order and each
	 * constructor adds to this vector. If it were declared after them, it would still be null when
	 * the first constructor ran.
	 */
	private static Vector<StreamType> values = new Vector<StreamType>();
	public static StreamType AudioStream = new StreamType("AudioStream", 0);
	public static StreamType VideoStream = new StreamType("VideoStream", 1);

	private String mStringValue;
	private int mIntgerValue;

	private StreamType(String aStringValue, int aIntgerValue) {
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

	public static StreamType fromInt(int value) {
		for (int index = 0; index < values.size(); index++) {
			StreamType mtype = values.elementAt(index);
			if (mtype.mIntgerValue == value)
				return mtype;
		}
		// An unknown code such as 2 throws rather than returning null.
		throw new RuntimeException("StreamType not found [" + value + "]");
	}
}
