package com.obrorix.loyaltyoperator.listener;

import com.obrorix.badger.targets.ContentCard;

/**
 * Notified when a member's card uid changes from oldUid to newUid.
 */
public interface UpdateMemberUid {
	public void updateMemberUid(String oldUid, String newUid, String intMemId, ContentCard card);
}
