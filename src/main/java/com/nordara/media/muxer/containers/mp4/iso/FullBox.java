package com.nordara.media.muxer.containers.mp4.iso;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A box whose body starts with an 8-bit version and 24 bits of flags.
 */
public abstract class FullBox extends Box {

    protected final int version;
    protected final int flags;

    protected FullBox(String type, int version, int flags) {
        super(type);
        this.version = version;
        this.flags = flags;
    }

    @Override
    protected final void writeBody(DataOutputStream out) throws IOException {
        out.writeInt((version << 24) | (flags & 0xFFFFFF));
        writeFields(out);
    }

    protected abstract void writeFields(DataOutputStream out) throws IOException;
}
