package com.nordara.utilities.strings;

import java.util.HashMap;

/**
 * Reads the query part of names such as "live?token=abc" or "?reason=needauth&salt=...".
 */
public class QueryParser {

    /**
     * The name=value pairs after the first "?"; empty when there is none. Values are taken as
     * they stand (no URL decoding, since Adobe's salts and challenges are base64); a name without
     * "=" gets an empty value.
     */
    public static HashMap<String, String> parseQuery(String text) {
        HashMap<String, String> parameters = new HashMap<>();
        if (text == null || text.indexOf('?') < 0) {
            return parameters;
        }
        String query = text.substring(text.indexOf('?') + 1);
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int separator = pair.indexOf('=');
            if (separator < 0) {
                parameters.put(pair, "");
            } else {
                parameters.put(pair.substring(0, separator), pair.substring(separator + 1));
            }
        }
        return parameters;
    }

    /**
     * The part before the first "?", or the whole text.
     */
    public static String extractBase(String text) {
        if (text == null || text.indexOf('?') < 0) {
            return text;
        }
        return text.substring(0, text.indexOf('?'));
    }
}
