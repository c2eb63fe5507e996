package com.nordara.sockets.protocols.http;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Reads the fields of a form sent with POST.
 */
public class HTMLPayloadParser {

	/**
	 * The name/value pairs of an application/x-www-form-urlencoded body, decoded; empty for any
	 * other content type or no body.
	 */
	public static HashMap<String, String> parsePayload(String contentType, String payload) {
		HashMap<String, String> fields = new HashMap<>();
		if (contentType == null || payload == null || !contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
			return fields;
		}
		for (String pair : payload.trim().split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int equals = pair.indexOf('=');
			String name = equals < 0 ? pair : pair.substring(0, equals);
			String value = equals < 0 ? "" : pair.substring(equals + 1);
			fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return fields;
	}
}
