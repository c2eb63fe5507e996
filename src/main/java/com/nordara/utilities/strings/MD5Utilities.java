package com.nordara.utilities.strings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * MD5 digests in the form Adobe RTMP authentication exchanges them.
 */
public class MD5Utilities {

    /**
     * Base64 of the MD5 digest of the text's UTF-8 bytes.
     */
    public static String MD5ToString(String text) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        return Base64.getEncoder().encodeToString(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
    }
}
