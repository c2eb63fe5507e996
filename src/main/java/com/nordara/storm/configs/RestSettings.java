package com.nordara.storm.configs;

/**
 * The <REST> section: its IP whitelist and Basic credentials. The REST API checks the control
 * panel's settings instead (CPanelSettings), so only the first server generation reads these.
 */
public class RestSettings {
	private final String[] ipWhiteList;
	private final RestAuthItem[] authItems;

	public RestSettings(String[] ipWhiteList, RestAuthItem[] authItems) {
		this.ipWhiteList = ipWhiteList;
		this.authItems = authItems;
	}
}
