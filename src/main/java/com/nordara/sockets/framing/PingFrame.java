package com.nordara.sockets.framing;

import com.nordara.sockets.enums.Opcode;

/**
 * The ping frame is used to send ping requests to the peer.
 */
public class PingFrame extends ControlFrame
{
	/**
	 * A control frame whose opcode is fixed to PING, with nothing else added.
	 */
	public PingFrame()
	{
		super( Opcode.PING );
	}
}
