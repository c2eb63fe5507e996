package com.nordara.sockets.server;

import com.nordara.sockets.ISocketServerFactory;

import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;

/**
 * Plain sockets: a connection reads and writes the accepted socket as it is.
 */
public class DefaultWebSocketServerFactory implements ISocketServerFactory {

	@Override
	public ByteChannel wrapChannel(SocketChannel channel) {
		return channel;
	}
}
