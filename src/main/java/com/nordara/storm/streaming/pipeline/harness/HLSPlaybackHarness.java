/*
 * Serves a link's fragmented MP4 over an HTTP connection as one endless chunked response. The
 * constructor looks up the control harness for the link hash and answers 404 when it is missing or
 * closed. Otherwise it registers this object both as the socket's wrapper and as the control
 * harness's playback connection. Buffers then arrive through sendChunk, which puts the response
 * header before the first one only and frames each buffer as an HTTP chunk. isFirstChunk is the
 * one piece of state carried between calls, guarded by sendChunk's lock.
 */
package com.nordara.storm.streaming.pipeline.harness;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.ISocketWrapper;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.http.builders.HTTPResponseBuilder;
import com.nordara.sockets.protocols.http.builders.ResponseHeaderBuilder;
import com.nordara.sockets.protocols.websockets.enums.HTTPContentType;
import com.nordara.storm.controller.HLSController;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The HTTP side of an HLS link: answers the .mp4 request of a link with the fragmented MP4 that
 * the link's HLSControlHarness produces, as one endless chunked response. An unknown link gets
 * a 404. Once the socket has closed, chunks are dropped.
 */
public class HLSPlaybackHarness implements ISocketWrapper {
    private final Logger logger = LogManager.getLogger(HLSPlaybackHarness.class);
    private final ISocketConnection socketConnection;
    /**
     * Cleared inside synchronized sendChunk, so only one chunk ever carries the header, even when
     * callers race.
     */
    private boolean isFirstChunk = true;

    public HLSPlaybackHarness(ISocketConnection socketConnection, String linkHash) {
        this.socketConnection = socketConnection;
        HLSControlHarness controlHarness = HLSController.getLink(linkHash);

        // A closed harness is handled like a missing one: nothing is attached to the socket or the
        // control harness, so this object never gets socket events or chunks.
        if (controlHarness == null || controlHarness.isClosed()) {
            logger.warn("HLS playback request for an unknown link: " + linkHash);
            socketConnection.send(HTTPResponseBuilder.createPacket("<h1>Link not found: 404</h1>", 404, HTTPContentType.TEXT_HTML));
            return;
        }
        socketConnection.attachSocketWrapper(this);
        controlHarness.attachPlaybackConnection(this);
    }

    /**
     * Sends one fragment as one HTTP chunk; the first also carries the response header.
     */
    public synchronized void sendChunk(ByteBuffer buffer) {
        // Returns before the header flag is touched; a chunk that arrives after close is dropped
        // silently instead of raising.
        if (socketConnection.isClosed() || socketConnection.isClosing()) {
            return;
        }
        // An empty array lets the same allocation and put sequence below serve chunks with and
        // without a header.
        byte[] header = new byte[0];
        if (isFirstChunk) {
            isFirstChunk = false;
            ResponseHeaderBuilder builder = new ResponseHeaderBuilder();
            builder.addHeader("Content-Type", "video/mp4");
            builder.addHeader("Transfer-Encoding", "chunked");
            builder.addHeader("Cache-Control", "no-cache, no-store, must-revalidate");
            builder.addHeader("Connection", "close");
            builder.addHeader("access-control-allow-origin", "*");
            header = builder.getHeader();
        }
        // duplicate() shares the bytes but has its own position. Setting it to 0 sends the whole
        // buffer up to its limit, whatever the caller's position, and leaves the caller's buffer
        // untouched.
        ByteBuffer body = buffer.duplicate();
        body.position(0);
        // Chunk size line in hex, e.g. a 1000-byte fragment gives "3e8\r\n". An empty buffer gives
        // "0\r\n", which with the CRLF below forms the terminating chunk of chunked encoding and
        // ends the response.
        byte[] front = (Integer.toHexString(body.remaining()) + "\r\n").getBytes(StandardCharsets.US_ASCII);
        // Exact capacity: header, size line, data and trailing CRLF; for 1000 bytes without a
        // header, 5 + 1000 + 2 = 1007.
        ByteBuffer chunk = ByteBuffer.allocate(header.length + front.length + body.remaining() + 2);
        // Rewinding to 0 makes write see the whole chunk from start to limit.
        chunk.put(header).put(front).put(body).put((byte) '\r').put((byte) '\n').position(0);
        socketConnection.write(chunk);
    }

    @Override
    public void onWrapperAttach(ISocketConnection conn) {
        logger.info("HLS playback connection: " + conn.getTrueSocketAddress());
    }

    @Override
    public void onSocketMessage(IFramedata frame) {
        // the player sends nothing more on this connection
    }

    @Override
    public void onSocketClose(int code, String reason, boolean remote) {
        logger.info("HLS playback connection closed: " + reason);
    }

    @Override
    public void onSocketClosing(int code, String reason, boolean remote) {
    }

    @Override
    public void onSocketError(Exception e) {
        logger.warn("HLS playback connection error: " + e.getMessage());
    }

    @Override
    public ISocketConnection getSocketConnection() {
        return socketConnection;
    }
}
