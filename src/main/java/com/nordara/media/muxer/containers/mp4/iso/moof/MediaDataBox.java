package com.nordara.media.muxer.containers.mp4.iso.moof;

import com.nordara.media.muxer.containers.mp4.iso.Box;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * mdat: the samples of a fragment behind an 8-byte header.
 */
public class MediaDataBox extends Box {

    private final byte[] data;

    public MediaDataBox(byte[] data) {
        super("mdat");
        this.data = data;
    }

    @Override
    protected void writeBody(DataOutputStream out) throws IOException {
        out.write(data);
    }
}
