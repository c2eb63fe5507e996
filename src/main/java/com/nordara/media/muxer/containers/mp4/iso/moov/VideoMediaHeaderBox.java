package com.nordara.media.muxer.containers.mp4.iso.moov;

import com.nordara.media.muxer.containers.mp4.iso.FullBox;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * vmhd: the header of a video track, with copy graphics mode. The standard requires flags 1.
 */
public class VideoMediaHeaderBox extends FullBox {

    public VideoMediaHeaderBox(int flags) {
        super("vmhd", 0, flags);
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        out.writeShort(0); // graphics mode
        out.write(new byte[6]); // opcolor
    }
}
