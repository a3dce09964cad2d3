/*
 * Two-value call direction using the same pattern as CallState: constructors fill values,
 * IntgerValue feeds native calls and fromInt decodes native codes.
 */
package com.valsaza.voip.sipenginev2;

import java.util.Vector;

/**
 * Direction of a call.
 * The codes below are shared with the native engine (stubs/sipengine/sipengine.c).
 */
public class Direction {
	/**
	 * Declared first so the list exists before either constructor runs.
	 */
	private static Vector<Direction> values = new Vector<Direction>();
	public static Direction Incoming = new Direction("Incoming", 0);
	public static Direction Outgoing = new Direction("Outgoing", 1);

	private String mStringValue;
	private int mIntgerValue;

	private Direction(String aStringValue, int aIntgerValue) {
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
	 * fromInt(0) yields Incoming and fromInt(1) Outgoing; any other code throws rather than
	 * falling back to a default.
	 */
	public static Direction fromInt(int value) {
		for (int index = 0; index < values.size(); index++) {
			Direction mtype = values.elementAt(index);
			if (mtype.mIntgerValue == value)
				return mtype;
		}
		throw new RuntimeException("Direction not found [" + value + "]");
	}
}
