/*
 * Registers and deregisters SIP profiles through native code, using the manager handle given at
 * construction. Methods that take a profile cast it to SipProfileImpl to obtain its native
 * pointer, so any other SipProfile subclass throws ClassCastException. Observer and
 * network-reachability calls are forwarded unchanged.
 */
package com.valsaza.voip.sipenginev2.impl;

import com.valsaza.voip.sipenginev2.RegistrationEventListener;
import com.valsaza.voip.sipenginev2.RegistrationManager;
import com.valsaza.voip.sipenginev2.SipProfile;

public class RegistrationManagerImpl implements RegistrationManager {

	private long nativePtr = 0;
	
	public RegistrationManagerImpl(long aNativePtr){
		nativePtr = aNativePtr;
	}
	
	
	private native void MakeRegister(long managerPtr,long profilePtr);
	
	private native void MakeDeRegister(long managerPtr,long profilePtr);
	
	private native void RefreshRegistration(long managerPtr,long profilePtr);
	
	private native void RegisterRegistrationObserver(long managerPtr,
            RegistrationEventListener observer);
	
	private native void DeRegisterRegistrationObserver(long managerPtr);
	
	private native void SetNetworkReachable(long managerPtr,boolean yesno);
	
	private native boolean ProfileIsRegistered(long managerPtr,long profilePtr);
	
	@Override
	public void MakeRegister(SipProfile sip_profile) {
		// Only the native pointer is passed, so registration uses the values last written with
		// Save, not unsaved edits to the Java fields.
		SipProfileImpl sip_profile_impl = (SipProfileImpl)sip_profile;
		MakeRegister(nativePtr, sip_profile_impl.GetNativePtr());
	}

	@Override
	public void MakeDeRegister(SipProfile sip_profile) {
		SipProfileImpl sip_profile_impl = (SipProfileImpl)sip_profile;
		MakeDeRegister(nativePtr, sip_profile_impl.GetNativePtr());
	}

	@Override
	public void RefreshRegistration(SipProfile sip_profile) {
		SipProfileImpl sip_profile_impl = (SipProfileImpl)sip_profile;
		RefreshRegistration(nativePtr, sip_profile_impl.GetNativePtr());
	}

	@Override
	public void RegisterRegistrationObserver(
			RegistrationEventListener observer) {
		RegisterRegistrationObserver(nativePtr, observer);
	}

	@Override
	public void DeRegisterRegistrationObserver() {
		DeRegisterRegistrationObserver(nativePtr);
	}

	@Override
	public void SetNetworkReachable(boolean yesno) {
		SetNetworkReachable(nativePtr, yesno);
	}

	@Override
	public boolean ProfileIsRegistered(SipProfile sip_profile) {
		SipProfileImpl sip_profile_impl = (SipProfileImpl)sip_profile;
		// The answer comes from native state for this profile pointer; fields on the Java object
		// play no part.
		return ProfileIsRegistered(nativePtr, sip_profile_impl.GetNativePtr());
	}

}
