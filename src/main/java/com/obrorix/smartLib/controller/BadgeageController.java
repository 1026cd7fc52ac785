/*
 * Sends one card badge request as a GET query to the given URL with basic auth. It returns the
 * server's JSON reply with the Params serialized by Jackson added under "params". The query is
 * built from the Params fields, the group id and a device identifier. Params holds the badge
 * fields; its constructors replace null values with empty strings and a missing date with the
 * current time.
 */
package com.obrorix.smartLib.controller;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.exceptions.ErrorCodes;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.BasicAuth;
import com.obrorix.smartLib.util.UrlUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BadgeageController {
	private static final String TAG = BadgeageController.class.getSimpleName();

	public static JSONObject badgeCard(Context context, BasicAuth auth, String url, Group grp, Params params) throws ObrorixUnexpectedException {
		
		// The sid value is "ANDROID/" plus the first space-separated word of the device name, "_"
		// and the Android ID.
		String[] devices = ObrorixUtil.getDeviceName().split(" ");
		String providerId = "ANDROID/" + devices[0] + "_" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		// Each value is URL-encoded (Uri.encode), e.g. a space of the date becomes %20.
		String dateUrl = Uri.encode(params.getDateBadge());
		// A card number longer than 30 characters that starts with "13" isn't sent as cardNumber,
		// which becomes empty. Instead uid carries a JSON object holding the raw number and a
		// decoder class name. A 16-character number, for example, goes out as cardNumber, with uid
		// taken from params.
		boolean cardnbContainOtcm13 = (params.getCardNumber().length() > 30 && params.getCardNumber().startsWith("13"));
		String uidUrl = "cardNumber=" + Uri.encode(cardnbContainOtcm13 ? "" : params.getCardNumber())
				+ "&uid=" + Uri.encode(
					cardnbContainOtcm13 
					? "{\"data\":\"" + params.getCardNumber() + "\", \"converterClass\":\"com.obrorix.api.filter.Otcm13Decoder\"}" 
							: params.getUid()
						);
		uidUrl += "&chipType=" + Uri.encode(params.getChipType())
				+ "&systemType=" + Uri.encode(params.getSystemType())
				+ "&idGroup=" + grp.getId().toString()
				+ "&action=" + "show"
				+ "&dateBadge=" + dateUrl
				+ "&typeBadge=" + Uri.encode(params.getTypeBadge())
				+ "&sid=" + Uri.encode(providerId);
		url += "?" + uidUrl;
		Log.d("Jordan", "url = " + url);
		try {
			// Jackson's JsonProcessingException extends IOException, so a serialization failure is
			// reported with the IO error code.
			String jsonParams = new ObjectMapper().writeValueAsString(params);
			String s = UrlUtil.getUrlContentWithBasicAuth(auth, url);
			JSONObject jsonResult = new JSONObject(s);
			// The params are stored as a JSON string value, not as a nested object.
			jsonResult.put("params", jsonParams);
			return jsonResult;
		} catch (JSONException e) {
			throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_JSON, TAG, e);
		} catch (IOException e) {
			throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_IO, TAG, e);
		}
	}
	
	public static class Params {
		
		private String uid;
		private String cardNumber;
		private String systemType;
		private String chipType;
		private String dateBadge;
		private String typeBadge;
		
		/**
		 * Every field is empty except dateBadge, which is set to the current time in
		 * year-month-day hour-minute-second form.
		 */
		public Params() {
			uid = "";
			cardNumber = "";
			systemType = "";
			chipType = "";
			dateBadge = ObrorixUtil.formatDateYMDHMS(new Date());
			typeBadge = "";
		}
		
		/**
		 * Setters store values as given; only this constructor and the default one replace null.
		 */
		public Params(String uid, String cardNumber, String systemType, String chipType, String dateBadge, String typeBadge) {
			this.uid = uid == null ? "" : uid;
			this.cardNumber = cardNumber == null ? "" : cardNumber;
			this.systemType = systemType == null ? "" : systemType;
			this.chipType = chipType == null ? "" : chipType;
			this.dateBadge = dateBadge == null ? ObrorixUtil.formatDateYMDHMS(new Date()) : dateBadge;
			this.typeBadge = typeBadge == null ? "" : typeBadge;
		}
		
		public String getUid() {
			return uid;
		}
		public void setUid(String uid) {
			this.uid = uid;
		}
		public String getCardNumber() {
			return cardNumber;
		}
		public void setCardNumber(String cardNumber) {
			this.cardNumber = cardNumber;
		}
		public String getSystemType() {
			return systemType;
		}
		public void setSystemType(String systemType) {
			this.systemType = systemType;
		}
		public String getChipType() {
			return chipType;
		}
		public void setChipType(String chipType) {
			this.chipType = chipType;
		}
		public String getDateBadge() {
			return dateBadge;
		}
		public void setDateBadge(String dateBadge) {
			this.dateBadge = dateBadge;
		}
		public String getTypeBadge() {
			return typeBadge;
		}
		public void setTypeBadge(String typeBadge) {
			this.typeBadge = typeBadge;
		}
	}
}
