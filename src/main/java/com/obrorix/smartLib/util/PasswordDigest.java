/*
 * Hashes strings with a MessageDigest and returns uppercase hex, mainly for salted password
 * checks. getInstance lazily builds one shared SHA-1 object, while the public constructor allows
 * other algorithms.
 */
package com.obrorix.smartLib.util;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PasswordDigest {

	private static final String LOG_TAG = "PasswordDigest";

	public static final String ALGO_SHA_1 = "SHA-1";
	public static final String ALGO_SHA_256 = "SHA-256";
	public static final String ALGO_MD5 = "MD5";

	private String algo;
	private MessageDigest md = null;
	private static PasswordDigest instance = null;

	public static PasswordDigest getInstance() {
		if (instance == null) {
			try {
				instance = new PasswordDigest();
			} catch (final Exception e) {
				// On failure the error is only logged and null is returned, so the next call tries
				// again.
				Log.e(LOG_TAG, "Unable to create PasswordDigest !", e);
			}
		}
		return instance;
	}

	private PasswordDigest() throws NoSuchAlgorithmException {
		this(ALGO_SHA_1);
	}

	public PasswordDigest(String pAlgo) throws NoSuchAlgorithmException {
		this.algo = pAlgo;
		this.md = MessageDigest.getInstance(this.algo);
	}

	protected String digest(String content) {
		return HexString.arrayToHexString(digest(content.getBytes()));
	}

	public String digest(String password, String hash) {
		return HexString.arrayToHexString(digest(password.concat(hash).getBytes()));
	}

	public boolean isEqual(String digest, String pwd, String key) {
		// Recomputes the digest of pwd followed by key and compares it exactly, so a stored digest
		// in lowercase hex never matches.
		return digest.equals(digest(pwd, key));
	}

	public boolean isEqual(String digest, String digest2) {
		return digest.equals(digest2);
	}

	private byte[] digest(byte[] content){
		// The same MessageDigest is reused by every call, so it is reset first.
		md.reset();
		md.update(content);
		return md.digest();
	}

	public String getAlgo() {
		return algo;
	}

	public static boolean isSHA1value(String pValue) {
		return pValue != null && pValue.length() == 40 && pValue.matches("[a-fA-F0-9]{40}");
	}
}
