/*
 * Encodes text as UTF-8 bytes; a null string throws NullPointerException.
 */
package com.nordara.sockets.util;

import java.nio.charset.StandardCharsets;

public class Charsetfunctions {

	public static byte[] utf8Bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
