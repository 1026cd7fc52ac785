package com.obrorix.smartLib.util;

import android.content.Context;

import com.obrorix.smartLib.api.ObrorixApiBuilder;
import com.obrorix.smartLib.bean.FidelityCard;
import com.obrorix.smartLib.exceptions.ErrorCodes;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Checks on cards that the server does not know as a FidelityCard of the group.
 */
public class CardUtil {
	private static final String TAG = "CardUtil";

	/**
	 * Whether an unknown card may still be used. With open cards (the comp-param
	 * SYS/MANAGE_CARD_OPEN true, see ObrorixUtil.parseBoolean) any card is accepted; otherwise none
	 * is. uid and systemType are the card's read values and do not change the answer.
	 */
	public static boolean checkCardValidity(String uid, String systemType, String manageCardOpen) {
		return ObrorixUtil.parseBoolean(manageCardOpen);
	}

	/**
	 * Card number of the FidelityCard whose rfid is uid, in the group idGroup (as its group or its
	 * global group), narrowed by seqNumber, chipType and systemType when they are given. Null when
	 * uid is empty or when not exactly one card matches.
	 */
	public static String getCardNumber(Context context, String uid, String seqNumber, Integer idGroup,
			String chipType, String systemType) throws ObrorixUnexpectedException {
		if (ObrorixUtil.isEmpty(uid)) {
			return null;
		}
		ObrorixApiBuilder<FidelityCard> builder = new ObrorixApiBuilder<FidelityCard>(FidelityCard.class, context);
		builder.addParam("rfid", uid);
		if (seqNumber != null) builder.addParam("seqNumber", seqNumber);
		if (chipType != null) builder.addParam("chipType", chipType);
		if (systemType != null) builder.addParam("systemType", systemType);
		if (idGroup != null) {
			try {
				JSONObject groups = new JSONObject();
				groups.put("idGroup", idGroup.intValue());
				groups.put("idGlobalGroup", idGroup.intValue());
				builder.addParam("or", groups);
			} catch (JSONException e) {
				throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_JSON, TAG, e);
			}
		}
		List<FidelityCard> cards = builder.proceed();
		return cards.size() == 1 ? cards.get(0).getCardnumber() : null;
	}
}
