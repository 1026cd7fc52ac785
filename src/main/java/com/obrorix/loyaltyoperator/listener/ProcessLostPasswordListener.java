/*
 * Callback for a lost-password request. onProcessFinished reports whether it was valid, and
 * processError receives an exception.
 */
package com.obrorix.loyaltyoperator.listener;

import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;

public interface ProcessLostPasswordListener {

	void onProcessFinished(boolean valid);

	void processError(ObrorixUnexpectedException ex);
}
