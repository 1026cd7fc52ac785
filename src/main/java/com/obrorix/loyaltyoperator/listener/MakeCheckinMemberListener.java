/*
 * Check-in result callback: a status code plus untyped member and extra objects.
 */
package com.obrorix.loyaltyoperator.listener;

public interface MakeCheckinMemberListener {

	void processCheckinMember(int statusCode, Object member, Object extra);
	
}
