package com.nordara.sockets.framing;

import com.nordara.sockets.enums.Opcode;
import com.nordara.sockets.protocols.websockets.framing.WebSocketFrame;

/**
 * A WebSocket control frame: ping, pong or close. It is never fragmented.
 */
public class ControlFrame extends WebSocketFrame
{
	public ControlFrame( Opcode opcode )
	{
		super( opcode );
	}
}
