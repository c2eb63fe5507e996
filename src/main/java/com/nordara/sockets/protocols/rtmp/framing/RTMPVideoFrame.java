package com.nordara.sockets.protocols.rtmp.framing;

import com.nordara.sockets.protocols.rtmp.enums.RTMPFrameType;

import java.nio.ByteBuffer;

/**
 * An RTMP video message: one FLV video tag body. It goes out on message stream 1, the stream
 * that createStream hands out, unless setStreamID says otherwise.
 */
public class RTMPVideoFrame extends AbstractRTMPFrame {

	private final int frameDuration;

	/**
	 * @param timestamp the absolute timestamp in milliseconds
	 * @param timestampDelta the milliseconds since the message before it on its chunk stream
	 * @param frameDuration how many milliseconds the video lasts, 0 when unknown
	 */
	public RTMPVideoFrame(ByteBuffer payload, int chunkStreamID, int timestamp, int timestampDelta, int frameDuration) {
		super(RTMPFrameType.VIDEO, chunkStreamID, 1, payload);
		getHeader().setTimestamp(timestamp);
		getHeader().setTimestampDelta(timestampDelta);
		this.frameDuration = frameDuration;
	}

	public Integer getTimestamp() {
		return getHeader().getTimestamp();
	}

	public Integer getTimestampDelta() {
		return getHeader().getTimestampDelta();
	}

	public int getFrameDuration() {
		return frameDuration;
	}
}
