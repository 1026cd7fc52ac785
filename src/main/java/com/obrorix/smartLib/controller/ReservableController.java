/*
 * Routes a reservation to the controller for the concrete reservable type, then checks the result.
 * An Item reservation uses the quantity; a SchedulerEntry reservation ignores it. A null result
 * becomes an ObrorixException, an "ERROR" result is returned unchanged, and any other result
 * triggers validation of the related ad event with the returned id before it is returned.
 */
package com.obrorix.smartLib.controller;

import android.content.Context;

import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.api.ObrorixException;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.bean.Item;
import com.obrorix.smartLib.bean.Reservable;
import com.obrorix.smartLib.bean.SchedulerEntry;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;

public class ReservableController {
	
	/**
	 * Fait la réservation sur une <code>Reservable</code>
	 * 
	 * @param context
	 * @param group
	 * @param reservable
	 * @param member
	 * @param quantity
	 * @throws ObrorixException
	 * @throws ObrorixUnexpectedException
	 */
    public static ObrorixApiReturn makeResa(Context context, Group group, Reservable reservable, FidelityMember member, int quantity) throws ObrorixException, ObrorixUnexpectedException { 
        ObrorixApiReturn ret = null;
        if (reservable instanceof Item) {
            ret = (ItemController.makeResa(context, group, (Item) reservable, member, quantity));
        } else if (reservable instanceof SchedulerEntry) {
            // Scheduler reservations take no quantity, so the argument is dropped here.
            ret = (SchedulerEntryController.makeResa(context, group, (SchedulerEntry) reservable, member));
        } else {
            throw new ObrorixException("Wanted a Reservable object get a " + reservable.getClass().getName());
        }
        if (ret == null) {
            throw new ObrorixException("Error while making resa on " + reservable.getClass().getName());
        } else if ("ERROR".equals(ret.getCode())) {
        	// An error result is handed back without validating the ad event, so callers must
        	// check the code themselves.
        	return ret;
        } else {
            // Validation uses the id from the API result, i.e. the newly created reservation.
            AdEventController.validAdEvent(context, ret.getId());
        }
        return ret;
    }

}
