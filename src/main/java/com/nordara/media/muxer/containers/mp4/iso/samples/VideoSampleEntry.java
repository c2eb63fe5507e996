package com.nordara.media.muxer.containers.mp4.iso.samples;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A video sample entry such as avc1 or hvc1: coded width and height, 72 dpi, one frame per
 * sample, no compressor name and 24-bit colour.
 */
public class VideoSampleEntry extends SampleEntry {

    private static final int RESOLUTION_72_DPI = 0x00480000;

    private final int width;
    private final int height;

    public VideoSampleEntry(String format, int dataReferenceIndex, int width, int height) {
        super(format, dataReferenceIndex);
        this.width = width;
        this.height = height;
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        out.write(new byte[16]); // pre_defined and reserved
        out.writeShort(width);
        out.writeShort(height);
        out.writeInt(RESOLUTION_72_DPI);
        out.writeInt(RESOLUTION_72_DPI);
        out.writeInt(0); // reserved
        out.writeShort(1); // frame count
        out.write(new byte[32]); // compressor name
        out.writeShort(0x0018); // depth
        out.writeShort(-1); // pre_defined
    }
}
