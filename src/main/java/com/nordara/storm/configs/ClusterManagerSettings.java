package com.nordara.storm.configs;

/**
 * Settings of this server as a cluster manager (<ClusterManager>). Disabled until set otherwise;
 * a null or empty IP whitelist lets any address in.
 */
public class ClusterManagerSettings {
	private boolean isEnabled = false;
	private String secret;
	private String identity;
	private String[] ipWhiteList;

	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public void setIpWhiteList(String[] ipWhiteList) {
		this.ipWhiteList = ipWhiteList;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public String getSecret() {
		return secret;
	}

	public String[] getIpWhiteList() {
		return ipWhiteList;
	}
}
