package com.nordara.storm.configs;

/**
 * The optional <ReportingSettings>: API key, secret and the numbers to report to.
 */
public class ReportingSettings {
	private String apiKey;
	private String apiSecret;
	private ReportingUserItem[] reportItems = {};

	public ReportingSettings() {
	}

	public ReportingSettings(String apiKey, String apiSecret, ReportingUserItem[] reportItems) {
		this.apiKey = apiKey;
		this.apiSecret = apiSecret;
		this.reportItems = reportItems;
	}
}
