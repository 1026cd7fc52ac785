/*
 * Receives one page of members, or an exception; MembersScrollListener implements it to append
 * pages while scrolling.
 */
package com.obrorix.loyaltyoperator.listener;

import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;

import java.util.List;

public interface GetLimitedMembersListener {
	
	void processLimitedMembers(List<FidelityMember> members);

	void processError(ObrorixUnexpectedException e);
}
