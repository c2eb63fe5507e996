package com.nordara.sockets.protocols.rtmp.framing;

import com.nordara.sockets.protocols.rtmp.enums.RTMPFrameType;

import java.nio.ByteBuffer;

/**
 * Set Chunk Size: the largest chunk body the sender uses from now on. Encoding it switches the
 * connection's outgoing chunk size.
 */
public class RTMPSetChunkFrame extends AbstractRTMPFrame {

	private final int chunkSize;

	public RTMPSetChunkFrame(int chunkSize) {
		super(RTMPFrameType.SET_CHUNK_SIZE, 2, 0, ByteBuffer.allocate(4).putInt(chunkSize).flip());
		this.chunkSize = chunkSize;
	}

	public int getChunkSize() {
		return chunkSize;
	}
}
