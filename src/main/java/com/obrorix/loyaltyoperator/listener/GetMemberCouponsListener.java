/*
 * Callback receiving a member's coupons as a list of Sent records, or an unexpected exception.
 */
package com.obrorix.loyaltyoperator.listener;

import com.obrorix.smartLib.bean.Sent;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;

import java.util.List;

public interface GetMemberCouponsListener {
	
	void processMemberCoupons(List<Sent> coupons);

	void processError(ObrorixUnexpectedException e);
}
