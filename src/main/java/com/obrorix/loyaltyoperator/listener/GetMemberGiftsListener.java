/*
 * Callback receiving a member's gifts as FidResa records, or the unexpected exception when loading
 * fails.
 */
package com.obrorix.loyaltyoperator.listener;

import com.obrorix.smartLib.bean.FidResa;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;

import java.util.List;

/**
 * Liste des gifts
 *
 */
public interface GetMemberGiftsListener {
	
	void processMemberGifts(List<FidResa> gifts);

	void processError(ObrorixUnexpectedException e);
}
