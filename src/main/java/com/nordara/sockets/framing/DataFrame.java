package com.nordara.sockets.framing;

import com.nordara.sockets.enums.Opcode;
import com.nordara.sockets.protocols.websockets.framing.WebSocketFrame;

/**
 * A WebSocket frame that carries message data: text, binary or a continuation.
 */
public class DataFrame extends WebSocketFrame
{
	public DataFrame( Opcode opcode )
	{
		super( opcode );
	}
}
