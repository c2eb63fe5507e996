package com.nordara.media.muxer.containers.mp4.iso.moov.data;

import com.nordara.media.muxer.containers.mp4.iso.FullBox;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * "url ": where a track's media data lies. Flag 1 means in this same file, and the box holds no
 * location. Without it the box holds an empty, NUL-terminated location, which also resolves to
 * this file.
 */
public class DataReferenceURLBox extends FullBox {

    private static final int SELF_CONTAINED = 0x1;

    public DataReferenceURLBox(int flags) {
        super("url ", 0, flags);
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        if ((flags & SELF_CONTAINED) == 0) {
            out.write(0);
        }
    }
}
