/*
 * Callback for member creation: receives the API reply, or the unexpected exception if the call
 * failed.
 */
package com.obrorix.loyaltyoperator.listener;

import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;

public interface CreateMemberListener {
	
	void processCreateMember(ObrorixApiReturn aar);
	
	void processError(ObrorixUnexpectedException e);

}
