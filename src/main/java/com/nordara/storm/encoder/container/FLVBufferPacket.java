/*
 * Queues FLV audio and video packets in arrival order and tracks how many seconds of each are
 * held, so that pull releases packets only while both streams hold more than a minimum duration.
 * Video time grows by one frame length per packet, taken from the metadata frame rate, and audio
 * time grows from each packet's sample count. pullNow subtracts the same amounts when it removes a
 * packet.
 */
package com.nordara.storm.encoder.container;

import com.nordara.media.muxer.containers.flv.iso.AbstractFLVPacket;
import com.nordara.media.muxer.containers.flv.iso.FLVAudio;
import com.nordara.media.muxer.containers.flv.iso.FLVVideo;
import com.nordara.media.muxer.containers.flv.metadata.RawMetaData;

import java.util.LinkedList;
import java.util.Queue;

public class FLVBufferPacket {

    private final Queue<AbstractFLVPacket> list = new LinkedList<>();
    private final RawMetaData rawMetaData;

    private double videoTotalTime = 0.00;
    private double audioTotalTime = 0.00;

    private double singleVideoFrameTime = 0.00;
    private final double singleAudioFrameTime = 0.00;
    private double minBufferTime = 0.00;
    private boolean bufferReached = false;

    public FLVBufferPacket(RawMetaData rawMetaData, int milisecond) {

        this.rawMetaData = rawMetaData;
        // Milliseconds become seconds, so 500 gives 0.5.
        this.minBufferTime = (double) milisecond / 1000;

        // Every video packet counts as one frame of this length, for example 0.04 s at 25 fps.
        singleVideoFrameTime = 1.00 / this.rawMetaData.getFrameRate();
    }

    public void add(FLVVideo flvVideo) {
        list.add(flvVideo);
        videoTotalTime += singleVideoFrameTime;
        checkBufferStatus();
    }

    public void add(FLVAudio flvAudio) {
        list.add(flvAudio);
        // For example, 1024 samples at 44100 Hz add about 0.0232 s.
        audioTotalTime += (double) flvAudio.getSamples() / rawMetaData.getAudioSampleRate();
        checkBufferStatus();
    }

    private void checkBufferStatus() {
        if (!bufferReached) {
            // Either stream reaching the minimum sets this latch, which stays set until pull finds
            // the queue empty.
            if (videoTotalTime >= minBufferTime || audioTotalTime >= minBufferTime) {
                bufferReached = true;
            }
        }
    }

    public AbstractFLVPacket pullNow() {

        AbstractFLVPacket latestItem =  list.poll();
        if (latestItem == null) {
            return null;
        }
        // Type 1 is counted as video; any other packet is cast to FLVAudio, so only the two kinds
        // that add accepts may be queued.
        if (latestItem.getPacketType() == 1) {
            videoTotalTime -= singleVideoFrameTime;
        } else {
            audioTotalTime -= (double) ((FLVAudio) latestItem).getSamples() / rawMetaData.getAudioSampleRate();
        }

        return latestItem;
    }

    public AbstractFLVPacket pull() {
        if (bufferReached) {
            // Both streams must hold strictly more than the minimum: with a 0.5 s minimum, 0.6 s
            // of video and 0.3 s of audio still yields null.
            double smallestOfTwo = videoTotalTime > audioTotalTime ? audioTotalTime : videoTotalTime;
            if (smallestOfTwo > minBufferTime) {
                AbstractFLVPacket flvPacket =  pullNow();
                if (flvPacket != null) {
                    return flvPacket;
                } else {
                    bufferReached = false;
                    return null;
                }
            }
        }
        return null;
    }

}
