/*
 * Holds one domain name string, set at construction and only read afterwards.
 */
package com.nordara.storm.configs;

public class DomainSettings {
	private String domain;

	public DomainSettings(String domain) {
		this.domain = domain;
	}

	public String getDomain() {
		return domain;
	}
}
