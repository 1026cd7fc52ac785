/*
 * Callback receiving a member count as an Integer, or an unexpected exception.
 */
package com.obrorix.loyaltyoperator.listener;

import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;

public interface GetCountMembersListener {
	
	void processCountMembers(Integer retour);
	
	void processError(ObrorixUnexpectedException e);
	
}
