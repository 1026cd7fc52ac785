/*
 * Fetches valid SMS gift coupons for a group from the remote API, returning null when anything
 * fails.
 */
package com.obrorix.smartLib.controller;

import android.content.Context;
import android.util.Log;

import com.obrorix.smartLib.api.ObrorixApiBuilder;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.bean.SMS;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class SmsController {

	public static List<SMS> getValidCoupons(Context context, Group group) {

		List<SMS> result = null;
		try {

			ObrorixApiBuilder<SMS> builder = new ObrorixApiBuilder<SMS>(SMS.class, context);

			JSONObject smsObject = new JSONObject();

			// Matches the group plus its association group, or else its global group; a group with
			// neither is further limited to publishable "0".
			String gIds = group.getId().toString();
			if (group.getAssociationGroup() != null) {
				gIds += "," + group.getAssociationGroup();
			} else {
				if (group.getGlobalGroup() != null)
					gIds += "," + group.getGlobalGroup();
				else
					smsObject.put("publishable", "0");
			}

			smsObject.put("archive_NOT_EQUAL", "1");

			JSONObject or = new JSONObject();
			// Keeps coupons still valid now or with no end of validity.
			or.put("dateValidUntil_ge", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
			or.put("dateValidUntil_is_null", "1");
			smsObject.put("or", or);

			JSONObject groupObj = new JSONObject();
			groupObj.put("id_IN", gIds);
			smsObject.put("group", groupObj);

			smsObject.put("type", "SMS");
			smsObject.put("idExternal_ENDS_WITH", "_GIFT");
			smsObject.put("messageType", "COUPON");

			JSONObject objectBase = new JSONObject();
			// The filter is wrapped under the class name key before being sent.
			objectBase.put("com.obrorix.sms.SMS", smsObject);

			builder.setObject(objectBase);
			result = builder.proceed();
		} catch (Exception e) {
			Log.e("SMART_LIB", "SmsController - getValidCoupons", e);
		}

		return result;
	}
}
