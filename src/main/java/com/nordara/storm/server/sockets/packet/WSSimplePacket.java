/*
 * Holds one outgoing websocket payload, text or bytes as chosen by the constructor, and sends it
 * over a socket connection only while the connection is neither closed nor closing.
 */
package com.nordara.storm.server.sockets.packet;

import com.nordara.sockets.ISocketConnection;

import java.nio.ByteBuffer;

public class WSSimplePacket {

	private String stringMessage;
	private ByteBuffer byteMessage;
	private boolean isString = false;
	public WSSimplePacket(String message) {
		stringMessage = message;
		isString = true;
	}

	public WSSimplePacket(ByteBuffer message) {
		byteMessage = message;
		isString = false;
	}

	public boolean isString() {
		return isString;
	}

	/**
	 * Text payloads report zero here, because only the length of the byte buffer's backing array
	 * is counted.
	 */
	public long getMessageSize()	 {
		if(byteMessage != null) {
			return byteMessage.array().length;
		}
		return 0;
	}

	public boolean send(ISocketConnection connection) {		
		if(!connection.isClosed() && !connection.isClosing()) {
			if(stringMessage != null) {
				connection.send(stringMessage);
			} else {
				connection.send(byteMessage);
			}
			return true;
		}
		return false;
	}
}
