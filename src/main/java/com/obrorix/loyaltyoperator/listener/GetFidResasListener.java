/*
 * Callback receiving a loaded list of FidResa reservations, or the unexpected exception when
 * loading fails.
 */
package com.obrorix.loyaltyoperator.listener;

import com.obrorix.smartLib.bean.FidResa;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;

import java.util.List;

/**
 * Liste des gifts
 *
 */
public interface GetFidResasListener {
	
	void processLoadResas(List<FidResa> resas);

	void processError(ObrorixUnexpectedException e);
}
