package com.obrorix.loyaltyoperator.listener;

import com.obrorix.badger.targets.ContentCard;

/**
 * Notified when a card, with its uid, chip type and system type, is to be associated with the
 * member.
 */
public interface UpdateMemberUid {
	public void updateMemberUid(String uid, String chipType, String systemType, ContentCard card);
}
