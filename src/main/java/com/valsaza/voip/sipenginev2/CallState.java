/*
 * Fixed set of call states built as a self-registering class rather than a Java enum. Each
 * constructor appends the new constant to values, and fromInt maps a native code back by scanning
 * that list. Since each constant is created only once, states can be compared by identity.
 */
package com.valsaza.voip.sipenginev2;

import java.util.Vector;

/**
 * State of a call, as the native engine reports it in OnCallStateChange.
 * The codes below are shared with the native engine (stubs/sipengine/sipengine.c).
 */
public class CallState {
	/**
	 * Declared ahead of the constants because static initializers run top to bottom; placed after
	 * them, values would still be null when the first constructor calls addElement.
	 */
	private static Vector<CallState> values = new Vector<CallState>();
	public static CallState NewCall = new CallState("NewCall",    0);
	public static CallState Cancel = new CallState("Cancel",     1);
	public static CallState Failed = new CallState("Failed",     2);
	public static CallState Rejected = new CallState("Rejected",   3);
	public static CallState EarlyMedia = new CallState("EarlyMedia", 4);
	public static CallState Ringing = new CallState("Ringing",    5);
	public static CallState Answered = new CallState("Answered",   6);
	public static CallState Hangup = new CallState("Hangup",     7);
	public static CallState Pausing = new CallState("Pausing",    8);
	public static CallState Paused = new CallState("Paused",     9);
	public static CallState Resuming = new CallState("Resuming",   10);
	public static CallState Resumed = new CallState("Resumed",    11);
	public static CallState Updating = new CallState("Updating",   12);
	public static CallState Updated = new CallState("Updated",    13);
	public static CallState Unknown = new CallState("Unknown",    14);

	private String mStringValue;
	private int mIntgerValue;

	private CallState(String aStringValue, int aIntgerValue) {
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
	 * Linear scan in declaration order: fromInt(6) returns Answered, and a code such as 15 throws.
	 */
	public static CallState fromInt(int value) {
		for (int index = 0; index < values.size(); index++) {
			CallState mtype = values.elementAt(index);
			if (mtype.mIntgerValue == value)
				return mtype;
		}
		throw new RuntimeException("CallState not found [" + value + "]");
	}
}
