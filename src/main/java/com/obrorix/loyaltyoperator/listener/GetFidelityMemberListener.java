/*
 * Receives a fetched FidelityMember or an exception; the add listeners use it after saving.
 */
package com.obrorix.loyaltyoperator.listener;

import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;

public interface GetFidelityMemberListener {
	
	void processGetFidelityMember(FidelityMember member);
	
	void processError(ObrorixUnexpectedException e);
}
