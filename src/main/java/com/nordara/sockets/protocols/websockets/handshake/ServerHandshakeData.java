package com.nordara.sockets.protocols.websockets.handshake;

import com.nordara.sockets.handshake.HandshakeData;
import com.nordara.sockets.handshake.IServerHandshakeBuilder;

/**
 * The server's answer to an upgrade as the client read it: status and headers (names in any case).
 */
public class ServerHandshakeData extends HandshakeData implements IServerHandshake, IServerHandshakeBuilder {
	private short httpStatus;
	private String httpStatusMessage = "";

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
}
