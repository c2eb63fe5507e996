package com.nordara.storm.configs;

/**
 * One <auth username password> entry with its HTTP Basic credential, base64("user:password").
 */
public class RestAuthItem {
	private final String username;
	private final String password;
	private final String base64;

	public RestAuthItem(String username, String password, String base64) {
		this.username = username;
		this.password = password;
		this.base64 = base64;
	}

	public String getBase64() {
		return base64;
	}
}
