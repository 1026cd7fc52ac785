/*
 * Callback for saving a member with check-in. Its arguments are the API return then the member,
 * the reverse of SaveMemberListener's order. Errors go to processError.
 */
package com.obrorix.loyaltyoperator.listener;

import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;

public interface SaveMemberAndCheckinListener {

	public void processSaveMember(ObrorixApiReturn aar, FidelityMember fm);
	public void processError(ObrorixUnexpectedException ex);
	
}
