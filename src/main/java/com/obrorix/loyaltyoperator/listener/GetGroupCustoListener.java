/*
 * Callback receiving a group's customisation settings as a JSON object.
 */
package com.obrorix.loyaltyoperator.listener;

import org.json.JSONObject;

public interface GetGroupCustoListener {
	
	void processGetGroupCusto(JSONObject jCusto);
	
}
