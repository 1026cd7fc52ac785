/*
 * Validates a reservation by dispatching it, by concrete type, to the matching AdEventController
 * overload; any other Reserved type raises an ObrorixException.
 */
package com.obrorix.smartLib.controller;

import android.content.Context;

import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.api.ObrorixException;
import com.obrorix.smartLib.bean.FidResa;
import com.obrorix.smartLib.bean.Reserved;
import com.obrorix.smartLib.bean.SchedulerResa;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;

/**
 * 
 * Contrôleur de réservation.
 * Gère la validation d'une réservation.
 * 
 *
 */
public class ReservedController {
	
	public static ObrorixApiReturn validResa(Context context, Reserved resa) throws ObrorixException, ObrorixUnexpectedException {
		if (resa instanceof FidResa) {
			return AdEventController.validAdEvent(context, (FidResa) resa);
		} else if (resa instanceof SchedulerResa) {
			return AdEventController.validAdEvent(context, (SchedulerResa) resa);
		} else {
			throw new ObrorixException("Wanted a Reserved object get a " + resa.getClass().getName());
		}
	}

}
