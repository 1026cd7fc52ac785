/*
 * Sends JSON requests over HTTP with basic auth, building each one through the URLFacto2 builder.
 * initInternet sets up the user agent and HTTPS and sets a static flag. The constructor only
 * checks that flag, so it should be called first, for example in onCreate. get returns the raw
 * response text. put and connect pass the text to processResponse, which maps the ApiReturn object
 * into an ObrorixApiReturn. The overloads without a url use a fixed default host.
 */
package com.obrorix.smartLib.api;

import android.app.Activity;
import android.util.Log;

import com.obrorix.smartLib.URLFacto2;
import com.obrorix.smartLib.URLFacto2.RequestMethods;
import com.obrorix.smartLib.URLFacto2.WriteType;
import com.obrorix.smartLib.exceptions.ErrorCodes;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.BasicAuth;
import com.obrorix.smartLib.util.InitObrorixHttps;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends JSON requests through URLFacto2 with basic auth. get returns the raw response text, while
 * put and connect parse it into an ObrorixApiReturn.
 */
public class ObrorixApiHandler2 {

	ObrorixApiHandler2() {
		if (!initDone) {
			// The missing initialisation is only logged; the handler is still built and requests
			// are still sent.
			Log.w(TAG, "Il faut app" + "eler initInternet() avant de faire des requetes !");
		}
	}

	private static final String TAG = "AdelyaApiHandler2";

	/**
	 * Static, so one initInternet call covers every instance; nothing resets it to false.
	 */
	private static boolean	initDone	= false;

	/**
	 * Initialisation de la connexion (à faire dans un onCreate)
	 * 
	 * @param activity
	 */
	public static void initInternet(final Activity activity) {
		//init du user agent
		ObrorixUtil.createUserAgent(activity);
		// init https
		InitObrorixHttps.initHttps(activity);
		// Set only after both set-up calls return, so if either throws the flag stays false and
		// later constructors keep warning.
		initDone = true;
	}

	public String get(final BasicAuth basicAuth, final JSONObject jsonDataObject)
			throws ObrorixUnexpectedException {
		// Delegates with the default host and head set to null, which the four-argument overload
		// unboxes.
		return get(basicAuth, "https://asp.obrorix.com", jsonDataObject);
	}

	public String get(final BasicAuth basicAuth, final String url, final JSONObject jsonDataObject)
			throws ObrorixUnexpectedException {
		return get(basicAuth, url, jsonDataObject, false);
	}

	public String get(final BasicAuth basicAuth, final String url, final JSONObject jsonDataObject,
			final Boolean head) throws ObrorixUnexpectedException {
		// head is a boxed Boolean, so a null value throws NullPointerException on unboxing; the
		// one-url overload passes false.
		if (head) {
			// The HEAD branch sends the JSON in the query string as json_data rather than in the
			// body.
			return URLFacto2.builder(url + "?json_data=" + jsonDataObject.toString())
					.addRequestMethod(RequestMethods.HEAD).addBasicAuth(basicAuth).connect()
					.getString();
		} else {
			// The POST branch writes the JSON as the json_data body.
			return URLFacto2.builder(url).addRequestMethod(RequestMethods.POST)
					.addBasicAuth(basicAuth).addJsonData(jsonDataObject, WriteType.json_data)
					.connect().getString();
		}
	}
	
	public ObrorixApiReturn put(final BasicAuth basicAuth, final JSONObject jsonDataObject)
			throws ObrorixUnexpectedException {
		return put(basicAuth, "https://asp.obrorix.com", jsonDataObject);
	}

	/**
	 * Unlike get, this parses the response into an ObrorixApiReturn instead of returning raw text.
	 */
	public ObrorixApiReturn put(final BasicAuth basicAuth, final String url,
			final JSONObject jsonDataObject) throws ObrorixUnexpectedException {
		// Unlike get, the response text goes through processResponse, so a reply that is not valid
		// JSON fails with ObrorixUnexpectedException.
		return processResponse(
				URLFacto2.builder(url).addRequestMethod(RequestMethods.PUT)
				.addBasicAuth(basicAuth)
				.addJsonData(jsonDataObject, WriteType.json_data).connect()
				.getString(), false);
	}

	public ObrorixApiReturn connect(final BasicAuth basicAuth, final String url,
			final String mobileKey, JSONObject jsonDataObject)
			throws ObrorixUnexpectedException {

		// A null argument is allowed and replaced; a non-null one is changed in place and the
		// caller sees the added keys.
		if (jsonDataObject == null) {
			jsonDataObject = new JSONObject();
		}
		try {
			// put replaces any existing action or mobileKey entry, so caller values for these keys
			// are overwritten with "connect" and mobileKey.
			jsonDataObject.put("action", "connect");
			jsonDataObject.put("mobileKey", mobileKey);
		} catch (final JSONException e) {
			// Callers see any JSON failure as an ObrorixUnexpectedException, never as a
			// JSONException.
			throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_JSON, "AdelyaApiHandler2", e);
		}

		// connect sends its payload with WriteType.json_header, while the other requests use
		// json_data.
		return processResponse(
				URLFacto2.builder(url).addRequestMethod(RequestMethods.POST)
						.addBasicAuth(basicAuth)
						.addJsonData(jsonDataObject,
								WriteType.json_header).connect().getString(), true);
	}

	/**
	 * Absent string fields become "" rather than null. outor and data stay null when absent. The
	 * server's errorMessage is stored as tradMessage. Unparseable text becomes an
	 * ObrorixUnexpectedException.
	 */
	private ObrorixApiReturn processResponse(final String resp,
			final boolean connect) throws ObrorixUnexpectedException {

		try {
			// new JSONObject throws JSONException for text that is not a JSON object, such as an
			// empty string; that exception is turned into ObrorixUnexpectedException below.
			final JSONObject jObjApiReturn = new JSONObject(resp)
					.optJSONObject("ApiReturn");

			final String unMessage = jObjApiReturn.optString("message", "");
			final String errorCode = jObjApiReturn.optString("errorCode", "");
			final String errorMessage = jObjApiReturn.optString("errorMessage", "");
			final String unCode = jObjApiReturn.optString("code", "");
			jObjApiReturn.optString("sessionId", "");
			final String unId = jObjApiReturn.optString("id", "");
			final String unToken = jObjApiReturn.optString("token", "");

			final JSONObject jObjOutor = jObjApiReturn.optJSONObject("outor");
			final JSONObject jObjData = jObjApiReturn.optJSONObject("data");

			final ObrorixApiReturn apiReturn = new ObrorixApiReturn();
			apiReturn.setMessage(unMessage);
			apiReturn.setErrorCode(errorCode);
			apiReturn.setTradMessage(errorMessage);
			apiReturn.setCode(unCode);
			apiReturn.setId(unId);
			apiReturn.setOutor(jObjOutor);
			apiReturn.setToken(unToken);
			apiReturn.setData(jObjData);

			return apiReturn;
		} catch (final JSONException e) {
			throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_JSON, TAG, e);
		}

	}

}
