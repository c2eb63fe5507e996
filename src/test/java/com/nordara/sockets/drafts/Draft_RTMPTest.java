/*
 * Runs a real server limited to RTMP and checks that Draft_RTMP turns chunks into whole messages
 * in both directions. The server listens on a port the OS picks, and its callbacks push opened
 * connections and received frames into blocking queues. The tests read those queues with a
 * 5-second timeout, so the order of arrival is checked too. One test drives the library's own
 * client through a chunk-size change, an extended timestamp and a server reply. The other writes
 * the handshake and raw chunks by hand to cover compressed headers, interleaved chunk streams, an
 * abort message and the acknowledgement the server owes.
 */
package com.nordara.sockets.drafts;

import static org.junit.jupiter.api.Assertions.*;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.client.AbstractRTMPSocketClient;
import com.nordara.sockets.events.ISocketEventHandler;
import com.nordara.sockets.events.SocketEventType;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.rtmp.amf.Amf0Object;
import com.nordara.sockets.protocols.rtmp.enums.RTMPFrameType;
import com.nordara.sockets.protocols.rtmp.enums.RTMPUserControlType;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPAudioFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPCommandAMF0Frame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPDataAMF0Frame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPSetChunkFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPUserControlFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPVideoFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPWindowAckFrame;
import com.nordara.sockets.protocols.websockets.handshake.IClientHandshake;
import com.nordara.sockets.protocols.websockets.handshake.IServerHandshake;
import com.nordara.sockets.server.WebSocketServer;
import com.nordara.sockets.threads.SocketReadTask;
import com.nordara.storm.server.sockets.rtmp.builders.RTMPAuthFrameBuilder;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class Draft_RTMPTest {

    /**
     * Filled on server threads and drained by the test thread, so a blocking queue carries the
     * hand-off between them.
     */
    private final BlockingQueue<ISocketConnection> serverOpened = new LinkedBlockingQueue<>();
    private final BlockingQueue<IFramedata> serverFrames = new LinkedBlockingQueue<>();
    private SocketReadTask reader;
    private WebSocketServer server;

    @BeforeEach
    void startServer() throws Exception {
        // The read task is started first and then handed to the server, which reads incoming data
        // through it.
        reader = new SocketReadTask();
        reader.start();
        // Port 0 lets the OS choose a free port, which the tests then read back through getPort.
        server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0), new DataProtocol[]{DataProtocol.RTMP}, List.of(reader)) {
            protected void onStart() {}
            public void onOpen(ISocketConnection conn, IClientHandshake handshake) { serverOpened.add(conn); }
            public void onMessage(ISocketConnection conn, IFramedata frame, DataProtocol dataProtocol) { serverFrames.add(frame); }
            public void onClose(ISocketConnection conn, int code, String reason, boolean remote) {}
            public void onError(ISocketConnection conn, Exception ex) {}
        };
        server.start();
    }

    @AfterEach
    void stopServer() throws Exception {
        server.stop();
        reader.interrupt();
    }

    /** A client that queues what it receives. */
    static class Client extends AbstractRTMPSocketClient {
        /**
         * Holds "open", "close", received frames or exceptions in arrival order, so a test can
         * assert both the kind and the sequence of client events.
         */
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        public void onOpen(IServerHandshake handshakedata) { events.add("open"); }
        public void onMessage(IRTMPFrame frame) { events.add(frame); }
        public void onClose(int code, String reason, boolean remote) { events.add("close"); }
        public void onError(Exception ex) { events.add(ex); }
        public void addEventListener(SocketEventType event, ISocketEventHandler handler) {}
        public void dispatchEvent(SocketEventType event) {}
    }

    /**
     * A seeded Random makes each payload repeatable, and distinct seeds keep payloads from
     * matching each other by accident.
     */
    private static byte[] bytes(int size, int seed) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }

    private <T extends IRTMPFrame> T next(BlockingQueue<?> queue, Class<T> type) throws InterruptedException {
        // When nothing arrives within 5 seconds, poll returns null and the instance check fails,
        // so a timeout shows up as a type failure.
        Object item = queue.poll(5, TimeUnit.SECONDS);
        assertInstanceOf(type, item);
        return type.cast(item);
    }

    /**
     * Checks the payload, the absolute timestamp, the delta the receiver derived, and that the
     * message travelled on message stream 1.
     */
    private static void assertMedia(IRTMPFrame frame, byte[] payload, int timestamp, int delta) {
        assertArrayEquals(payload, frame.getPayloadData().array());
        assertEquals(timestamp, frame.getHeader().getTimestamp());
        assertEquals(delta, frame.getHeader().getTimestampDelta());
        assertEquals(1, frame.getHeader().getMessageStreamID());
    }

    @Test
    void clientAndServerExchangeWholeMessagesBeforeAndAfterAChunkSizeChange() throws Exception {
        Client client = new Client();
        client.create(URI.create("rtmp://127.0.0.1:" + server.getPort()), "live", "key");
        new Thread(client).start();
        // The client reports open only after the handshake, so the server connection is expected
        // to be queued by then.
        assertEquals("open", client.events.poll(5, TimeUnit.SECONDS));
        ISocketConnection serverConnection = serverOpened.poll(5, TimeUnit.SECONDS);
        Draft_RTMP serverDraft = (Draft_RTMP) serverConnection.getDraft();
        assertFalse(serverDraft.wasChunkSizeChanged());

        client.sendFrame(RTMPAuthFrameBuilder.createAMF0Connect("live", "127.0.0.1", 1935, 3, 0));
        LinkedHashMap<String, Object> properties = new LinkedHashMap<>();
        properties.put("width", 1280.0);
        properties.put("encoder", "obs-output module");
        client.sendFrame(new RTMPDataAMF0Frame(Arrays.asList("@setDataFrame", "onMetaData", properties), 4, 1));
        // At the standard initial chunk size of 128, the 5000-byte video spans 40 chunks and the
        // 300-byte audio spans 3, which exercises reassembly before the size changes.
        byte[] video1 = bytes(5000, 1), audio1 = bytes(300, 2), video2 = bytes(10000, 3), audio2 = bytes(700, 4);
        client.sendFrame(new RTMPVideoFrame(ByteBuffer.wrap(video1), 6, 40, 40, 33));
        client.sendFrame(new RTMPAudioFrame(ByteBuffer.wrap(audio1), 4, 23, 23, 23));
        // From here on the client chunks at 4096, so the 10000-byte video goes out as 4096 + 4096
        // + 1808 bytes. The server must switch sizes at exactly this message to read it.
        client.sendFrame(new RTMPSetChunkFrame(4096));
        // past 0xFFFFFF the timestamp goes in the extended field of every chunk
        client.sendFrame(new RTMPVideoFrame(ByteBuffer.wrap(video2), 6, 0x1000010, 0, 33));
        client.sendFrame(new RTMPAudioFrame(ByteBuffer.wrap(audio2), 4, 46, 23, 23));

        // Frames come out in the order they were sent, one queue entry per whole message.
        RTMPCommandAMF0Frame connect = next(serverFrames, RTMPCommandAMF0Frame.class);
        assertEquals("connect", connect.getCommand().get(0));
        assertEquals(1.0, connect.getCommand().get(1));
        assertEquals("live", ((Amf0Object) connect.getCommand().get(2)).get("app"));
        // The connect command is expected on chunk stream 3.
        assertEquals(3, connect.getHeader().getChunkSteamID());
        RTMPDataAMF0Frame metaData = next(serverFrames, RTMPDataAMF0Frame.class);
        assertEquals("onMetaData", metaData.getObject().get(1));
        // The decoded object is compared by map equality, so both the keys and the values sent in
        // properties must survive.
        assertEquals(properties, (HashMap<?, ?>) metaData.getObject().get(2));
        RTMPVideoFrame video = next(serverFrames, RTMPVideoFrame.class);
        assertMedia(video, video1, 40, 40);
        assertEquals(40, video.getTimestamp());
        assertMedia(next(serverFrames, RTMPAudioFrame.class), audio1, 23, 23);
        // the chunk size change is taken by the draft, not handed on
        assertMedia(next(serverFrames, RTMPVideoFrame.class), video2, 0x1000010, 0x1000010 - 40);
        // The audio delta is taken from the previous audio message: 46 − 23 = 23.
        assertMedia(next(serverFrames, RTMPAudioFrame.class), audio2, 46, 23);
        assertTrue(serverDraft.wasChunkSizeChanged());

        // The window size and chunk size messages are not expected among the client events, since
        // the first event checked is STREAM_BEGIN.
        serverConnection.sendFrame(new RTMPWindowAckFrame(2500000));
        serverConnection.sendFrame(new RTMPSetChunkFrame(4096));
        serverConnection.sendFrame(new RTMPUserControlFrame(RTMPUserControlType.STREAM_BEGIN, 0));
        serverConnection.sendFrame(RTMPAuthFrameBuilder.createAMF0ConnectSuccessResult(3, 0));
        byte[] video3 = bytes(9000, 5);
        // The 9000 bytes arrive as three chunks of at most 4096, which the client can read only if
        // it has applied the server's new chunk size.
        serverConnection.sendFrame(new RTMPVideoFrame(ByteBuffer.wrap(video3), 5, 80, 40, 33));

        assertEquals(RTMPUserControlType.STREAM_BEGIN, next(client.events, RTMPUserControlFrame.class).getUserMessageType());
        RTMPCommandAMF0Frame result = next(client.events, RTMPCommandAMF0Frame.class);
        assertEquals("NetConnection.Connect.Success", ((Amf0Object) result.getCommand().get(3)).get("code"));
        assertEquals("3,5,7,7009", ((HashMap<?, ?>) ((Amf0Object) result.getCommand().get(3)).get("data")).get("version"));
        // This is the first video the client receives, so its delta equals its absolute timestamp
        // of 80.
        assertMedia(next(client.events, RTMPVideoFrame.class), video3, 80, 80);

        client.close();
        assertEquals("close", client.events.poll(5, TimeUnit.SECONDS));
        assertTrue(client.isClosed());
    }

    /**
     * Writes one chunk header by hand, with the format in the top two bits. A chunk stream ID
     * below 64 takes one byte, and IDs from 64 take a second byte holding id − 64, so 70 becomes
     * the bytes 0x00 and 6 under format 0. Formats 0–2 carry a 3-byte big-endian timestamp or
     * delta, and formats 0–1 add a 3-byte length and a type byte. Format 0 adds the message stream
     * ID in little-endian order, which the byte reversal produces on a big-endian buffer. No
     * extended timestamp is written, so timestamps must stay below 0xFFFFFF.
     */
    private static void chunkHeader(ByteBuffer out, int format, int chunkStreamID, int timestamp, int length, int typeID, int messageStreamID) {
        if (chunkStreamID < 64) {
            out.put((byte) (format << 6 | chunkStreamID));
        } else {
            out.put((byte) (format << 6)).put((byte) (chunkStreamID - 64));
        }
        if (format < 3) {
            out.put((byte) (timestamp >> 16)).put((byte) (timestamp >> 8)).put((byte) timestamp);
        }
        if (format < 2) {
            out.put((byte) (length >> 16)).put((byte) (length >> 8)).put((byte) length).put((byte) typeID);
        }
        if (format == 0) {
            out.putInt(Integer.reverseBytes(messageStreamID));
        }
    }

    @Test
    void compressedHeadersInterleavedStreamsAbortAndAcknowledgementsFromAnotherEncoder() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", server.getPort())) {
            socket.setSoTimeout(5000);
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] c1 = bytes(1536, 6);
            // The client sends version byte 3 and 1536 random bytes. The server answers with 1 + 2
            // × 1536 bytes, and its last 1536 bytes must echo what the client sent.
            out.write(3);
            out.write(c1);
            byte[] s0s1s2 = new byte[1 + 2 * 1536];
            in.readFully(s0s1s2);
            assertEquals(3, s0s1s2[0]);
            assertArrayEquals(c1, Arrays.copyOfRange(s0s1s2, 1537, s0s1s2.length));
            // The server's own 1536 bytes, skipping its version byte, are sent back to finish the
            // handshake.
            out.write(s0s1s2, 1, 1536);

            byte[] audio = bytes(200, 7), aborted = bytes(128, 8), video = bytes(300, 9);
            ByteBuffer chunks = ByteBuffer.allocate(4096);
            // A type 0 header opens a 3-byte video message at 100. A type 2 header then reuses the
            // length, type and stream and adds delta 40 to reach 140, and a bare type 3 header
            // repeats that delta to reach 180.
            chunkHeader(chunks, 0, 4, 100, 3, 9, 1);
            chunks.put(new byte[]{1, 2, 3});
            chunkHeader(chunks, 2, 4, 40, 0, 0, 0);
            chunks.put(new byte[]{4, 5, 6});
            chunkHeader(chunks, 3, 4, 0, 0, 0, 0);
            chunks.put(new byte[]{7, 8, 9});
            // a two-byte basic header, interleaved with a type 1 header on chunk stream 4
            chunkHeader(chunks, 0, 70, 5, 200, 8, 1);
            chunks.put(audio, 0, 128);
            // This type 1 header on chunk stream 4 keeps the message stream and adds 20 to 180,
            // giving 200. Its 2-byte audio message finishes before the audio on stream 70, so it
            // is expected first.
            chunkHeader(chunks, 1, 4, 20, 2, 8, 0);
            chunks.put(new byte[]{10, 11});
            // The 200-byte audio needs a continuation chunk of 72 bytes because the chunk size is
            // still 128.
            chunkHeader(chunks, 3, 70, 0, 0, 0, 0);
            chunks.put(audio, 128, 72);
            // a message aborted after its first chunk; a type 3 chunk then starts a new one
            chunkHeader(chunks, 0, 5, 7, 300, 9, 1);
            chunks.put(aborted);
            // The abort message travels on chunk stream 2 with a 4-byte big-endian payload that
            // names chunk stream 5.
            chunkHeader(chunks, 0, 2, 0, 4, RTMPFrameType.ABORT.getValue(), 0);
            chunks.putInt(5);
            // Three type 3 chunks of 128, 128 and 44 bytes carry a fresh 300-byte message. It
            // takes its header from the aborted one, and with its delta of 7 added again it is
            // expected at timestamp 14.
            for (int offset = 0; offset < 300; offset += 128) {
                chunkHeader(chunks, 3, 5, 0, 0, 0, 0);
                chunks.put(video, offset, Math.min(128, 300 - offset));
            }
            // A window size of 1000 is far less than the bytes already sent, so an acknowledgement
            // is due at once.
            chunkHeader(chunks, 0, 2, 0, 4, RTMPFrameType.WINDOW_ACK_SIZE.getValue(), 0);
            chunks.putInt(1000);
            out.write(chunks.array(), 0, chunks.position());

            assertMedia(next(serverFrames, RTMPVideoFrame.class), new byte[]{1, 2, 3}, 100, 100);
            assertMedia(next(serverFrames, RTMPVideoFrame.class), new byte[]{4, 5, 6}, 140, 40);
            assertMedia(next(serverFrames, RTMPVideoFrame.class), new byte[]{7, 8, 9}, 180, 40);
            assertMedia(next(serverFrames, RTMPAudioFrame.class), new byte[]{10, 11}, 200, 20);
            assertMedia(next(serverFrames, RTMPAudioFrame.class), audio, 5, 5);
            assertMedia(next(serverFrames, RTMPVideoFrame.class), video, 14, 7);
            // The abort and window size messages are consumed by the draft, and the aborted
            // partial message is never delivered.
            assertNull(serverFrames.poll(200, TimeUnit.MILLISECONDS));

            // more than the window has come in, so the server acknowledges it
            byte[] ack = new byte[16];
            in.readFully(ack);
            // The acknowledgement is a type 0 header on chunk stream 2 with timestamp 0, length 4,
            // type 3 and message stream 0.
            assertArrayEquals(new byte[]{2, 0, 0, 0, 0, 0, 4, 3, 0, 0, 0, 0}, Arrays.copyOf(ack, 12));
            // The sequence number counts every byte received, meaning both handshake sends (1 +
            // 1536 and 1536) plus all the chunk bytes.
            assertEquals(1 + 2 * 1536 + chunks.position(), ByteBuffer.wrap(ack, 12, 4).getInt());
        }
    }
}
