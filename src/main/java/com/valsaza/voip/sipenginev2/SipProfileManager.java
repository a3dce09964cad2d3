/*
 * Creates SIP profiles, looks them up by name and deletes them, reporting deletion as a boolean.
 */
package com.valsaza.voip.sipenginev2;

public interface SipProfileManager {

	public SipProfile createSipProfile(String profileName);

	/**
	 * Null when no profile has that name.
	 */
	public SipProfile selectSipProfile(String profileName);

	public boolean deleteSipProfile(SipProfile profile);

}
