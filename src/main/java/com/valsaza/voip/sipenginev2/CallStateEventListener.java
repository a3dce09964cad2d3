/*
 * Receives call state changes, DTMF keys and media readiness, naming each call by a raw native
 * pointer rather than a Java object.
 */
package com.valsaza.voip.sipenginev2;

/**
 * Call events, fired from SipEngine.RunEventLoop on its thread. Calls come as native handles:
 * wrap them in impl.CallImpl. state is a CallState code, type a StreamType code.
 */
public interface CallStateEventListener {

	public void OnCallStateChange(long lCallPtr, int state);

	public void OnDtmf(long lCallPtr, String strKey);

	public void OnMediaStreamReady(long lCallPtr, int type);

}
