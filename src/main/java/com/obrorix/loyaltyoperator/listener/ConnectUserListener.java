/*
 * Login callbacks: the connected user, credentials to confirm, or an error message with a retry
 * flag.
 */
package com.obrorix.loyaltyoperator.listener;

import com.obrorix.smartLib.bean.User;

public interface ConnectUserListener {

	void processConnectUser(User user);
	
	void processConfirmUser(String login, String password, boolean hasCard);
	
	void processError(String message, boolean retry);
	
}
