package com.nordara.sockets.protocols.rtmp.framing;

import com.nordara.sockets.protocols.rtmp.enums.RTMPFrameType;
import com.nordara.sockets.protocols.rtmp.enums.RTMPUserControlType;

import java.nio.ByteBuffer;

/**
 * A user control message: a 16-bit event type and its 32-bit event data (a stream id, or a
 * timestamp for pings). A set buffer length event carries the buffer length as a second value.
 */
public class RTMPUserControlFrame extends AbstractRTMPFrame {

	private final RTMPUserControlType userMessageType;

	/**
	 * An event sent on the control chunk stream 2 and message stream 0.
	 */
	public RTMPUserControlFrame(RTMPUserControlType userMessageType, int data) {
		this(userMessageType, data, 2, 0);
	}

	public RTMPUserControlFrame(RTMPUserControlType userMessageType, int data, int chunkStreamID, int messageStreamID) {
		super(RTMPFrameType.USER_CONTROL_MESSAGE, chunkStreamID, messageStreamID,
				ByteBuffer.allocate(6).putShort((short) userMessageType.getValue()).putInt(data).flip());
		this.userMessageType = userMessageType;
	}

	/**
	 * A received event read from its payload; the type is null for an event id this server does
	 * not know.
	 */
	public RTMPUserControlFrame(ByteBuffer payload, int chunkStreamID) {
		super(RTMPFrameType.USER_CONTROL_MESSAGE, chunkStreamID, 0, payload);
		this.userMessageType = RTMPUserControlType.fromValue(payload.getShort(0) & 0xFFFF);
	}

	public RTMPUserControlType getUserMessageType() {
		return userMessageType;
	}
}
