package com.nordara.media.muxer.containers.mp4.iso.moov;

import com.nordara.media.muxer.containers.mp4.iso.FullBox;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * smhd: the stereo balance of a sound track (8.8 fixed point, 0 is centre).
 */
public class SoundMediaHeaderBox extends FullBox {

    private final int balance;

    public SoundMediaHeaderBox(int balance) {
        super("smhd", 0, 0);
        this.balance = balance;
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        out.writeShort(balance);
        out.writeShort(0); // reserved
    }
}
