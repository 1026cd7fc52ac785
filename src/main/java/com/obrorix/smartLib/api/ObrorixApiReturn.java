package com.obrorix.smartLib.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Result of a persist or connect call (the server's "ApiReturn"). It travels in Intents, so the
 * JSON parts (outor, data) are kept as text and rebuilt on each get.
 */
public class ObrorixApiReturn implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Keys of the "outor" object: "anim" holds the animation to play ({"type":"birthday"}) and
	 * "out" the text to show.
	 */
	public enum Outor {
		ANIM("anim"),
		OUT("out");

		private final String key;

		Outor(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}
	}

	/**
	 * "OK" or "ERROR".
	 */
	private String code;
	private String message;
	private String errorCode;
	/**
	 * The server's translated error message ("errorMessage").
	 */
	private String tradMessage;
	private String id;
	private String token;
	private String outor;
	private String data;

	public ObrorixApiReturn() {
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getTradMessage() {
		return tradMessage;
	}

	public void setTradMessage(String tradMessage) {
		this.tradMessage = tradMessage;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * A copy of the outor object, or null when there is none.
	 */
	public JSONObject getOutor() {
		return toJson(outor);
	}

	public void setOutor(JSONObject outor) {
		this.outor = outor == null ? null : outor.toString();
	}

	/**
	 * A copy of the data object, or null when there is none.
	 */
	public JSONObject getData() {
		return toJson(data);
	}

	public void setData(JSONObject data) {
		this.data = data == null ? null : data.toString();
	}

	/**
	 * The outor value under key's name, or null when it is absent.
	 */
	public Object getOutorValue(Outor key) {
		JSONObject o = getOutor();
		return o == null ? null : o.opt(key.getKey());
	}

	/**
	 * The outor value under key's name as text, or null when it is absent.
	 */
	public String getOutorString(Outor key) {
		Object value = getOutorValue(key);
		return value == null || JSONObject.NULL.equals(value) ? null : value.toString();
	}

	private static JSONObject toJson(String json) {
		if (json == null) {
			return null;
		}
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			// only ever holds JSONObject.toString() output
			return null;
		}
	}

}
