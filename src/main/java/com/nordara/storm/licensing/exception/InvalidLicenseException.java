/*
 * Checked exception carrying only a message, for an invalid licence.
 */
package com.nordara.storm.licensing.exception;

public class InvalidLicenseException extends Exception {
    public InvalidLicenseException(String message) {
        super(message);
    }
}
