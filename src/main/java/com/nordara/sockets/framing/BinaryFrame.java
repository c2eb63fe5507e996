package com.nordara.sockets.framing;

import com.nordara.sockets.enums.Opcode;

/**
 * Implementation for data frames of type binary.
 */
public class BinaryFrame extends DataFrame
{
	/**
	 * Constuctor for binary frames which sets
	 * opcode to <tt>Opcode.BINARY</tt>
	 */
	public BinaryFrame()
	{
		// The opcode is fixed at construction, and this subclass adds nothing else.
		super( Opcode.BINARY );
	}
}
