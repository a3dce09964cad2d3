/*
 * Reports each registration phase for a profile; only failure carries an error code and message.
 */
package com.valsaza.voip.sipenginev2;

/**
 * Registration events, fired from SipEngine.RunEventLoop on its thread.
 */
public interface RegistrationEventListener {

	public void OnRegistrationProgress(SipProfile profile);

	public void OnRegistrationSuccess(SipProfile profile);

	public void OnRegistrationCleared(SipProfile profile);

	public void OnRegistrationFailed(SipProfile profile, int errCode, String errMsg);

}
