/*
 * Log thresholds as self-registering constants with codes 0 to 3; ConfigImpl.Load and Save convert
 * between these objects and the integer stored natively.
 */
package com.valsaza.voip.sipenginev2;

import java.util.Vector;

/**
 * Minimum level of the engine's log.
 * The codes below are shared with the native engine (stubs/sipengine/sipengine.c).
 */
public class LogLevel {
	/**
	 * Must come before the constants, whose constructors append to it.
	 */
	private static Vector<LogLevel> values = new Vector<LogLevel>();
	public static LogLevel Error = new LogLevel("Error",   0);
	public static LogLevel Warning = new LogLevel("Warning", 1);
	public static LogLevel Info = new LogLevel("Info",    2);
	public static LogLevel Debug = new LogLevel("Debug",   3);

	private String mStringValue;
	private int mIntgerValue;

	private LogLevel(String aStringValue, int aIntgerValue) {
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
	 * An unrecognised stored code, such as 7, throws here, which also makes ConfigImpl's
	 * constructor fail.
	 */
	public static LogLevel fromInt(int value) {
		for (int index = 0; index < values.size(); index++) {
			LogLevel mtype = values.elementAt(index);
			if (mtype.mIntgerValue == value)
				return mtype;
		}
		throw new RuntimeException("LogLevel not found [" + value + "]");
	}
}
