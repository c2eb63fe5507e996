/*
 * Holds one phone number and the level reported to it, both stored as given and never changed.
 */
package com.nordara.storm.configs;

/**
 * One <report number level> entry.
 */
public class ReportingUserItem {
	private final String phoneNumber;
	private final String level;

	public ReportingUserItem(String phoneNumber, String level) {
		this.phoneNumber = phoneNumber;
		this.level = level;
	}
}
