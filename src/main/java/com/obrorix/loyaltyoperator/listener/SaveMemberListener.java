/*
 * Callback for saving a member. It receives the member and then the API return. OptinListener
 * treats a null member as a failure and rolls back.
 */
package com.obrorix.loyaltyoperator.listener;

import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;

public interface SaveMemberListener {

	public void processSaveMember(FidelityMember member, ObrorixApiReturn aar);
	public void processError(ObrorixUnexpectedException ex);

}
