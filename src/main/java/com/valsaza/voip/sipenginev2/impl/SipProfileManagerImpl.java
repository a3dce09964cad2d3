/*
 * Creates, looks up and deletes named profiles in native code. Returned pointers are wrapped as
 * SipProfileImpl, which loads its fields on construction.
 */
package com.valsaza.voip.sipenginev2.impl;

import com.valsaza.voip.sipenginev2.SipProfile;
import com.valsaza.voip.sipenginev2.SipProfileManager;

public class SipProfileManagerImpl implements SipProfileManager {


	private long nativePtr = 0;
	
	public SipProfileManagerImpl(long aNativePtr){
		nativePtr = aNativePtr;
	}

	
	private native long CreateSipProfile(long managerPtr,String profile_name);
	
	private native long SelectSipProfile(long managerPtr,String profile_name);
	
	private native boolean DeleteSipProfile(long managerPtr,long profilePtr);
	
	
	@Override
	public SipProfile createSipProfile(String profileName) {
		// The returned pointer is wrapped whatever its value, whereas selectSipProfile returns
		// null when native code gives 0.
		long sipProfilePtr = CreateSipProfile(nativePtr,profileName);
		return new SipProfileImpl(sipProfilePtr);
	}

	@Override
	public SipProfile selectSipProfile(String profileName) {
		long sipProfilePtr = SelectSipProfile(nativePtr,profileName);
		return  sipProfilePtr != 0?new SipProfileImpl(sipProfilePtr):null;
	}



	@Override
	public boolean deleteSipProfile(SipProfile profile) {
		// The cast throws ClassCastException for any SipProfile that is not a SipProfileImpl.
		SipProfileImpl impl = (SipProfileImpl)profile;
		return  DeleteSipProfile(nativePtr,impl.GetNativePtr());
	}

}
