/*
 * Serializes a tfhd from a flags word and a full set of default values. The constructor stores
 * every value, and writeFields tests the inherited flags bit by bit, so only fields whose presence
 * bit is set reach the output, always in the fixed order shown.
 */
package com.nordara.media.muxer.containers.mp4.iso.moof.track;

import com.nordara.media.muxer.containers.mp4.iso.FullBox;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * tfhd: the track ID, then only the optional defaults whose flag is set (0x1 base data offset,
 * 0x2 sample description index, 0x8 duration, 0x10 size, 0x20 flags). 0x020000 alone
 * (default-base-is-moof) gives a 16-byte box.
 */
public class TrackFragmentHeaderBox extends FullBox {

    /**
     * Presence bits sit in the low byte of the flags word; other bits such as 0x020000 go into the
     * header but select no field here.
     */
    private static final int BASE_DATA_OFFSET_PRESENT = 0x1;
    private static final int SAMPLE_DESCRIPTION_INDEX_PRESENT = 0x2;
    private static final int DEFAULT_SAMPLE_DURATION_PRESENT = 0x8;
    private static final int DEFAULT_SAMPLE_SIZE_PRESENT = 0x10;
    private static final int DEFAULT_SAMPLE_FLAGS_PRESENT = 0x20;

    private final int trackID;
    private final long baseDataOffset;
    private final int sampleDescriptionIndex;
    private final int defaultSampleDuration;
    private final int defaultSampleSize;
    private final int defaultSampleFlags;

    /**
     * Values whose bit is clear are ignored, so callers may pass 0 for them. For example, flags
     * 0x020038 writes the duration, size and sample flags after the track ID, which gives 8 + 4 +
     * 4 + 12 = 28 bytes.
     */
    public TrackFragmentHeaderBox(int flags, int trackID, long baseDataOffset, int sampleDescriptionIndex,
                                  int defaultSampleDuration, int defaultSampleSize, int defaultSampleFlags) {
        super("tfhd", 0, flags);
        this.trackID = trackID;
        this.baseDataOffset = baseDataOffset;
        this.sampleDescriptionIndex = sampleDescriptionIndex;
        this.defaultSampleDuration = defaultSampleDuration;
        this.defaultSampleSize = defaultSampleSize;
        this.defaultSampleFlags = defaultSampleFlags;
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        out.writeInt(trackID);
        if ((flags & BASE_DATA_OFFSET_PRESENT) != 0) {
            // The base data offset is the only 64-bit field, so its bit adds 8 bytes rather than
            // 4.
            out.writeLong(baseDataOffset);
        }
        if ((flags & SAMPLE_DESCRIPTION_INDEX_PRESENT) != 0) {
            out.writeInt(sampleDescriptionIndex);
        }
        if ((flags & DEFAULT_SAMPLE_DURATION_PRESENT) != 0) {
            out.writeInt(defaultSampleDuration);
        }
        if ((flags & DEFAULT_SAMPLE_SIZE_PRESENT) != 0) {
            out.writeInt(defaultSampleSize);
        }
        if ((flags & DEFAULT_SAMPLE_FLAGS_PRESENT) != 0) {
            out.writeInt(defaultSampleFlags);
        }
    }
}
