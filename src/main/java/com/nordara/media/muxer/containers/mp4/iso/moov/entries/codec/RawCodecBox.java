package com.nordara.media.muxer.containers.mp4.iso.moov.entries.codec;

import com.nordara.media.muxer.containers.mp4.iso.Box;
import com.nordara.utilities.bytes.InfiniteByteArray;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A codec configuration box written from bytes the caller already has: avcC and hvcC take the
 * FLV sequence header's record as it is, esds its descriptors including version and flags.
 */
public class RawCodecBox extends Box {

    private final InfiniteByteArray data = new InfiniteByteArray();

    public RawCodecBox(String type) {
        super(type);
    }

    public RawCodecBox(String type, byte[] data) {
        super(type);
        appendData(data);
    }

    public void appendData(byte[] bytes) {
        data.put(bytes);
    }

    @Override
    protected void writeBody(DataOutputStream out) throws IOException {
        out.write(data.getByteArray());
    }
}
