package com.nordara.sockets.framing;

import com.nordara.sockets.enums.Opcode;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The close frame: a two-byte status code followed by a UTF-8 reason, both optional.
 */
public class CloseFrame extends ControlFrame
{
	/** The code given when a close frame carries none. */
	public static final int NO_STATUS = 1005;

	/**
	 * A close frame whose payload is set afterwards (one read from the peer).
	 */
	public CloseFrame()
	{
		super( Opcode.CLOSING );
	}

	/**
	 * A close frame with the code and reason; NO_STATUS gives an empty payload.
	 */
	public CloseFrame( int code, String reason )
	{
		this();
		if( code != NO_STATUS )
		{
			byte[] text = reason.getBytes( StandardCharsets.UTF_8 );
			ByteBuffer payload = ByteBuffer.allocate( 2 + text.length );
			payload.putShort( (short) code ).put( text ).flip();
			setPayload( payload );
		}
	}

	public int getCloseCode()
	{
		ByteBuffer payload = getPayloadData().duplicate();
		return payload.remaining() >= 2 ? payload.getShort() & 0xFFFF : NO_STATUS;
	}

	public String getMessage()
	{
		ByteBuffer payload = getPayloadData().duplicate();
		if( payload.remaining() <= 2 )
		{
			return "";
		}
		payload.position( payload.position() + 2 );
		return StandardCharsets.UTF_8.decode( payload ).toString();
	}
}
