package com.nordara.sockets.util;

import java.nio.ByteBuffer;

public class ByteBufferUtils {

	/**
	 * The low 32 bits of the timestamp, big-endian, in a buffer at position 0.
	 */
	public static ByteBuffer timestampTo4Bytes(long timestamp) {
		ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.putInt((int) timestamp);
		buffer.flip();
		return buffer;
	}
}
