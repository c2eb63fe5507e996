package com.nordara.media.muxer.containers.mp4.iso.samples;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An audio sample entry such as mp4a: channel count, sample size in bits and sample rate
 * (16.16 fixed point).
 */
public class AudioSampleEntry extends SampleEntry {

    private final int channelCount;
    private final int sampleSize;
    private final int sampleRate;

    public AudioSampleEntry(String format, int dataReferenceIndex, int channelCount, int sampleSize, int sampleRate) {
        super(format, dataReferenceIndex);
        this.channelCount = channelCount;
        this.sampleSize = sampleSize;
        this.sampleRate = sampleRate;
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        out.write(new byte[8]); // reserved
        out.writeShort(channelCount);
        out.writeShort(sampleSize);
        out.writeShort(0); // pre_defined
        out.writeShort(0); // reserved
        out.writeInt(sampleRate << 16);
    }
}
