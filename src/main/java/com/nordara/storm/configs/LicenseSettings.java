package com.nordara.storm.configs;

/**
 * The licence key from <License key>.
 */
public class LicenseSettings {
	private final String licenseKey;

	public LicenseSettings(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	public String getLicenseKey() {
		return licenseKey;
	}
}
