/*
 * Runs one RoutedUnit that serves WebSockets and HTTP, with two extra routes: /ws/echo accepts the
 * connection and attaches an EchoWrapper, and /ws/refuse closes it. Each test client records every
 * callback as an entry in its own queue, which next reads in order. The wrapper reports
 * server-side closes into the shared serverEvents queue, which serverSaw scans. The tests cover
 * echo in both directions, closes started by either side, a refused upgrade, reconnecting to a
 * server that never answers, and a raw-socket check of fragments, pings and masking.
 */
package com.nordara.storm.server;

import static com.nordara.storm.server.SocketTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.ISocketWrapper;
import com.nordara.sockets.enums.Opcode;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.websockets.framing.IWebSocketFrame;
import com.nordara.sockets.protocols.websockets.handshake.IServerHandshake;
import com.nordara.urlrouter.URLAddress;
import com.nordara.urlrouter.URLScheme;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WebSocketTest {
    /**
     * Shared by every connection of every test, so serverSaw skips entries left by other tests
     * instead of expecting the next entry to match.
     */
    static final LinkedBlockingQueue<String> serverEvents = new LinkedBlockingQueue<>();
    static RoutedUnit unit;

    /** Says hello on attach, echoes text and binary, closes on "close". */
    public static class EchoWrapper implements ISocketWrapper {
        /**
         * Set in onWrapperAttach; the other callbacks read it, so they rely on attach having come
         * first.
         */
        ISocketConnection conn;

        @Override
        public void onWrapperAttach(ISocketConnection conn) {
            this.conn = conn;
            conn.send("hello");
        }

        @Override
        public void onSocketMessage(IFramedata frame) {
            if (((IWebSocketFrame) frame).getOpcode() == Opcode.TEXT) {
                String text = StandardCharsets.UTF_8.decode(frame.getPayloadData()).toString();
                if (text.equals("close")) {
                    conn.close();
                } else {
                    conn.send("echo:" + text);
                }
            } else {
                // Any frame that is not TEXT, such as a binary one, has its payload sent back
                // unchanged.
                conn.send(frame.getPayloadData());
            }
        }

        @Override
        public void onSocketClose(int code, String reason, boolean remote) {
            // Includes the resource descriptor with its query string, so each test can find its
            // own close among those of other tests.
            serverEvents.add(conn.getResourceDescriptor() + " closed " + code + " remote=" + remote);
        }

        @Override
        public void onSocketClosing(int code, String reason, boolean remote) {
        }

        @Override
        public void onSocketError(Exception e) {
        }

        @Override
        public ISocketConnection getSocketConnection() {
            return conn;
        }
    }

    public static class Actions {
        public static void echoAction(ISocketConnection conn, HashMap<String, String> parameters, URLAddress address) {
            // The connection is accepted before the wrapper is attached, and the tests expect the
            // client's 101 to arrive before the hello that onWrapperAttach sends.
            conn.acceptConnection();
            conn.attachSocketWrapper(new EchoWrapper());
        }

        public static void refuseAction(ISocketConnection conn, HashMap<String, String> parameters, URLAddress address) {
            // The connection is closed without being accepted, so no 101 is sent, and the client
            // sees the abnormal close code 1006.
            conn.close();
        }
    }

    static class Client extends TestWebSocketClient {
        final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();

        Client(String path) {
            // Uses the shared unit's port, so startUnit must have run first.
            this(URI.create("ws://127.0.0.1:" + unit.getPort() + path));
        }

        Client(URI uri) {
            super(uri);
        }

        Object next() throws InterruptedException {
            // Waits up to 5 seconds; if nothing arrives, the assertion fails the test with the
            // message instead of returning null.
            Object event = events.poll(5, TimeUnit.SECONDS);
            assertNotNull(event, "nothing came");
            return event;
        }

        @Override
        public void onOpen(IServerHandshake handshake) {
            events.add("open " + handshake.getHttpStatus());
        }

        @Override
        public void onMessage(String message) {
            events.add(message);
        }

        @Override
        public void onMessage(ByteBuffer blob) {
            events.add(blob);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            events.add("closed " + code + " remote=" + remote);
        }

        @Override
        public void onError(Exception ex) {
            events.add(ex);
        }
    }

    @BeforeAll
    static void startUnit() throws Exception {
        startPools();
        unit = new RoutedUnit(vhost("WEBSOCKETS, HTTP", null, ""));
        unit.router.addRoute(new URLScheme("/ws/echo", Actions.class, "echoAction"));
        unit.router.addRoute(new URLScheme("/ws/refuse", Actions.class, "refuseAction"));
        unit.start();
    }

    @AfterAll
    static void stopUnit() throws Exception {
        unit.stop();
    }

    @Test
    void talksBothWaysAndTheClientsCloseReachesTheServer() throws Exception {
        Client client = new Client("/ws/echo?encoding=text");
        client.connect();
        assertEquals("open 101", client.next());
        assertTrue(client.isOpen());
        assertEquals("hello", client.next());

        client.send("hi");
        assertEquals("echo:hi", client.next());

        // several reads on the server, sent back as one frame
        byte[] big = new byte[200000];
        // The fixed seed 1 makes the 200000 bytes the same on every run.
        new Random(1).nextBytes(big);
        client.send(ByteBuffer.wrap(big));
        ByteBuffer back = (ByteBuffer) client.next();
        // The received buffer need not start at index 0 of its array, so only the bytes from
        // position to limit are compared.
        assertArrayEquals(big, Arrays.copyOfRange(back.array(), back.position(), back.limit()));

        client.close();
        // The client started the close, so it sees remote=false and the server sees remote=true;
        // 1000 is the normal close code.
        assertEquals("closed 1000 remote=false", client.next());
        assertTrue(serverSaw("/ws/echo?encoding=text closed 1000 remote=true"));
        assertTrue(client.isClosed());
    }

    @Test
    void aReconnectWhileTheServerHasNotAnsweredReturns() throws Exception {
        // With a backlog of 100, the socket accepts connections at the TCP level but never answers
        // the handshake, so every client is left waiting.
        try (ServerSocket silent = new ServerSocket(0, 100, InetAddress.getLoopbackAddress())) {
            for (int i = 0; i < 20; i++) {
                Client client = new Client(URI.create("ws://127.0.0.1:" + silent.getLocalPort() + "/"));
                client.connect();
                // Each of the 20 reconnects must return within 5 seconds.
                assertTimeoutPreemptively(Duration.ofSeconds(5), client::reconnect);
            }
        }
    }

    @Test
    void theServersCloseReachesTheClient() throws Exception {
        Client client = new Client("/ws/echo?by=server");
        client.connect();
        assertEquals("open 101", client.next());
        assertEquals("hello", client.next());

        client.send("close");
        // Here the server started the close, so the remote flags are the reverse of the
        // client-initiated case.
        assertEquals("closed 1000 remote=true", client.next());
        assertTrue(serverSaw("/ws/echo?by=server closed 1000 remote=false"));
    }

    @Test
    void aRouteThatDoesNotAcceptLeavesTheClientWithoutA101() throws Exception {
        Client client = new Client("/ws/refuse");
        client.connect();
        assertEquals("closed 1006 remote=true", client.next());
        assertFalse(client.isOpen());
        // Nothing further, in particular no open event, may arrive within 200 ms.
        assertNull(client.events.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    void aFragmentedMessageComesWholeAndAPingIsAnswered() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", unit.getPort())) {
            socket.setSoTimeout(5000);
            OutputStream out = socket.getOutputStream();
            // The handshake is written by hand so the test can then send frames of its own making;
            // the key and the expected accept value come from RFC 6455's example.
            out.write(("GET /ws/echo HTTP/1.1\r\nHost: x\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            DataInputStream in = new DataInputStream(socket.getInputStream());
            String answer = "";
            while (!answer.endsWith("\r\n\r\n")) {
                // Reads one byte at a time up to the blank line, so the hello frame that follows
                // the headers stays in the stream.
                answer += (char) in.read();
            }
            // the accept key of RFC 6455's example
            assertTrue(answer.startsWith("HTTP/1.1 101 "));
            assertTrue(answer.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"));
            // 0x81 is FIN plus the text opcode, and 5 is the unmasked length of hello.
            assertArrayEquals(new byte[] { (byte) 0x81, 5, 'h', 'e', 'l', 'l', 'o' }, in.readNBytes(7));

            // "ab" + "c" in two fragments with a ping between them, all masked
            out.write(maskedFrame(0x01, "ab"));
            out.write(maskedFrame(0x89, "p1"));
            out.write(maskedFrame(0x80, "c"));
            // The pong, 0x8A carrying p1, must come first: the ping is answered while the text
            // message is still incomplete.
            assertArrayEquals(new byte[] { (byte) 0x8A, 2, 'p', '1' }, in.readNBytes(4));
            // The two fragments come back as one frame with the joined text; its length is 8, the
            // length of echo:abc.
            assertArrayEquals(new byte[] { (byte) 0x81, 8, 'e', 'c', 'h', 'o', ':', 'a', 'b', 'c' }, in.readNBytes(10));
        }
    }

    /** Whether the server reported the event within 5 seconds (other tests' events are skipped). */
    private static boolean serverSaw(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        String next;
        // Each poll waits only for the time left before the deadline; once that has passed, poll
        // returns null on an empty queue and the loop ends.
        while ((next = serverEvents.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (next.equals(event)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a client frame: the first byte as given (0x01 is a text fragment without FIN, 0x89 a
     * final ping, 0x80 the final continuation), then 0x80 ORed with the length, so payloads must
     * be shorter than 126 bytes. The mask 1, 2, 3, 4 follows, and each payload byte is XORed with
     * mask[i % 4].
     */
    private static byte[] maskedFrame(int first, String text) {
        byte[] payload = text.getBytes(StandardCharsets.UTF_8);
        byte[] mask = { 1, 2, 3, 4 };
        byte[] frame = new byte[6 + payload.length];
        frame[0] = (byte) first;
        frame[1] = (byte) (0x80 | payload.length);
        System.arraycopy(mask, 0, frame, 2, 4);
        for (int i = 0; i < payload.length; i++) {
            frame[6 + i] = (byte) (payload[i] ^ mask[i % 4]);
        }
        return frame;
    }
}
