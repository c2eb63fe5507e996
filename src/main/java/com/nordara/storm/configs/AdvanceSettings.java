package com.nordara.storm.configs;

/**
 * The <AdvancedSettings> flags: Nagle's algorithm and address reuse.
 */
public class AdvanceSettings {
	private final boolean isNaglesAlgorithm;
	private final boolean isReuseAddresses;

	public AdvanceSettings(boolean isNaglesAlgorithm, boolean isReuseAddresses) {
		this.isNaglesAlgorithm = isNaglesAlgorithm;
		this.isReuseAddresses = isReuseAddresses;
	}
}
