package com.nordara.media.muxer.containers.mp4.iso.moov.entries;

import com.nordara.media.muxer.containers.mp4.iso.FullBox;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A sample table with no entries, as a fragmented file's moov carries: its body after version
 * and flags is a zero entry count.
 */
abstract class EmptyTableBox extends FullBox {

    EmptyTableBox(String type, int version) {
        super(type, version, 0);
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        out.writeInt(0);
    }
}
