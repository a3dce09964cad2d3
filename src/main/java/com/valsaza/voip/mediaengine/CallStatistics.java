/*
 * A plain holder of two quality numbers. Both are zero until they are filled in.
 */
package com.valsaza.voip.mediaengine;

/**
 * A snapshot of a stream's quality.
 */
public class CallStatistics {

	public int fractionLost = 0;    // 0..255, 255 meaning all packets lost

	public int rttMs = 0;           // round-trip time in ms

}
