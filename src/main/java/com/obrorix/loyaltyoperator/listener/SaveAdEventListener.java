/*
 * Callback pair for saving an ad event. processSaveAdEvent gets the API return, and processError
 * gets an exception.
 */
package com.obrorix.loyaltyoperator.listener;

import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;

public interface SaveAdEventListener {

	public void processSaveAdEvent(ObrorixApiReturn amr);
	public void processError(ObrorixUnexpectedException ex);
	
}
