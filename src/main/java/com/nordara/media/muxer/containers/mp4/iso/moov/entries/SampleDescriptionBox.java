/*
 * Writes an stsd full box: a count of its sample entries, then each entry's built bytes, in the
 * order given.
 */
package com.nordara.media.muxer.containers.mp4.iso.moov.entries;

import com.nordara.media.muxer.containers.mp4.iso.FullBox;
import com.nordara.media.muxer.containers.mp4.iso.samples.SampleEntry;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * stsd: the entry count, then the sample entries (avc1, hvc1 or mp4a).
 */
public class SampleDescriptionBox extends FullBox {

    private final SampleEntry[] entries;

    public SampleDescriptionBox(int version, SampleEntry... entries) {
        super("stsd", version, 0);
        // The varargs array is kept as passed, so changes to it before writing show in the output.
        this.entries = entries;
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        out.writeInt(entries.length);
        for (SampleEntry entry : entries) {
            // The entry's build runs its writeBody: reserved bytes, data reference index, the
            // fields of its kind, then its codec boxes.
            out.write(entry.build());
        }
    }
}
