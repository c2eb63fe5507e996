package com.nordara.media.muxer.containers.mp4.iso.moof.track;

import com.nordara.media.muxer.containers.mp4.iso.FullBox;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * trun (version 0): the sample count, the data offset (flag 0x1, counted from the start of the
 * moof under default-base-is-moof), the first sample's flags (0x4), then per sample the fields
 * whose flags are set: duration (0x100), size (0x200), flags (0x400) and composition time offset
 * (0x800). The box size does not depend on the offset's value, so it can be set after the moof
 * has been measured.
 */
public class TrackRunBox extends FullBox {

    private static final int DATA_OFFSET_PRESENT = 0x1;
    private static final int FIRST_SAMPLE_FLAGS_PRESENT = 0x4;
    private static final int SAMPLE_DURATION_PRESENT = 0x100;
    private static final int SAMPLE_SIZE_PRESENT = 0x200;
    private static final int SAMPLE_FLAGS_PRESENT = 0x400;
    private static final int SAMPLE_COMPOSITION_TIME_OFFSET_PRESENT = 0x800;

    private int dataOffset;
    private final List<TrackRunSample> samples;
    private final int firstSampleFlags;

    public TrackRunBox(int flags, int dataOffset, List<TrackRunSample> samples) {
        this(flags, dataOffset, samples, 0);
    }

    public TrackRunBox(int flags, int dataOffset, List<TrackRunSample> samples, int firstSampleFlags) {
        super("trun", 0, flags);
        this.dataOffset = dataOffset;
        this.samples = samples;
        this.firstSampleFlags = firstSampleFlags;
    }

    public void setDataOffset(int dataOffset) {
        this.dataOffset = dataOffset;
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        out.writeInt(samples.size());
        if ((flags & DATA_OFFSET_PRESENT) != 0) {
            out.writeInt(dataOffset);
        }
        if ((flags & FIRST_SAMPLE_FLAGS_PRESENT) != 0) {
            out.writeInt(firstSampleFlags);
        }
        for (TrackRunSample sample : samples) {
            if ((flags & SAMPLE_DURATION_PRESENT) != 0) {
                out.writeInt(sample.getDuration());
            }
            if ((flags & SAMPLE_SIZE_PRESENT) != 0) {
                out.writeInt(sample.getSize());
            }
            if ((flags & SAMPLE_FLAGS_PRESENT) != 0) {
                out.writeInt(sample.getFlags());
            }
            if ((flags & SAMPLE_COMPOSITION_TIME_OFFSET_PRESENT) != 0) {
                out.writeInt(sample.getCompositionTimeOffset());
            }
        }
    }
}
