/*
 * Writes a dref full box: after the version and flags, a count of its url entries, then each
 * entry's built bytes in order.
 */
package com.nordara.media.muxer.containers.mp4.iso.moov.data;

import com.nordara.media.muxer.containers.mp4.iso.FullBox;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * dref: the entry count, then the data entries.
 */
public class DataReferenceBox extends FullBox {

    private final DataReferenceURLBox[] entries;

    public DataReferenceBox(int version, DataReferenceURLBox... entries) {
        // The flags are always 0; only the version comes from the caller.
        super("dref", version, 0);
        this.entries = entries;
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        // The count is the array length, so it matches the entries written below; with no entries
        // it is 0 and nothing follows.
        out.writeInt(entries.length);
        for (DataReferenceURLBox entry : entries) {
            out.write(entry.build());
        }
    }
}
