/*
 * Holds one outgoing byte payload and writes it to a socket connection, but only while that
 * connection is neither closed nor closing.
 */
package com.nordara.storm.server.sockets.packet;

import com.nordara.sockets.ISocketConnection;

import java.nio.ByteBuffer;

public class HTTPSimplePacket {

	private String stringMessage;
	private ByteBuffer byteMessage;
	private boolean isString = false;
	public HTTPSimplePacket(ByteBuffer message) {
		byteMessage = message;
	}

	/**
	 * Size is the length of the buffer's whole backing array, not its remaining bytes; a missing
	 * buffer counts as zero.
	 */
	public long getMessageSize() {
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
