/*
 * Callback for fetching an associated member: receives that FidelityMember or the unexpected
 * exception raised.
 */
package com.obrorix.loyaltyoperator.listener;

import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;

public interface GetAssoMemberListener {

	void processAssoMember(FidelityMember retour);
	
	void processError(ObrorixUnexpectedException e);
}
