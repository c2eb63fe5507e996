package com.nordara.sockets.protocols.rtmp.enums;

/**
 * RTMP message types with their wire ids.
 */
public enum RTMPFrameType {
	SET_CHUNK_SIZE(1),
	ABORT(2),
	ACKNOWLEDGEMENT(3),
	USER_CONTROL_MESSAGE(4),
	WINDOW_ACK_SIZE(5),
	SET_PEER_BANDWIDTH(6),
	AUDIO(8),
	VIDEO(9),
	DATA_AMF3(15),
	SHARED_OBJECT_AMF3(16),
	COMMAND_AMF3(17),
	DATA_AMF0(18),
	SHARED_OBJECT_AMF0(19),
	COMMAND_AMF0(20),
	AGGREGATE(22);

	private final int value;

	RTMPFrameType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Returns the type with the given wire id, or null for an unknown id.
	 */
	public static RTMPFrameType fromValue(int value) {
		for (RTMPFrameType type : values()) {
			if (type.value == value) {
				return type;
			}
		}
		return null;
	}
}
