package com.nordara.sockets.protocols.http;

import com.nordara.sockets.handshake.HandshakeData;
import com.nordara.sockets.handshake.IClientHandshakeBuilder;
import com.nordara.sockets.protocols.websockets.handshake.IClientHandshake;

/**
 * One HTTP request as read: method, target, headers (names in any case) and body. It is also the
 * handshake a connection opens with. Without a request every field is empty.
 */
public class ConnectionDataHeaders extends HandshakeData implements IClientHandshake, IClientHandshakeBuilder {
	private String method = "";
	private String resourceDescriptor = "";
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
