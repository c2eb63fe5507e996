package com.nordara.storm.encoder.container;

import java.nio.ByteBuffer;

import org.jcodec.codecs.h264.io.model.NALUnitType;

/**
 * One H.264 NAL unit with its emulation prevention bytes removed, its header byte first. The
 * bytes it was cut from may be kept beside it.
 */
public class NALBox {

    private final byte[] unescapedNal;
    private final byte[] original;

    public NALBox(byte[] unescapedNal) {
        this(unescapedNal, null);
    }

    public NALBox(byte[] unescapedNal, byte[] original) {
        this.unescapedNal = unescapedNal;
        this.original = original;
    }

    /**
     * A buffer over the NAL from offset on: 0 gives the whole unit, 1 skips its header byte, as
     * the parameter set readers expect.
     */
    public ByteBuffer getByteBuffer(int offset) {
        return ByteBuffer.wrap(unescapedNal, offset, unescapedNal.length - offset);
    }

    public NALUnitType getNALUnitType() {
        return NALUnitType.fromValue(unescapedNal[0] & 0x1F);
    }

    public byte[] getByteArray() {
        return unescapedNal;
    }
}
