package com.nordara.sockets.server;

import com.nordara.sockets.ISocketServerFactory;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/**
 * TLS sockets: every accepted socket gets a server-side engine from the context (which holds the
 * vhost's key store).
 */
public class DefaultSSLWebSocketServerFactory implements ISocketServerFactory {
	private final SSLContext sslContext;

	public DefaultSSLWebSocketServerFactory(SSLContext sslContext) {
		this.sslContext = sslContext;
	}

	@Override
	public ByteChannel wrapChannel(SocketChannel channel) throws IOException {
		SSLEngine engine = sslContext.createSSLEngine();
		engine.setUseClientMode(false);
		return new SSLSocketChannel(channel, engine);
	}
}
