/*
 * Callback for using a coupon. It receives the API return, or an exception through processError.
 */
package com.obrorix.loyaltyoperator.listener;

import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;

public interface UseCouponListener {
	public void processUseCouponListener(ObrorixApiReturn aar);
	public void processError(ObrorixUnexpectedException ex);
}
