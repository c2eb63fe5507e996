package com.nordara.media.muxer.containers.mp4.iso.moov;

import com.nordara.media.muxer.containers.mp4.iso.FullBox;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * mdhd (version 0): the track's time scale and duration and its ISO 639-2 language, packed as
 * three 5-bit letters ("und" gives 0x55C4).
 */
public class MediaHeaderBox extends FullBox {

    private final int timeScale;
    private final int duration;
    private final String language;

    public MediaHeaderBox(int timeScale, int duration, String language) {
        super("mdhd", 0, 0);
        this.timeScale = timeScale;
        this.duration = duration;
        this.language = language;
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        out.writeInt(0); // creation time
        out.writeInt(0); // modification time
        out.writeInt(timeScale);
        out.writeInt(duration);
        int packed = 0;
        for (int i = 0; i < 3; i++) {
            packed = (packed << 5) | ((language.charAt(i) - 0x60) & 0x1F);
        }
        out.writeShort(packed);
        out.writeShort(0); // pre_defined
    }
}
