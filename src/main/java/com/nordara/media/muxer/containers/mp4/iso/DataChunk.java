package com.nordara.media.muxer.containers.mp4.iso;

import com.nordara.media.muxer.containers.mp4.iso.moof.MediaDataBox;
import com.nordara.media.muxer.containers.mp4.iso.moof.MovieFragmentBox;

import java.nio.ByteBuffer;

/**
 * One media fragment: a moof followed by the mdat its track runs point into.
 */
public class DataChunk {

    private final MovieFragmentBox moof;
    private final MediaDataBox mdat;
    private final boolean hasKeyFrame;

    public DataChunk(MovieFragmentBox moof, MediaDataBox mdat, boolean hasKeyFrame) {
        this.moof = moof;
        this.mdat = mdat;
        this.hasKeyFrame = hasKeyFrame;
    }

    /**
     * Builds the moof anew, so data offsets set after an earlier build are written, and puts it
     * and the mdat into one array-backed buffer, left at its end.
     */
    public ByteBuffer compile() {
        byte[] moofBytes = moof.build();
        byte[] mdatBytes = mdat.build();

        ByteBuffer chunk = ByteBuffer.allocate(moofBytes.length + mdatBytes.length);
        chunk.put(moofBytes);
        chunk.put(mdatBytes);
        return chunk;
    }
}
