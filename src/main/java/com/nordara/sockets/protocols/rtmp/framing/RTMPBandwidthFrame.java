package com.nordara.sockets.protocols.rtmp.framing;

import com.nordara.sockets.protocols.rtmp.enums.RTMPFrameType;

import java.nio.ByteBuffer;

/**
 * Set Peer Bandwidth: limits the peer's output to the window size; the limit type is 0 hard,
 * 1 soft or 2 dynamic.
 */
public class RTMPBandwidthFrame extends AbstractRTMPFrame {

	public RTMPBandwidthFrame(int windowSize, int limitType) {
		super(RTMPFrameType.SET_PEER_BANDWIDTH, 2, 0, ByteBuffer.allocate(5).putInt(windowSize).put((byte) limitType).flip());
	}
}
