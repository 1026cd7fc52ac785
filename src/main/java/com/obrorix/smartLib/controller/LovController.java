/*
 * Fetches lists of values from the server and caches them as a JSON array string in preferences,
 * keyed by the list id. getStrings and getString read only that cache, so they find nothing until
 * load has run for the same id. Both replace a value with a customised label from CustoController
 * when the entry carries a codeMessage.
 */
package com.obrorix.smartLib.controller;

import android.content.Context;
import android.util.Log;

import com.obrorix.smartLib.api.ObrorixApiBuilder;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.Lov;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LovController {
	
	private static final String TAG = "LovController";
	
	/**
	 * 
	 * @param context
	 * @param lovId
	 * @return null if error, else <code>List</code> of Lovs
	 */
	public static List<Lov> load(Context context, String lovId) {
		// Each call overwrites the cached array for this lovId with the server's current list.
		ObrorixApiBuilder<Lov> builderLov = new ObrorixApiBuilder<Lov>(Lov.class, context, Boolean.TRUE);
        
        try {
        	JSONObject params = new JSONObject();
			JSONObject obj = new JSONObject();
			obj.put("lovId", lovId);
			params.put("com.obrorix.admin.Lov", obj);
			builderLov.setObject(params);
			List<Lov> lovList = builderLov.proceed();
			
			JSONArray array = new JSONArray();
			for (Lov lov : lovList) {
				// Each Lov is stored through its own toJSON form, which the readers below parse
				// back by the keys value and codeMessage.
				array.put(lov.toJSON());
			}
			ObrorixUtil.setPreferences(context, lovId, array.toString());
			return lovList;
			
		} catch (JSONException e) {
			Log.e("SMART_LIB", "LovController - load", e);
		} catch (ObrorixUnexpectedException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 
	 * @param context
	 * @param lovId
	 * @return <code>List</code> of string if found, else empty <code>List</code>
	 */
	public static List<String> getStrings(Context context, String lovId) {
		List<String> result = new ArrayList<String>();
		try {
			String lov = ObrorixUtil.getPreferences(context, lovId);
			JSONArray array = new JSONArray(lov);
			for (int i = 0; i < array.length(); i++) {
				// optString gives each array element as a string, which is then parsed again as an
				// object; empty elements are skipped.
				String lovString = array.optString(i);
				if (!ObrorixUtil.isEmpty(lovString)) {
					JSONObject obj = new JSONObject(lovString);
					String value = obj.optString("value");
					// The customised label replaces the raw value only when it is non-empty, so a
					// missing translation falls back to the raw value.
					if (!ObrorixUtil.isEmpty(obj.optString("codeMessage", ""))) {
						String val = CustoController.getCustoValue(context, obj.optString("codeMessage", ""));
						if (!ObrorixUtil.isEmpty(val)) {
							value = val;
						}
					}
					result.add(value);
				}
				
			}
			return result;
		} catch (JSONException e) {
			Log.e("SMART_LIB", "LovController - getStrings", e);
		}
		return result;
	}
	
	/**
	 * 
	 * @param context
	 * @param lovId
	 * @param value
	 * @return null if error, else the <code>String</code> value of this lov
	 */
	public static String getString(Context context, String lovId, String value) {
		try {
			String lov = ObrorixUtil.getPreferences(context, lovId);
			JSONArray array = new JSONArray(lov);
			for (int i = 0; i < array.length(); i++) {
				String lovString = array.optString(i);
				if (!ObrorixUtil.isEmpty(lovString)) {
					JSONObject obj = new JSONObject(lovString);
					// The first entry whose value matches wins; with a codeMessage the customised
					// label is returned as is, without the empty-label fallback used in
					// getStrings.
					if (obj.optString("value", "").equals(value)) {
						if (!ObrorixUtil.isEmpty(obj.optString("codeMessage", ""))) {
							return CustoController.getCustoValue(context, obj.optString("codeMessage", ""));
						} else {
							return value;
						}
					} 
				}
			}
		} catch (JSONException e) {
			Log.e("SMART_LIB", "LovController - getStrings", e);
		}
		// Reached when no entry matches or parsing fails.
		return null;
	}

}
