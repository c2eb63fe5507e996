package com.nordara.media.muxer.containers.mp4.iso.moov;

import com.nordara.media.muxer.containers.mp4.iso.FullBox;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * tkhd (version 0): track ID, duration and presentation size (16.16 fixed point). A track
 * without a size is a sound track and gets full volume; a video track gets none.
 */
public class TrackHeaderBox extends FullBox {

    private final int trackID;
    private final int duration;
    private final int width;
    private final int height;

    public TrackHeaderBox(int flags, int trackID, int duration, int width, int height) {
        super("tkhd", 0, flags);
        this.trackID = trackID;
        this.duration = duration;
        this.width = width;
        this.height = height;
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        out.writeInt(0); // creation time
        out.writeInt(0); // modification time
        out.writeInt(trackID);
        out.writeInt(0); // reserved
        out.writeInt(duration);
        out.write(new byte[8]); // reserved
        out.writeShort(0); // layer
        out.writeShort(0); // alternate group
        out.writeShort((width == 0 && height == 0) ? 0x0100 : 0); // volume
        out.writeShort(0); // reserved
        for (int value : MovieHeaderBox.UNITY_MATRIX) {
            out.writeInt(value);
        }
        out.writeInt(width << 16);
        out.writeInt(height << 16);
    }
}
