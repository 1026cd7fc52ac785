/*
 * Callback receiving a member's list of Item records, or an unexpected exception on failure.
 */
package com.obrorix.loyaltyoperator.listener;

import com.obrorix.smartLib.bean.Item;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;

import java.util.List;

public interface GetMemberItemsListener {
	
	void processGetItems(List<Item> retour);
	
	void processError(ObrorixUnexpectedException e);

}
