/*
 * Holds a native data stream handle and exposes no operations on it.
 */
package com.valsaza.voip.mediaengine.impl;

import com.valsaza.voip.mediaengine.DataStream;

public class DataStreamImpl implements DataStream {
	private long nativePtr = 0;
	public DataStreamImpl(long aNativePtr) {
		nativePtr = aNativePtr;
	}

}
