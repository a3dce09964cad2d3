/*
 * Ways a call can end, as singleton objects that add themselves to values when created.
 * IntgerValue gives the native code, and fromInt turns a code back into the shared instance.
 */
package com.valsaza.voip.sipenginev2;

import java.util.Vector;

/**
 * How a finished call ended: answered, missed (the far end gave up first), rejected here, or failed.
 * The codes below are shared with the native engine (stubs/sipengine/sipengine.c).
 */
public class CallReportStatus {
	/**
	 * Must precede the constants so that the list exists when their constructors call addElement.
	 */
	private static Vector<CallReportStatus> values = new Vector<CallReportStatus>();
	public static CallReportStatus Success = new CallReportStatus("Success",  0);
	public static CallReportStatus Missed = new CallReportStatus("Missed",   1);
	public static CallReportStatus Rejected = new CallReportStatus("Rejected", 2);
	public static CallReportStatus Failed = new CallReportStatus("Failed",   3);

	private String mStringValue;
	private int mIntgerValue;

	private CallReportStatus(String aStringValue, int aIntgerValue) {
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
	 * Scans values in declaration order: fromInt(2) gives Rejected, while any code outside 0 to 3
	 * throws a RuntimeException instead of returning null.
	 */
	public static CallReportStatus fromInt(int value) {
		for (int index = 0; index < values.size(); index++) {
			CallReportStatus mtype = values.elementAt(index);
			if (mtype.mIntgerValue == value)
				return mtype;
		}
		throw new RuntimeException("CallReportStatus not found [" + value + "]");
	}
}
