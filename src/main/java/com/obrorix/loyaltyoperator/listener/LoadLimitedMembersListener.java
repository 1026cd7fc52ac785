/*
 * Callback receiving a loaded, limited list of members, or the unexpected exception raised while
 * loading.
 */
package com.obrorix.loyaltyoperator.listener;

import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;

import java.util.List;

public interface LoadLimitedMembersListener {
	
	void processLoadMembers(List<FidelityMember> members);
	
	void processError(ObrorixUnexpectedException e);
}
