package com.nordara.sockets.protocols.websockets.handshake;

import com.nordara.sockets.handshake.IServerHandshakeBuilder;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * The server's answer to an upgrade as the client read it: status and headers (names in any case).
 */
public class ServerHandshakeData implements IServerHandshake, IServerHandshakeBuilder {
	private final TreeMap<String, String> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private short httpStatus;
	private String httpStatusMessage = "";
	private byte[] content = new byte[0];

	@Override
	public void setHttpStatus(short status) {
		this.httpStatus = status;
	}

	@Override
	public short getHttpStatus() {
		return httpStatus;
	}

	@Override
	public void setHttpStatusMessage(String message) {
		this.httpStatusMessage = message;
	}

	@Override
	public String getHttpStatusMessage() {
		return httpStatusMessage;
	}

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
