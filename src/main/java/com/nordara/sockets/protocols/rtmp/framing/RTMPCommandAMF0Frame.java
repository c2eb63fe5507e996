package com.nordara.sockets.protocols.rtmp.framing;

import com.nordara.sockets.protocols.rtmp.amf.Amf0Codec;
import com.nordara.sockets.protocols.rtmp.enums.RTMPFrameType;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * An AMF0 command message: command name, transaction id, command object, then any further
 * arguments. Decoded numbers are Doubles and objects are Amf0Objects.
 */
public class RTMPCommandAMF0Frame extends AbstractRTMPFrame {

	private final List<Object> command;

	/**
	 * A command to send; it goes out on message stream 0 unless setStreamID says otherwise.
	 */
	public RTMPCommandAMF0Frame(List<Object> command, int chunkStreamID) {
		super(RTMPFrameType.COMMAND_AMF0, chunkStreamID, 0, ByteBuffer.wrap(Amf0Codec.encode(command)));
		this.command = command;
	}

	/**
	 * A received command, decoded from its payload; malformed AMF0 throws
	 * IllegalArgumentException.
	 */
	public RTMPCommandAMF0Frame(ByteBuffer payload, int chunkStreamID) {
		super(RTMPFrameType.COMMAND_AMF0, chunkStreamID, 0, payload);
		this.command = Amf0Codec.decode(payload.duplicate());
	}

	public List<Object> getCommand() {
		return command;
	}
}
