package com.nordara.sockets.drafts;

import com.nordara.sockets.exceptions.InvalidDataException;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.rtmp.enums.RTMPFrameType;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPAudioFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPCommandAMF0Frame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPDataAMF0Frame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPFrameHeader;
import com.nordara.sockets.protocols.rtmp.framing.RTMPSetChunkFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPUserControlFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPVideoFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPWindowAckFrame;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * The RTMP protocol on one connection, in the server role (the peer connected to us) or the
 * client role (we connected to the peer).
 *
 * Handshake (the simple one, which ffmpeg and OBS accept): the client sends C0+C1, the server
 * answers S0+S1+S2 with S2 echoing C1, the client ends with C2 echoing S1.
 *
 * Reading: chunks of all four header formats, one to three byte basic headers, extended
 * timestamps and interleaved chunk streams are put back together into whole messages. The
 * protocol control messages (set chunk size, abort, acknowledgement, window acknowledgement size,
 * set peer bandwidth) are handled here and not handed on; user control, AMF0 command, AMF0 data,
 * audio and video messages are. Every handed-on frame carries its absolute timestamp and the
 * delta from the message before it on its chunk stream.
 *
 * Writing: every message starts with a full (format 0) header, followed by format 3 chunks, so a
 * message never depends on what went before it on the wire, even when frames are encoded ahead
 * of sending (RTMPWriterBuffer). Encoding an RTMPSetChunkFrame switches the outgoing chunk size
 * for the messages encoded after it; the connection encodes and queues each frame in one step, so
 * chunks of different writers never mix.
 */
public class Draft_RTMP extends Draft {

	/** Size of C1, C2, S1 and S2. */
	private static final int HANDSHAKE_SIZE = 1536;

	private static final int RTMP_VERSION = 3;
	private static final int DEFAULT_CHUNK_SIZE = 128;
	private static final int EXTENDED_TIMESTAMP = 0xFFFFFF;
	private static final int[] MESSAGE_HEADER_SIZE = {11, 7, 3, 0};

	private enum State {
		/** Server: waiting for C0+C1. */
		AWAITING_C0C1,
		/** Server: waiting for C2. */
		AWAITING_C2,
		/** Client: C0+C1 sent, waiting for S0+S1+S2. */
		AWAITING_S0S1S2,
		/** Handshake done: chunks. */
		CHUNKS
	}

	/** What is known of one incoming chunk stream. */
	private static class ChunkStream {
		boolean hasHeader;
		int timestamp;
		/** The raw timestamp field of the last header: absolute for format 0, a delta otherwise. */
		int timestampField;
		int timestampDelta;
		boolean extended;
		int length;
		int typeID;
		int messageStreamID;
		/** The message being put together, null between messages. */
		byte[] message;
		int filled;
	}

	/** Guards the reading state; encoding is guarded by the draft itself. */
	private final Object readLock = new Object();
	private volatile State state;
	private ByteBuffer pending = ByteBuffer.allocate(0);
	private final Map<Integer, ChunkStream> chunkStreams = new HashMap<Integer, ChunkStream>();
	private int incomingChunkSize = DEFAULT_CHUNK_SIZE;
	private volatile int outgoingChunkSize = DEFAULT_CHUNK_SIZE;

	private long receivedBytes = 0;
	private long acknowledgedBytes = 0;
	private long peerWindowSize = 0;
	private int announcedWindowSize = 0;

	private volatile boolean chunkSizeChanged = false;
	private volatile int receivedPacketsCount = 0;

	/**
	 * A draft in the server role, for connections accepted by this server.
	 */
	public Draft_RTMP() {
		this(false);
	}

	/**
	 * @param clientRole true when this side opened the connection and sends C0+C1 first
	 */
	public Draft_RTMP(boolean clientRole) {
		this.state = clientRole ? State.AWAITING_S0S1S2 : State.AWAITING_C0C1;
	}

	@Override
	public DataProtocol getProtocolType() {
		return DataProtocol.RTMP;
	}

	@Override
	public boolean isHandshakeComplete() {
		return state == State.CHUNKS;
	}

	/**
	 * Client role: sends C0+C1, which opens the handshake.
	 */
	public void startHandshake() {
		ByteBuffer c0c1 = ByteBuffer.allocate(1 + HANDSHAKE_SIZE);
		c0c1.put((byte) RTMP_VERSION).put(createHandshakePart()).flip();
		connection.write(c0c1);
	}

	/**
	 * Whether the peer has sent a Set Chunk Size. Encoders (publishers) do; players mostly keep
	 * the default.
	 */
	public boolean wasChunkSizeChanged() {
		return chunkSizeChanged;
	}

	/**
	 * The number of whole messages read so far, control messages included.
	 */
	public int getReceivedPacketsCount() {
		return receivedPacketsCount;
	}

	@Override
	public List<IFramedata> translateFrame(ByteBuffer buffer) throws InvalidDataException {
		synchronized (readLock) {
			return read(buffer);
		}
	}

	private List<IFramedata> read(ByteBuffer buffer) throws InvalidDataException {
		List<IFramedata> frames = new ArrayList<IFramedata>();
		receivedBytes += buffer.remaining();
		ByteBuffer input = append(buffer);
		if (state != State.CHUNKS) {
			readHandshake(input);
		}
		if (state == State.CHUNKS) {
			while (input.hasRemaining() && readChunk(input, frames)) {
				// one chunk per pass
			}
			if (peerWindowSize > 0 && receivedBytes - acknowledgedBytes >= peerWindowSize) {
				acknowledgedBytes = receivedBytes;
				// A message this small is one chunk whatever the chunk size, so it needs no lock.
				connection.write(encode(RTMPFrameType.ACKNOWLEDGEMENT.getValue(), 2, 0, 0, ByteBuffer.allocate(4).putInt((int) receivedBytes).flip()));
			}
		}
		// Keep what is not yet a whole handshake part or chunk for the next read.
		pending = ByteBuffer.allocate(input.remaining()).put(input).flip();
		return frames;
	}

	@Override
	public synchronized ByteBuffer createBinaryFrame(IFramedata framedata) {
		IRTMPFrame frame = (IRTMPFrame) framedata;
		RTMPFrameHeader header = frame.getHeader();
		ByteBuffer bytes = encode(header.getFrameType().getValue(), header.getChunkSteamID(), header.getMessageStreamID(), header.getTimestamp(), frame.getPayloadData());
		if (frame instanceof RTMPSetChunkFrame) {
			outgoingChunkSize = ((RTMPSetChunkFrame) frame).getChunkSize();
		}
		return bytes;
	}

	private ByteBuffer append(ByteBuffer buffer) {
		if (!pending.hasRemaining()) {
			return buffer;
		}
		return ByteBuffer.allocate(pending.remaining() + buffer.remaining()).put(pending).put(buffer).flip();
	}

	/**
	 * Reads the handshake parts that are whole, answers them, and moves to CHUNKS once done.
	 */
	private void readHandshake(ByteBuffer input) throws InvalidDataException {
		if (state == State.AWAITING_C0C1 && input.remaining() >= 1 + HANDSHAKE_SIZE) {
			checkVersion(input.get());
			byte[] c1 = new byte[HANDSHAKE_SIZE];
			input.get(c1);
			ByteBuffer reply = ByteBuffer.allocate(1 + 2 * HANDSHAKE_SIZE);
			reply.put((byte) RTMP_VERSION).put(createHandshakePart()).put(c1).flip();
			connection.write(reply);
			state = State.AWAITING_C2;
		}
		if (state == State.AWAITING_C2 && input.remaining() >= HANDSHAKE_SIZE) {
			input.position(input.position() + HANDSHAKE_SIZE);
			state = State.CHUNKS;
		}
		if (state == State.AWAITING_S0S1S2 && input.remaining() >= 1 + 2 * HANDSHAKE_SIZE) {
			checkVersion(input.get());
			byte[] s1 = new byte[HANDSHAKE_SIZE];
			input.get(s1);
			// S2 should echo our C1; the simple handshake does not rely on it.
			input.position(input.position() + HANDSHAKE_SIZE);
			connection.write(ByteBuffer.wrap(s1));
			state = State.CHUNKS;
		}
	}

	private void checkVersion(byte version) throws InvalidDataException {
		if (version != RTMP_VERSION) {
			throw new InvalidDataException("Unsupported RTMP version " + version);
		}
	}

	/**
	 * C1 or S1: a zero time, four zero bytes (no digest scheme) and random bytes.
	 */
	private byte[] createHandshakePart() {
		byte[] part = new byte[HANDSHAKE_SIZE];
		byte[] random = new byte[HANDSHAKE_SIZE - 8];
		ThreadLocalRandom.current().nextBytes(random);
		System.arraycopy(random, 0, part, 8, random.length);
		return part;
	}

	/**
	 * Reads one chunk if it is whole; returns false, leaving the input where the chunk starts,
	 * when more bytes are needed.
	 */
	private boolean readChunk(ByteBuffer input, List<IFramedata> frames) throws InvalidDataException {
		int start = input.position();
		int first = input.get() & 0xFF;
		int format = first >>> 6;
		int chunkStreamID = first & 0x3F;
		if (chunkStreamID < 2) {
			int extraBytes = chunkStreamID + 1;
			if (input.remaining() < extraBytes) {
				input.position(start);
				return false;
			}
			chunkStreamID = 64 + (input.get() & 0xFF);
			if (extraBytes == 2) {
				chunkStreamID += (input.get() & 0xFF) * 256;
			}
		}
		if (input.remaining() < MESSAGE_HEADER_SIZE[format]) {
			input.position(start);
			return false;
		}
		ChunkStream stream = chunkStreams.get(chunkStreamID);
		if (format > 0 && (stream == null || !stream.hasHeader)) {
			throw new InvalidDataException("Chunk of format " + format + " on chunk stream " + chunkStreamID + " without a previous header");
		}
		if (stream == null) {
			stream = new ChunkStream();
			chunkStreams.put(chunkStreamID, stream);
		}

		int timestampField = stream.timestampField;
		int length = stream.length;
		int typeID = stream.typeID;
		int messageStreamID = stream.messageStreamID;
		boolean extended = stream.extended;
		if (format < 3) {
			timestampField = readUnsigned24(input);
			extended = timestampField == EXTENDED_TIMESTAMP;
		}
		if (format < 2) {
			length = readUnsigned24(input);
			typeID = input.get() & 0xFF;
		}
		if (format == 0) {
			messageStreamID = Integer.reverseBytes(input.getInt());
		}
		if (extended) {
			if (input.remaining() < 4) {
				input.position(start);
				return false;
			}
			int extendedTimestamp = input.getInt();
			if (format < 3) {
				timestampField = extendedTimestamp;
			}
		}
		// A chunk with a new header, or a format 3 chunk after a finished message, starts a message.
		boolean newMessage = format < 3 || stream.message == null;
		int filled = newMessage ? 0 : stream.filled;
		int dataSize = Math.min(incomingChunkSize, length - filled);
		if (input.remaining() < dataSize) {
			input.position(start);
			return false;
		}

		if (newMessage) {
			if (format == 0) {
				stream.timestampDelta = stream.hasHeader ? timestampField - stream.timestamp : timestampField;
				stream.timestamp = timestampField;
			} else {
				stream.timestampDelta = timestampField;
				stream.timestamp += timestampField;
			}
			stream.hasHeader = true;
			stream.timestampField = timestampField;
			stream.extended = extended;
			stream.length = length;
			stream.typeID = typeID;
			stream.messageStreamID = messageStreamID;
			stream.message = new byte[length];
			stream.filled = 0;
		}
		input.get(stream.message, stream.filled, dataSize);
		stream.filled += dataSize;
		if (stream.filled == stream.length) {
			byte[] message = stream.message;
			stream.message = null;
			receivedPacketsCount++;
			IRTMPFrame frame = readMessage(stream, chunkStreamID, ByteBuffer.wrap(message));
			if (frame != null) {
				frame.setStreamID(stream.messageStreamID);
				frame.getHeader().setTimestamp(stream.timestamp);
				frame.getHeader().setTimestampDelta(stream.timestampDelta);
				frames.add(frame);
			}
		}
		return true;
	}

	/**
	 * Handles a protocol control message, or turns another message into the frame to hand on;
	 * returns null for what is not handed on.
	 */
	private IRTMPFrame readMessage(ChunkStream stream, int chunkStreamID, ByteBuffer payload) throws InvalidDataException {
		RTMPFrameType type = RTMPFrameType.fromValue(stream.typeID);
		if (type == null) {
			return null;
		}
		try {
			switch (type) {
				case SET_CHUNK_SIZE:
					int chunkSize = payload.getInt() & 0x7FFFFFFF;
					if (chunkSize < 1) {
						throw new InvalidDataException("Chunk size " + chunkSize);
					}
					incomingChunkSize = chunkSize;
					chunkSizeChanged = true;
					return null;
				case ABORT:
					ChunkStream aborted = chunkStreams.get(payload.getInt());
					if (aborted != null) {
						aborted.message = null;
					}
					return null;
				case WINDOW_ACK_SIZE:
					peerWindowSize = payload.getInt() & 0xFFFFFFFFL;
					return null;
				case SET_PEER_BANDWIDTH:
					// Answered with our window acknowledgement size when it differs from the last
					// one we announced.
					int windowSize = payload.getInt();
					if (windowSize != announcedWindowSize) {
						announcedWindowSize = windowSize;
						connection.sendFrame(new RTMPWindowAckFrame(windowSize));
					}
					return null;
				case USER_CONTROL_MESSAGE:
					RTMPUserControlFrame userControlFrame = new RTMPUserControlFrame(payload, chunkStreamID);
					return userControlFrame.getUserMessageType() != null ? userControlFrame : null;
				case COMMAND_AMF0:
					return new RTMPCommandAMF0Frame(payload, chunkStreamID);
				case DATA_AMF0:
					return new RTMPDataAMF0Frame(payload, chunkStreamID);
				case AUDIO:
					return new RTMPAudioFrame(payload, chunkStreamID, stream.timestamp, stream.timestampDelta, 0);
				case VIDEO:
					return new RTMPVideoFrame(payload, chunkStreamID, stream.timestamp, stream.timestampDelta, 0);
				default:
					// Acknowledgements need no answer; AMF3, shared object and aggregate messages
					// are not used by this server.
					return null;
			}
		} catch (RuntimeException e) {
			throw new InvalidDataException("Malformed RTMP " + type + " message: " + e.getMessage());
		}
	}

	/**
	 * One message as a format 0 chunk followed by format 3 chunks of the outgoing chunk size.
	 */
	private ByteBuffer encode(int typeID, int chunkStreamID, int messageStreamID, int timestamp, ByteBuffer payloadData) {
		ByteBuffer payload = payloadData.duplicate();
		payload.position(0);
		int length = payload.remaining();
		int chunkSize = outgoingChunkSize;
		boolean extended = (timestamp & 0xFFFFFFFFL) >= EXTENDED_TIMESTAMP;
		byte[] firstBasicHeader = basicHeader(0, chunkStreamID);
		byte[] nextBasicHeader = basicHeader(3, chunkStreamID);
		int extraChunks = length > 0 ? (length - 1) / chunkSize : 0;
		int extendedSize = extended ? 4 : 0;
		ByteBuffer out = ByteBuffer.allocate(firstBasicHeader.length + 11 + extendedSize + length + extraChunks * (nextBasicHeader.length + extendedSize));
		out.put(firstBasicHeader);
		putUnsigned24(out, extended ? EXTENDED_TIMESTAMP : timestamp);
		putUnsigned24(out, length);
		out.put((byte) typeID);
		out.putInt(Integer.reverseBytes(messageStreamID));
		if (extended) {
			out.putInt(timestamp);
		}
		while (true) {
			int size = Math.min(chunkSize, payload.remaining());
			out.put(payload.array(), payload.arrayOffset() + payload.position(), size);
			payload.position(payload.position() + size);
			if (!payload.hasRemaining()) {
				break;
			}
			out.put(nextBasicHeader);
			if (extended) {
				out.putInt(timestamp);
			}
		}
		return out.flip();
	}

	private static byte[] basicHeader(int format, int chunkStreamID) {
		if (chunkStreamID < 64) {
			return new byte[]{(byte) (format << 6 | chunkStreamID)};
		} else if (chunkStreamID < 320) {
			return new byte[]{(byte) (format << 6), (byte) (chunkStreamID - 64)};
		}
		return new byte[]{(byte) (format << 6 | 1), (byte) (chunkStreamID - 64), (byte) ((chunkStreamID - 64) >> 8)};
	}

	private static int readUnsigned24(ByteBuffer input) {
		return (input.get() & 0xFF) << 16 | (input.get() & 0xFF) << 8 | (input.get() & 0xFF);
	}

	private static void putUnsigned24(ByteBuffer out, int value) {
		out.put((byte) (value >>> 16)).put((byte) (value >>> 8)).put((byte) value);
	}
}
