package com.nordara.sockets.protocols.websockets.framing;

import com.nordara.sockets.enums.Opcode;
import com.nordara.sockets.framing.DataFrame;

/**
 * A text message; its payload is UTF-8.
 */
public class TextFrame extends DataFrame {

	public TextFrame() {
		super(Opcode.TEXT);
	}
}
