package com.nordara.sockets.protocols.http;

import com.nordara.sockets.handshake.IClientHandshakeBuilder;
import com.nordara.sockets.protocols.websockets.handshake.IClientHandshake;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * One HTTP request as read: method, target, headers (names in any case) and body. It is also the
 * handshake a connection opens with. Without a request every field is empty.
 */
public class ConnectionDataHeaders implements IClientHandshake, IClientHandshakeBuilder {
	private final TreeMap<String, String> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private String method = "";
	private String resourceDescriptor = "";
	private byte[] content = new byte[0];
	private String rawHandshake = "";

	@Override
	public void setMethod(String method) {
		this.method = method;
	}

	public String getMethod() {
		return method;
	}

	@Override
	public void setResourceDescriptor(String resourceDescriptor) {
		this.resourceDescriptor = resourceDescriptor;
	}

	@Override
	public String getResourceDescriptor() {
		return resourceDescriptor;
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

	@Override
	public void setRAWHandshake(String handshake) {
		this.rawHandshake = handshake;
	}

	@Override
	public String getRAWHandshake() {
		return rawHandshake;
	}

	public String getAuthorization() {
		return getFieldValue("Authorization");
	}

	/**
	 * "" when the request has no Accept header.
	 */
	public String getAccept() {
		return hasFieldValue("Accept") ? getFieldValue("Accept") : "";
	}

	public String getContentType() {
		return getFieldValue("Content-Type");
	}

	/**
	 * "" when the request has no User-Agent header.
	 */
	public String getUserAgent() {
		return hasFieldValue("User-Agent") ? getFieldValue("User-Agent") : "";
	}

	public String getOriginHost() {
		return getFieldValue("Origin");
	}

	public String getXApiKey() {
		return getFieldValue("X-Api-Key");
	}
}
