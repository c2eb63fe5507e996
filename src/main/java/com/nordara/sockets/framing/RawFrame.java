package com.nordara.sockets.framing;

import com.nordara.sockets.enums.Opcode;

import java.nio.ByteBuffer;

/**
 * This class is a bit different than classes like <code>TextFrame</code>
 * or <code>BinaryFrame</code>
 * because it doesn't represent a specific frame, but any kind of frame.<br>
 * It's used if the factory doesn't create frame instances, but the user
 * wants to create the frame.
 */
public class RawFrame extends DataFrame
{
    /**
     * The payload of this frame.
     */
    private ByteBuffer payload;

    /**
     * Constructor for RawFrames.
     */
    public RawFrame()
    {
        // The opcode defaults to BINARY even though this frame may stand for any kind of frame.
        super( Opcode.BINARY );
    }

    /**
     * Gets frame's payload data.
     * @return The payload.
     */
    @Override
    public ByteBuffer getPayloadData()
    {
        // Overrides the inherited accessor with this class's own field, which is null until
        // setPayload has been called.
        return this.payload;
    }

    /**
     * Sets payload of the frame.
     * @param payload set payload of this frame.
     */
    @Override
    public void setPayload( ByteBuffer payload )
    {
        this.payload = payload;
    }
}
