package com.nordara.media.muxer.containers.mp4.iso.moov;

import com.nordara.media.muxer.containers.mp4.iso.FullBox;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * mehd (version 0): the duration of the whole fragmented movie, in the movie time scale; 0 when
 * it is not known, as for a live stream.
 */
public class MediaExtendsHeaderBox extends FullBox {

    private final int fragmentDuration;

    public MediaExtendsHeaderBox(int fragmentDuration) {
        super("mehd", 0, 0);
        this.fragmentDuration = fragmentDuration;
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        out.writeInt(fragmentDuration);
    }
}
