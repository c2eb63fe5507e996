/*
 * Tests the HTTP draft's framing of requests, where translateFrame buffers input across calls and
 * hands back a request only once its headers and its Content-Length body have all arrived. The
 * first complete request is consumed as the handshake and fills the connection headers instead of
 * being returned, and input that does not open as a request is refused with InvalidDataException.
 */
package com.nordara.sockets.drafts;

import static org.junit.jupiter.api.Assertions.*;

import com.nordara.sockets.exceptions.InvalidDataException;
import com.nordara.sockets.framing.IFramedata;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class Draft_HTTPTest {

    private static ByteBuffer bytes(String text) {
        return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void requestsAreWholeOnlyWithTheirBodyWhateverTheReads() throws Exception {
        Draft_HTTP draft = new Draft_HTTP();
        // The first read stops before the blank line that ends the headers, so nothing is complete
        // and the handshake is still open.
        assertTrue(draft.translateFrame(bytes("GET /a?x=1 HTTP/1.1\r\nUSER-agent: t\r\n")).isEmpty());
        assertFalse(draft.isHandshakeComplete());

        // The leading CRLF finishes the GET, which becomes the handshake. The POST declares 5 body
        // bytes but only "ab" arrive, so it is held back.
        List<IFramedata> frames = draft.translateFrame(bytes("\r\nPOST /b HTTP/1.1\r\ncontent-length: 5\r\n\r\nab"));
        assertTrue(frames.isEmpty());
        assertTrue(draft.isHandshakeComplete());
        assertEquals("/a?x=1", draft.getConnectionDataHeaders().getResourceDescriptor());
        // Header names match regardless of case, as "USER-agent" and "content-length" show.
        assertEquals("t", draft.getConnectionDataHeaders().getUserAgent());
        // A header that was never sent reads back as an empty string, not null.
        assertEquals("", draft.getConnectionDataHeaders().getAccept());

        // "cde" brings the held body to 2 + 3 = 5 bytes, and the rest is a whole second request,
        // so one call returns both in arrival order.
        frames = draft.translateFrame(bytes("cdeGET /c HTTP/1.1\r\n\r\n"));
        assertEquals(2, frames.size());
        assertEquals("POST /b HTTP/1.1\r\ncontent-length: 5\r\n\r\nabcde", new String(frames.get(0).getPayloadData().array(), StandardCharsets.UTF_8));
        assertEquals("GET /c HTTP/1.1\r\n\r\n", new String(frames.get(1).getPayloadData().array(), StandardCharsets.UTF_8));
    }

    @Test
    void somethingElseThanARequestIsRefused() {
        assertThrows(InvalidDataException.class, () -> new Draft_HTTP().translateFrame(bytes("hello there\r\n\r\n")));
    }
}
