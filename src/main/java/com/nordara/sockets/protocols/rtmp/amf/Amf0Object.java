package com.nordara.sockets.protocols.rtmp.amf;

import java.util.LinkedHashMap;

/**
 * An AMF0 anonymous object: named properties kept in the order they were added, which is the
 * order they go out on the wire. Being a map, a decoded object can also be read as a HashMap.
 */
public class Amf0Object extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public void addProperty(String name, Object value) {
		put(name, value);
	}
}
