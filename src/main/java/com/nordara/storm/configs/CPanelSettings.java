package com.nordara.storm.configs;

/**
 * The <ControlPanel> section, which guards the control panel and the REST API: an IP whitelist
 * and HTTP Basic credentials.
 */
public class CPanelSettings {
	private final String[] ipWhiteList;
	private final RestAuthItem[] authItems;

	public CPanelSettings(String[] ipWhiteList, RestAuthItem[] authItems) {
		this.ipWhiteList = ipWhiteList;
		this.authItems = authItems;
	}

	/**
	 * True when the address is on the whitelist (or the list is empty, blank entries ignored) and
	 * the "Basic <base64>" header matches one of the credentials (or there are none).
	 */
	public boolean checkIfAuthorized(String authHeader, String ipAddress) {
		boolean isListed = true;
		for (int i = 0; i < ipWhiteList.length; i++) {
			if (!ipWhiteList[i].isEmpty()) {
				isListed = false;
				break;
			}
		}
		for (int i = 0; i < ipWhiteList.length && !isListed; i++) {
			isListed = ipWhiteList[i].equals(ipAddress);
		}
		if (!isListed) {
			return false;
		}
		if (authItems.length == 0) {
			return true;
		}
		if (authHeader == null || !authHeader.trim().startsWith("Basic ")) {
			return false;
		}
		String credential = authHeader.trim().substring(6).trim();
		for (int i = 0; i < authItems.length; i++) {
			if (authItems[i].getBase64().equals(credential)) {
				return true;
			}
		}
		return false;
	}
}
