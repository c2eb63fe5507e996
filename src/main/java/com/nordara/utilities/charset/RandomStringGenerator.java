package com.nordara.utilities.charset;

import java.security.SecureRandom;

/**
 * Random identifiers.
 */
public class RandomStringGenerator {
    private static final String CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom random = new SecureRandom();

    /**
     * A string of the given length made of letters and digits.
     */
    public static String generateString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
        }
        return builder.toString();
    }

    /**
     * The last digits of the current time in milliseconds, at most the given count.
     */
    public static String getCutTimestamp(int digits) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        return timestamp.substring(Math.max(0, timestamp.length() - digits));
    }
}
