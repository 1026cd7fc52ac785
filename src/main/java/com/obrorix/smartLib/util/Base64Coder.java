package com.obrorix.smartLib.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Base64Coder {

	/**
	 * Base64 of the UTF-8 bytes of s, on one line (no line breaks), e.g. "abc" gives "YWJj".
	 */
	public static String easyEncode(String s) {
		return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}
}
