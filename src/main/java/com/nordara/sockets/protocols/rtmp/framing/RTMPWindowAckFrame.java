package com.nordara.sockets.protocols.rtmp.framing;

import com.nordara.sockets.protocols.rtmp.enums.RTMPFrameType;

import java.nio.ByteBuffer;

/**
 * Window Acknowledgement Size: how many bytes the peer may receive before it must acknowledge
 * them.
 */
public class RTMPWindowAckFrame extends AbstractRTMPFrame {

	public RTMPWindowAckFrame(int windowSize) {
		super(RTMPFrameType.WINDOW_ACK_SIZE, 2, 0, ByteBuffer.allocate(4).putInt(windowSize).flip());
	}
}
