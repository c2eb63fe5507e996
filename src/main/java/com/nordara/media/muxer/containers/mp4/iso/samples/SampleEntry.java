package com.nordara.media.muxer.containers.mp4.iso.samples;

import com.nordara.media.muxer.containers.mp4.iso.Box;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A sample entry of stsd: six reserved bytes and the data reference index, then the fields of
 * its kind, then its child boxes (the codec configuration).
 */
public abstract class SampleEntry extends Box {

    private final int dataReferenceIndex;
    private final List<Box> entries = new ArrayList<>();

    protected SampleEntry(String format, int dataReferenceIndex) {
        super(format);
        this.dataReferenceIndex = dataReferenceIndex;
    }

    public void addEntry(Box entry) {
        entries.add(entry);
    }

    @Override
    protected final void writeBody(DataOutputStream out) throws IOException {
        out.write(new byte[6]); // reserved
        out.writeShort(dataReferenceIndex);
        writeFields(out);
        for (Box entry : entries) {
            out.write(entry.build());
        }
    }

    protected abstract void writeFields(DataOutputStream out) throws IOException;
}
