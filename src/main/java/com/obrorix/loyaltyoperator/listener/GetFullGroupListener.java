/*
 * Callback receiving a fully loaded Group once its fetch completes.
 */
package com.obrorix.loyaltyoperator.listener;

import com.obrorix.smartLib.bean.Group;

public interface GetFullGroupListener {
	
	void processGroup(Group group);
	
}
