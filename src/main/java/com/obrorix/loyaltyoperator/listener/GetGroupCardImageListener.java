/*
 * Callback receiving a group's card image as a Card object.
 */
package com.obrorix.loyaltyoperator.listener;

import com.obrorix.smartLib.common.Card;

public interface GetGroupCardImageListener {
	
	void processResult(Card image);
	
}
