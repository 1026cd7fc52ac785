/*
 * Receives a FidelityMember from the saving of a member image.
 */
package com.obrorix.loyaltyoperator.listener;

import com.obrorix.smartLib.bean.FidelityMember;

public interface SaveMemberImageListener {
	public void processSaveMemberImage(FidelityMember fm);
}
