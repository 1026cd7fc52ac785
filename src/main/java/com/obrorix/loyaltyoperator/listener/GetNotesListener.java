/*
 * Callback receiving notes as a list of AdEvent records, or the unexpected exception on failure.
 */
package com.obrorix.loyaltyoperator.listener;

import com.obrorix.smartLib.bean.AdEvent;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;

import java.util.List;

public interface GetNotesListener {
	
	void processGetNotes(List<AdEvent> retour);
	
	void processError(ObrorixUnexpectedException e);
	
}
