package com.nordara.sockets.protocols.websockets.framing;

/**
 * A binary message: the binary data frame under the name the WebSocket side uses.
 */
public class BinaryFrame extends com.nordara.sockets.framing.BinaryFrame {
}
