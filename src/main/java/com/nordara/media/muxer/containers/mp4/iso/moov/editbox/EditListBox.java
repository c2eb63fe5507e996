package com.nordara.media.muxer.containers.mp4.iso.moov.editbox;

import com.nordara.media.muxer.containers.mp4.iso.FullBox;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * elst (version 0): entry count, then per entry the segment duration (u32), media time (s32)
 * and media rate as integer and fraction (s16 each).
 */
public class EditListBox extends FullBox {

    private final EditListEntry[] entries;

    public EditListBox(EditListEntry... entries) {
        super("elst", 0, 0);
        this.entries = entries;
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        out.writeInt(entries.length);
        for (EditListEntry entry : entries) {
            out.writeInt(entry.getSegmentDuration());
            out.writeInt(entry.getMediaTime());
            out.writeShort(entry.getMediaRate());
            out.writeShort(0);
        }
    }
}
