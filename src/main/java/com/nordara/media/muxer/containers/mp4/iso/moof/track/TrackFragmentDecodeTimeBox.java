package com.nordara.media.muxer.containers.mp4.iso.moof.track;

import com.nordara.media.muxer.containers.mp4.iso.FullBox;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * tfdt (version 1): the decode time of the fragment's first sample, in track time-scale ticks.
 */
public class TrackFragmentDecodeTimeBox extends FullBox {

    private final long baseMediaDecodeTime;

    public TrackFragmentDecodeTimeBox(long baseMediaDecodeTime) {
        super("tfdt", 1, 0);
        this.baseMediaDecodeTime = baseMediaDecodeTime;
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        out.writeLong(baseMediaDecodeTime);
    }
}
