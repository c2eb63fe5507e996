package com.nordara.sockets.protocols.rtmp.enums;

/**
 * Event types of RTMP user control messages with their wire ids.
 */
public enum RTMPUserControlType {
	STREAM_BEGIN(0),
	STREAM_END_OF_FILE(1),
	STREAM_DRY(2),
	SET_BUFFER_LENGTH(3),
	STREAM_IS_RECORDED(4),
	PING_REQUEST(6),
	PING_RESPONSE(7);

	private final int value;

	RTMPUserControlType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Returns the type with the given wire id, or null for an unknown id.
	 */
	public static RTMPUserControlType fromValue(int value) {
		for (RTMPUserControlType type : values()) {
			if (type.value == value) {
				return type;
			}
		}
		return null;
	}
}
