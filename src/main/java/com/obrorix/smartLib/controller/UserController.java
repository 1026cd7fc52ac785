/*
 * Looks up confirmed users through the remote API, either the first admin of a group or one user
 * matched by any field.
 */
package com.obrorix.smartLib.controller;

import android.content.Context;
import android.util.Log;

import com.obrorix.smartLib.api.ObrorixApiBuilder;
import com.obrorix.smartLib.bean.User;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserController {

	/**
	 * Returns the first confirmed ADMIN user of the group with this code, or null when none is
	 * found or the query fails.
	 */
	public static User getAdminUser(Context context, String codeGroup) {
		User admin = null;

		try {
			ObrorixApiBuilder<User> builder = new ObrorixApiBuilder<User>(User.class,
					context);

			JSONObject or = new JSONObject();

			JSONObject user = new JSONObject();

			JSONObject group = new JSONObject();

			user.put("confirmed", "1");
			user.put("role", "ADMIN");

			group.put("codeGroup", codeGroup);


			user.put("group", group);

			or.put("com.obrorix.secu.User", user);

			builder.setObject(or);
			List<User> res = builder.proceed();

			if (res != null && res.size() > 0) {
				admin = res.get(0);
			}
		} catch (Exception e) {
			Log.e("SMART_LIB", "UserController - getAdminUser", e);
		}

		return admin;
	}
	
	/**
	 * The empty code group drops the group filter.
	 */
	public static User get(Context context, String field, String value) {
		return get(context, "", field, value);
	}

	/**
	 * Filters on confirmed users plus one field equal to the given value, within the group when a
	 * code is given.
	 */
	public static User get(Context context, String codeGroup, String field, String value) {
				
		try {
			ObrorixApiBuilder<User> builder = new ObrorixApiBuilder<User>(User.class, context, true);
	
			JSONObject or = new JSONObject();	
			JSONObject user = new JSONObject();		
			JSONObject group = new JSONObject();
	
			if(!ObrorixUtil.isEmpty(codeGroup)){
				group.put("codeGroup", codeGroup);
				user.put("group", group);
			}
			user.put("confirmed", "1");
			user.put(field, value);

	
			or.put("com.obrorix.secu.User", user);

			builder.setObject(or);
			List<User> res = builder.proceed();
			
			// Only a single match counts; zero or several matches give null.
			if(res.size() == 1) {
				return res.get(0);
			}
		} catch (JSONException e) {
			Log.e("SMART_LIB", "UserController - getAdminUser", e);
		} catch (ObrorixUnexpectedException e) {
			e.printStackTrace(); 
		}
		
		return null;
	}
}
