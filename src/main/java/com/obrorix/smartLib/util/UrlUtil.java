/*
 * Thin wrappers over URLFacto2's builder that fetch a URL and return its response body as a
 * String, with optional POST, basic auth and string data.
 */
package com.obrorix.smartLib.util;

import com.obrorix.smartLib.URLFacto2;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;

public class UrlUtil {

	private static final String TAG = "UrlUtil";

	public static String getUrlContent(String pUrl) throws ObrorixUnexpectedException {
		return URLFacto2.builder(pUrl).connect().getString();
	}

	public static String getUrlContentWithBasicAuth(BasicAuth pBasicAuth, String pUrl) throws ObrorixUnexpectedException {
		// Sends a POST with the given basic auth and no string data.
		return URLFacto2.builder(pUrl).addRequestMethod(URLFacto2.RequestMethods.POST).addBasicAuth(pBasicAuth).connect().getString();
	}

	public static String post(String pUrl, String pData) throws ObrorixUnexpectedException {
		// Delegates with a null BasicAuth; how the builder treats that depends on addBasicAuth.
		return post(null, pUrl, pData);
	}

	public static String post (final BasicAuth pAuth, final String pUrl , final String pData) throws ObrorixUnexpectedException {
		return  URLFacto2.builder(pUrl).addRequestMethod(URLFacto2.RequestMethods.POST).addBasicAuth(pAuth).addStringData(pData).connect().getString();
	}

}
