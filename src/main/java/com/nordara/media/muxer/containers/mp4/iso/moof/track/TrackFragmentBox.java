package com.nordara.media.muxer.containers.mp4.iso.moof.track;

import com.nordara.media.muxer.containers.mp4.iso.ContainerBox;

/**
 * traf: header, base decode time and sample run of one track in a fragment.
 */
public class TrackFragmentBox extends ContainerBox {

    private final TrackRunBox trackRun;

    public TrackFragmentBox(TrackFragmentHeaderBox header, TrackFragmentDecodeTimeBox decodeTime, TrackRunBox trackRun) {
        super("traf", header, decodeTime, trackRun);
        this.trackRun = trackRun;
    }

    public TrackRunBox getTFRunBox() {
        return trackRun;
    }
}
