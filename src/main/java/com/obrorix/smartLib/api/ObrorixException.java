/*
 * An exception that holds the message, errorMessage, code and errorCode fields from a server error
 * JSON. Any field missing from that JSON becomes "". getMessage returns the stored message, not
 * the text passed to super.
 */
package com.obrorix.smartLib.api;

import org.json.JSONObject;

/**
 * this exception contains the information returned by obrorix server when a err occur
 *
 */
public class ObrorixException extends Exception {
	private static final long	serialVersionUID	= 6732006100056705319L;
	private String				errorMessage;
	private String				errorCode;
	private String				code;
	private String				message;

	public ObrorixException(final JSONObject response) {
		super();
		// response must be non-null; each optString falls back to "" so the getters never return
		// null here.
		message = response.optString("message", "");
		errorMessage = response.optString("errorMessage", "");
		code = response.optString("code", "");
		errorCode = response.optString("errorCode", "");

	}

	/**
	 * Builds an error with only a message; the other three fields are set to "".
	 */
	public ObrorixException(final String unMessage) {
		super();
		message = unMessage;
		errorMessage = "";
		code = "";
		errorCode = "";
	}

	@Override
	public String getMessage() {
		return message;
	}

	public String getCode() {
		return code;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

}
