/*
 * Callback receiving the result of an update check as Properties.
 */
package com.obrorix.loyaltyoperator.listener;

import java.util.Properties;

public interface CheckUpdateListener {
	
	void processCheckUpdate(Properties retour);
	
}
