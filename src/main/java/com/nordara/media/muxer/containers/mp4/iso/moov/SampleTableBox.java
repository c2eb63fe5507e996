/*
 * Groups one track's sample description with its time-to-sample, sample-to-chunk, sample-size and
 * chunk-offset tables into stbl, in that fixed order.
 */
package com.nordara.media.muxer.containers.mp4.iso.moov;

import com.nordara.media.muxer.containers.mp4.iso.ContainerBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.entries.ChunkOffsetBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.entries.DecodingTimeToSampleBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.entries.SampleDescriptionBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.entries.SampleSizeBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.entries.SampleToChunkBox;

/**
 * stbl: the sample description and the sample tables, which stay empty in a fragmented file.
 */
public class SampleTableBox extends ContainerBox {

    /**
     * All five boxes are written in parameter order, and a null one fails when ContainerBox copies
     * the children. The per-sample timing and sizes of a fragmented file travel in each fragment's
     * trun.
     */
    public SampleTableBox(SampleDescriptionBox description, DecodingTimeToSampleBox timeToSample, SampleToChunkBox sampleToChunk,
                          SampleSizeBox sampleSize, ChunkOffsetBox chunkOffset) {
        super("stbl", description, timeToSample, sampleToChunk, sampleSize, chunkOffset);
    }
}
