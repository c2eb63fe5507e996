package com.nordara.media.muxer.containers.mp4.iso.moov;

import com.nordara.media.muxer.containers.mp4.iso.FullBox;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * mvhd (version 0): time scale and duration of the movie and the next free track ID, with
 * normal rate and volume and the unity matrix.
 */
public class MovieHeaderBox extends FullBox {

    static final int[] UNITY_MATRIX = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};

    private final int timeScale;
    private final int duration;
    private final int nextTrackID;

    public MovieHeaderBox(int timeScale, int duration, int nextTrackID) {
        super("mvhd", 0, 0);
        this.timeScale = timeScale;
        this.duration = duration;
        this.nextTrackID = nextTrackID;
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        out.writeInt(0); // creation time
        out.writeInt(0); // modification time
        out.writeInt(timeScale);
        out.writeInt(duration);
        out.writeInt(0x00010000); // rate 1.0
        out.writeShort(0x0100); // volume 1.0
        out.write(new byte[10]); // reserved
        for (int value : UNITY_MATRIX) {
            out.writeInt(value);
        }
        out.write(new byte[24]); // pre_defined
        out.writeInt(nextTrackID);
    }
}
