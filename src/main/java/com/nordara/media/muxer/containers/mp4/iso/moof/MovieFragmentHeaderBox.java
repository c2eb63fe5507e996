/*
 * Writes the mfhd box, whose body after the version and flags word is only the sequence number,
 * giving a 16-byte box.
 */
package com.nordara.media.muxer.containers.mp4.iso.moof;

import com.nordara.media.muxer.containers.mp4.iso.FullBox;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * mfhd: the fragment's sequence number.
 */
public class MovieFragmentHeaderBox extends FullBox {

    private final int sequenceNumber;

    public MovieFragmentHeaderBox(int sequenceNumber) {
        super("mfhd", 0, 0);
        this.sequenceNumber = sequenceNumber;
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        // Written as a signed 32-bit int; the value is whatever the caller supplies.
        out.writeInt(sequenceNumber);
    }
}
