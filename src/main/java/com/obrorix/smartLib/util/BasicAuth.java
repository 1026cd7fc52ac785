package com.obrorix.smartLib.util;

/**
 * Credentials of a web API call: the group's api key and the user's login and password.
 */
public class BasicAuth {

	private final String apiKey;
	private final String login;
	private final String password;

	public BasicAuth(String apiKey, String login, String password) {
		this.apiKey = apiKey;
		this.login = login;
		this.password = password;
	}

	public String getApiKey() {
		return apiKey;
	}

	public String getLogin() {
		return login;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * The text sent Base64-encoded as the Basic credential: "apikey;login:password", e.g. "K1;bob:pw".
	 * A null part is written as "null".
	 */
	@Override
	public String toString() {
		return apiKey + ";" + login + ":" + password;
	}
}
