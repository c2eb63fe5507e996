/*
 * Checked exception carrying only a message, for an expired licence.
 */
package com.nordara.storm.licensing.exception;

public class LicenseExpiredException extends Exception {
    public LicenseExpiredException(String message) {
        super(message);
    }
}
