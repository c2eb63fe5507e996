package com.nordara.utilities.bytes;

import java.nio.ByteBuffer;

/**
 * Small helpers for ByteBuffers.
 */
public class ByteBufferUtilities {

    /**
     * Deep copy of the whole buffer (from 0 to its limit) into a new heap buffer at position 0;
     * the source position is left as it was.
     */
    public static ByteBuffer copy(ByteBuffer source) {
        if (source == null) {
            return null;
        }
        ByteBuffer copy = ByteBuffer.allocate(source.limit());
        ByteBuffer view = source.duplicate();
        view.position(0);
        copy.put(view);
        copy.position(0);
        return copy;
    }

    /**
     * Relative read of four big-endian bytes, which advances the position by four.
     */
    public static int readUnsignedInt32(ByteBuffer buffer) {
        return ((buffer.get() & 0xFF) << 24) | ((buffer.get() & 0xFF) << 16) | ((buffer.get() & 0xFF) << 8) | (buffer.get() & 0xFF);
    }
}
