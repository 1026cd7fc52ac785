/*
 * Holds a single NetworkObservator, created when the class loads, that every caller shares through
 * getObservable.
 */
package com.obrorix.loyaltyoperator.controller;

import com.obrorix.loyaltyoperator.observator.NetworkObservator;

public class NetworkObserverController {

	private static final NetworkObservator observable = new NetworkObservator();

	public static NetworkObservator getObservable() {
		return observable;
	}

}
