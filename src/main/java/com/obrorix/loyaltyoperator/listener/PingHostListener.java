/*
 * Receives, as a Boolean, whether a host ping succeeded.
 */
package com.obrorix.loyaltyoperator.listener;

public interface PingHostListener {
	public void onPingHostResponse(Boolean succ);
}
