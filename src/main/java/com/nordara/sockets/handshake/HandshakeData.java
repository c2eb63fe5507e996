package com.nordara.sockets.handshake;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * The header fields (names in any case) and the body of a handshake message, as the request and
 * answer builders share them.
 */
public abstract class HandshakeData implements IHandshakeBuilder {
	private final TreeMap<String, String> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private byte[] content = new byte[0];

	@Override
	public void put(String name, String value) {
		fields.put(name, value);
	}

	@Override
	public String getFieldValue(String name) {
		return fields.get(name);
	}

	@Override
	public boolean hasFieldValue(String name) {
		return fields.containsKey(name);
	}

	@Override
	public Iterator<String> iterateHttpFields() {
		return fields.keySet().iterator();
	}

	@Override
	public void setContent(byte[] content) {
		this.content = content;
	}

	@Override
	public byte[] getContent() {
		return content;
	}
}
