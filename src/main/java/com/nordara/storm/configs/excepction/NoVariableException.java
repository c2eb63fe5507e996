package com.nordara.storm.configs.excepction;

/**
 * A value the configuration needs was not given.
 */
public class NoVariableException extends Exception {
	public NoVariableException(String message) {
		super(message);
	}
}
