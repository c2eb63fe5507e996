package com.nordara.media.muxer.containers.mp4.iso.moov.entries;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * stsz: no common sample size and no samples.
 */
public class SampleSizeBox extends EmptyTableBox {

    public SampleSizeBox(int version) {
        super("stsz", version);
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        out.writeInt(0); // sample size
        out.writeInt(0); // sample count
    }
}
