package com.nordara.storm.configs;

/**
 * Server identity from <Identity>: its name and group, used in cluster packets and the control
 * panel, and the default domain.
 */
public class IdentitySettings {
	private final String serverName;
	private final String groupName;
	private final String defaultDomain;

	public IdentitySettings(String serverName, String groupName, String defaultDomain) {
		this.serverName = serverName;
		this.groupName = groupName;
		this.defaultDomain = defaultDomain;
	}

	public String getServerName() {
		return serverName;
	}

	public String getGroupName() {
		return groupName;
	}
}
