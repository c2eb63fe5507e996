package com.nordara.storm.streaming.containers;

import com.nordara.media.muxer.framerate.FrameRateAnalyser;
import com.nordara.storm.streaming.containers.flv.FLVAudioPacket;
import com.nordara.storm.streaming.containers.flv.FLVVideoPacket;
import com.nordara.storm.streaming.containers.types.AVCPacketType;
import com.nordara.storm.streaming.containers.types.AudioPacketType;
import com.nordara.storm.streaming.containers.types.EXPacketType;
import com.nordara.storm.streaming.containers.types.VideoFrameType;

import java.util.ArrayList;
import java.util.List;

/**
 * What a viewer joining a live stream needs: the stream's metadata, its video and audio sequence
 * headers, its last key frame and every packet (video and audio) since that key frame, in
 * arrival order. Video frame timestamps also feed the stream's frame-rate analyser. Packets are
 * added on the source's thread and read by viewers on theirs.
 */
public class MediaCache {

    private StreamMetaData metaData;
    private IMediaPacket videoSeqHeader;
    private IMediaPacket audioSeqHeader;
    private IMediaPacket lastKeyFrame;
    private final List<IMediaPacket> intermediateFrames = new ArrayList<>();
    private final FrameRateAnalyser fpsAnalyser = new FrameRateAnalyser();
    private int lastFrameTimestamp = 0;

    public synchronized void add(IMediaPacket packet) {
        if (packet instanceof FLVVideoPacket) {
            FLVVideoPacket video = (FLVVideoPacket) packet;

            if (video.getAVCPacketType() == AVCPacketType.SEQUENCE_HEADER || video.getExPacketType() == EXPacketType.SEQUENCE_START) {
                videoSeqHeader = packet;
                return;
            }

            boolean isFrame = video.getAVCPacketType() == AVCPacketType.NALU || video.getExPacketType() == EXPacketType.CODEC_FRAMES
                    || video.getExPacketType() == EXPacketType.CODED_FRAMES_X;
            if (!isFrame) {
                return;
            }

            if (video.getVideoFrameType() == VideoFrameType.KEYFRAME) {
                lastKeyFrame = packet;
                intermediateFrames.clear();
            } else if (lastKeyFrame != null) {
                intermediateFrames.add(packet);
            }

            if (packet.getTimestamp() != null) {
                fpsAnalyser.addVideoTimestamp(packet.getTimestamp());
                lastFrameTimestamp = packet.getTimestamp();
            }
        } else if (packet instanceof FLVAudioPacket) {
            if (((FLVAudioPacket) packet).getAudioPacketType() == AudioPacketType.SEQUENCE_HEADER) {
                audioSeqHeader = packet;
                return;
            }

            if (lastKeyFrame != null) {
                intermediateFrames.add(packet);
            }

            if (packet.getTimestamp() != null) {
                lastFrameTimestamp = packet.getTimestamp();
            }
        }
    }

    /**
     * Keeps the metadata and hands its frame rate (the default one when the stream declares
     * none) to the analyser, so muxers read a usable rate before one is measured.
     */
    public synchronized void addMetaData(StreamMetaData metaData) {
        this.metaData = metaData;
        fpsAnalyser.setDeclaredFPS(metaData.getFrameRate());
    }

    public synchronized StreamMetaData getMetaData() {
        return metaData;
    }

    public synchronized IMediaPacket getVideoSeqHeader() {
        return videoSeqHeader;
    }

    public synchronized IMediaPacket getAudioSeqHeader() {
        return audioSeqHeader;
    }

    public synchronized IMediaPacket getLastKeyFrame() {
        return lastKeyFrame;
    }

    /**
     * A snapshot of the packets since the last key frame, safe to walk while packets arrive.
     */
    public synchronized List<IMediaPacket> getIntermediateFrames() {
        return new ArrayList<>(intermediateFrames);
    }

    public FrameRateAnalyser getFPSAnalyser() {
        return fpsAnalyser;
    }

    /**
     * Timestamp in milliseconds of the newest audio or video frame.
     */
    public synchronized int getLastFrameTimestamp() {
        return lastFrameTimestamp;
    }

    /**
     * Drops the metadata and every cached packet, for a new source. The analyser forgets its
     * measurement but keeps the declared rate until new metadata arrives, since muxers still
     * hold it.
     */
    public synchronized void clear() {
        metaData = null;
        videoSeqHeader = null;
        audioSeqHeader = null;
        lastKeyFrame = null;
        intermediateFrames.clear();
        lastFrameTimestamp = 0;
        fpsAnalyser.reset();
    }

    /**
     * Releases everything the cache holds when its stream is deleted.
     */
    public void delete() {
        clear();
    }
}
