package com.nordara.sockets.protocols.rtmp.framing;

import com.nordara.sockets.protocols.rtmp.enums.RTMPFrameType;

import java.nio.ByteBuffer;

/**
 * An RTMP video message: one FLV video tag body.
 */
public class RTMPVideoFrame extends AbstractRTMPMediaFrame {

	/**
	 * @param timestamp the absolute timestamp in milliseconds
	 * @param timestampDelta the milliseconds since the message before it on its chunk stream
	 * @param frameDuration how many milliseconds the video lasts; the message carries no field for it
	 */
	public RTMPVideoFrame(ByteBuffer payload, int chunkStreamID, int timestamp, int timestampDelta, int frameDuration) {
		super(RTMPFrameType.VIDEO, payload, chunkStreamID, timestamp, timestampDelta);
	}
}
