package com.nordara.utilities;

/**
 * String helpers.
 */
public class StringUtilities {

    /**
     * Cuts the text to at most maxLength characters; with addDots the last three of them become
     * "..." when the text was cut. A null text stays null.
     */
    public static String cutToSizeWidthDots(String text, int maxLength, boolean addDots) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        if (addDots && maxLength > 3) {
            return text.substring(0, maxLength - 3) + "...";
        }
        return text.substring(0, maxLength);
    }
}
