package com.nordara.storm.configs;

import java.util.HashMap;

/**
 * The name/value pairs of <AdditionalParameters>.
 */
public class ParameterSettings {
	private final HashMap<String, String> parameters = new HashMap<String, String>();

	public void addParameter(String name, String value) {
		parameters.put(name, value);
	}

	/**
	 * The value, or null when the parameter was not given.
	 */
	public String getParameter(String name) {
		return parameters.get(name);
	}
}
