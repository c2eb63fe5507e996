package com.nordara.storm.configs;

/**
 * One publisher allowed by an <auth> entry: a username with its password, or a token (kept as
 * the username, with no password). Lists of these are keyed by username or by token.
 */
public class PublishAuthItem {
	private final String username;
	private final String password;

	public PublishAuthItem(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
