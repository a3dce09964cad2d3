/*
 * Registers, deregisters and refreshes SIP profiles. It also tells the engine whether the network
 * is reachable and keeps a single observer, since deregistering takes no argument.
 */
package com.valsaza.voip.sipenginev2;

public interface RegistrationManager {

	public void MakeRegister(SipProfile sip_profile);

	public void MakeDeRegister(SipProfile sip_profile);

	public void RefreshRegistration(SipProfile sip_profile);

	public void RegisterRegistrationObserver(RegistrationEventListener observer);

	public void DeRegisterRegistrationObserver();

	public void SetNetworkReachable(boolean yesno);

	public boolean ProfileIsRegistered(SipProfile sip_profile);

}
