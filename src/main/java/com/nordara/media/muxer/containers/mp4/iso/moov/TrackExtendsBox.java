/*
 * Writes trex as five 32-bit fields after the version and flags word, always 32 bytes in all.
 * These are the sample defaults a track's fragments use when their tfhd does not set its own.
 */
package com.nordara.media.muxer.containers.mp4.iso.moov;

import com.nordara.media.muxer.containers.mp4.iso.FullBox;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * trex: a track's sample defaults for its fragments.
 */
public class TrackExtendsBox extends FullBox {

    private final int trackID;
    private final int defaultSampleDescriptionIndex;
    private final int defaultSampleDuration;
    private final int defaultSampleSize;
    private final int defaultSampleFlags;

    /**
     * trackID should match the tkhd and tfhd of the same track. A fragment's tfhd overrides any of
     * these defaults by setting the matching presence bit.
     */
    public TrackExtendsBox(int trackID, int defaultSampleDescriptionIndex, int defaultSampleDuration, int defaultSampleSize,
                           int defaultSampleFlags) {
        super("trex", 0, 0);
        this.trackID = trackID;
        this.defaultSampleDescriptionIndex = defaultSampleDescriptionIndex;
        this.defaultSampleDuration = defaultSampleDuration;
        this.defaultSampleSize = defaultSampleSize;
        this.defaultSampleFlags = defaultSampleFlags;
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        out.writeInt(trackID);
        // Sample description indexes count from 1 into the track's stsd entries.
        out.writeInt(defaultSampleDescriptionIndex);
        out.writeInt(defaultSampleDuration);
        out.writeInt(defaultSampleSize);
        out.writeInt(defaultSampleFlags);
    }
}
