/*
 * Receives the API return of a task PM send.
 */
package com.obrorix.loyaltyoperator.listener;

import com.obrorix.smartLib.api.ObrorixApiReturn;

public interface SendTaskPmListener {

	public void onSendTaskPm(ObrorixApiReturn amr);

}
