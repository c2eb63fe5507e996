package com.nordara.sockets.framing;

import com.nordara.sockets.enums.Opcode;

/**
 * Implementation for continuous data frames
 */
public class ContinuousFrame extends DataFrame
{
	/**
	 * Constructor for continuous frames which sets
	 * opcode to <tt>Opcode.CONTINUOUS</tt>
	 */
	public ContinuousFrame()
	{
		// Used for the follow-up fragments of a fragmented message, as Opcode describes.
		super( Opcode.CONTINUOUS );
	}
}
