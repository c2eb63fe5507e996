package com.nordara.sockets.server;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;

/**
 * TLS over a non-blocking socket. read() drives the handshake and gives the decrypted bytes;
 * write() encrypts and sends what the socket takes. Encrypted bytes the socket could not take yet
 * wait until {@link #flushPending()} gets them out; write() takes nothing new while they wait.
 */
public class SSLSocketChannel implements ByteChannel {
	private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

	private final SocketChannel channel;
	private final SSLEngine engine;
	private final Object writeLock = new Object();

	/** Encrypted bytes read, waiting to be decrypted (filled from position 0). */
	private ByteBuffer netIn;
	/** Decrypted bytes not yet handed to read() (position to limit). */
	private ByteBuffer appIn;
	/** Encrypted bytes not yet sent (position to limit). */
	private ByteBuffer netOut;

	public SSLSocketChannel(SocketChannel channel, SSLEngine engine) throws SSLException {
		this.channel = channel;
		this.engine = engine;
		netIn = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
		appIn = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize()).flip();
		netOut = ByteBuffer.allocate(engine.getSession().getPacketBufferSize()).flip();
		engine.beginHandshake();
	}

	/**
	 * @return the decrypted bytes copied into dst, 0 when none are ready, -1 once the peer has
	 *         closed and nothing is left
	 */
	@Override
	public int read(ByteBuffer dst) throws IOException {
		if (!appIn.hasRemaining()) {
			int count = channel.read(netIn);
			unwrapAvailable();
			if (!appIn.hasRemaining() && (count < 0 || engine.isInboundDone())) {
				return -1;
			}
		}
		int length = Math.min(appIn.remaining(), dst.remaining());
		ByteBuffer slice = appIn.slice();
		slice.limit(length);
		dst.put(slice);
		appIn.position(appIn.position() + length);
		return length;
	}

	/**
	 * @return the plain bytes taken from src; 0 while earlier encrypted bytes still wait
	 */
	@Override
	public int write(ByteBuffer src) throws IOException {
		synchronized (writeLock) {
			int taken = 0;
			while (src.hasRemaining() && flushPending()) {
				netOut.compact();
				SSLEngineResult result;
				try {
					result = engine.wrap(src, netOut);
				} finally {
					netOut.flip();
				}
				if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
					netOut = enlarge(netOut, engine.getSession().getPacketBufferSize());
					continue;
				}
				if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
					throw new SSLException("TLS session closed");
				}
				if (result.bytesConsumed() == 0 && result.bytesProduced() == 0) {
					break;
				}
				taken += result.bytesConsumed();
			}
			flushPending();
			return taken;
		}
	}

	/**
	 * Sends encrypted bytes that wait.
	 *
	 * @return true when none are left
	 */
	public boolean flushPending() throws IOException {
		synchronized (writeLock) {
			while (netOut.hasRemaining()) {
				if (channel.write(netOut) == 0) {
					return false;
				}
			}
			return true;
		}
	}

	@Override
	public boolean isOpen() {
		return channel.isOpen();
	}

	/**
	 * Says goodbye to the peer (close_notify) as far as the socket takes it, then closes the socket.
	 */
	@Override
	public void close() throws IOException {
		try {
			engine.closeOutbound();
			wrapHandshake();
		} catch (IOException e) {
			// the socket goes down below in any case
		} finally {
			channel.close();
		}
	}

	private void unwrapAvailable() throws IOException {
		while (true) {
			netIn.flip();
			appIn.compact();
			SSLEngineResult result;
			try {
				result = engine.unwrap(netIn, appIn);
			} finally {
				netIn.compact();
				appIn.flip();
			}
			boolean progress = result.bytesConsumed() > 0 || result.bytesProduced() > 0;
			if (engine.getHandshakeStatus() == HandshakeStatus.NEED_TASK) {
				Runnable task;
				while ((task = engine.getDelegatedTask()) != null) {
					task.run();
				}
				progress = true;
			}
			if (engine.getHandshakeStatus() == HandshakeStatus.NEED_WRAP) {
				wrapHandshake();
				progress = true;
			}
			switch (result.getStatus()) {
				case BUFFER_OVERFLOW:
					appIn = enlarge(appIn, engine.getSession().getApplicationBufferSize());
					break;
				case BUFFER_UNDERFLOW:
					if (netIn.position() == netIn.capacity()) {
						ByteBuffer larger = ByteBuffer.allocate(netIn.capacity() + engine.getSession().getPacketBufferSize());
						netIn.flip();
						netIn = larger.put(netIn);
					} else if (!progress) {
						return;
					}
					break;
				case CLOSED:
					return;
				default:
					if (!progress) {
						return;
					}
			}
		}
	}

	/**
	 * Produces what the engine wants to send by itself (handshake, close_notify) and sends it.
	 */
	private void wrapHandshake() throws IOException {
		synchronized (writeLock) {
			while (engine.getHandshakeStatus() == HandshakeStatus.NEED_WRAP) {
				netOut.compact();
				SSLEngineResult result;
				try {
					result = engine.wrap(EMPTY, netOut);
				} finally {
					netOut.flip();
				}
				if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
					netOut = enlarge(netOut, engine.getSession().getPacketBufferSize());
				} else if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
					break;
				}
				if (engine.getHandshakeStatus() == HandshakeStatus.NEED_TASK) {
					Runnable task;
					while ((task = engine.getDelegatedTask()) != null) {
						task.run();
					}
				}
			}
			flushPending();
		}
	}

	/**
	 * A larger copy of a buffer whose bytes lie between position and limit.
	 */
	private static ByteBuffer enlarge(ByteBuffer buffer, int extra) {
		ByteBuffer larger = ByteBuffer.allocate(buffer.capacity() + extra);
		larger.put(buffer);
		larger.flip();
		return larger;
	}
}
