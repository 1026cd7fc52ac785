/*
 * Receives the API return of a gift reservation.
 */
package com.obrorix.loyaltyoperator.listener;

import com.obrorix.smartLib.api.ObrorixApiReturn;

public interface ReserveGiftListener {
	public void processReserveGift(ObrorixApiReturn aar);
}
