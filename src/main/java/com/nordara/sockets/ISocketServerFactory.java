package com.nordara.sockets;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;

/**
 * Turns an accepted socket into the channel its connection reads and writes: the socket itself, or
 * a TLS layer over it.
 */
public interface ISocketServerFactory {
	ByteChannel wrapChannel(SocketChannel channel) throws IOException;
}
