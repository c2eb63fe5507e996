/*
 * Records an RTMP stream into MP4 chunk files. The constructor connects at once, and the stream's
 * callbacks then arrive on the connection's thread. onStreamMetadata builds an EncoderV2 and an
 * MP4Muxer, with this object as the pipeline for both. Audio and video callbacks parse each tag
 * into an FLV packet, number the valid ones and push them to the encoder. The encoder hands
 * packets back through transportPacket to the muxer, whose output buffers reach onChunkCreation
 * through the pipeline's default onPacketCreation. Metadata must arrive before the first valid
 * media packet, because encoder and muxer are only assigned there.
 */
package com.nordara;

import com.github.faucamp.simplertmp.io.RtmpConnection;
import com.github.faucamp.simplertmp.packets.Audio;
import com.github.faucamp.simplertmp.packets.Video;
import com.nordara.media.muxer.IDataPipeline;
import com.nordara.media.muxer.MP4Muxer;
import com.nordara.media.muxer.containers.flv.iso.AbstractFLVPacket;
import com.nordara.media.muxer.containers.flv.iso.FLVAudio;
import com.nordara.media.muxer.containers.flv.iso.FLVVideo;
import com.nordara.media.muxer.containers.flv.metadata.RawMetaData;
import com.nordara.media.muxer.containers.mp4.metadata.MP4Metadata;
import com.nordara.storm.encoder.EncoderV2;
import com.nordara.storm.encoder.parser.NALParser;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RTMPDumper extends RtmpConnection implements IDataPipeline {

    private final String fileName;
    private final NALParser parser;
    /**
     * Separate sequence numbers for video and audio, starting at 0; only valid packets take a
     * number.
     */
    private int videoPacketCount = 0;
    private int audioPacketCount = 0;
    private int chunkCount = 0;

    private MP4Muxer muxer;
    private EncoderV2 encoder;

    public RawMetaData metaData;

    public RTMPDumper(final String serverURL, final String streamName) {
        super(new CheckerRtmpImpl());
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HHmmss");
        parser = new NALParser();
        // The pattern gives day-month-year, a space, then hours, minutes and seconds with no
        // separators, so each run gets its own name.
        fileName = "storm_recording_" + formatter.format(date);
        // Last, as the callbacks run on the connection's thread from here on and read the fields.
        connect2(serverURL, streamName);
    }

    @Override
    public void onVideoData(final Video data, final int absoluteTimestamp) {
        // Two separate wraps give the packet and the hook independent positions over the same
        // bytes, so parsing does not move the hook's buffer.
        FLVVideo videoPackage = new FLVVideo(ByteBuffer.wrap(data.getData()), absoluteTimestamp);
        onVideoCreation(ByteBuffer.wrap(data.getData()));
        // Invalid tags are dropped after the hook has seen them, and they use no ID.
        if (videoPackage.isValid()) {
            videoPackage.setID(videoPacketCount);
            videoPacketCount++;
            // Needs onStreamMetadata to have run, since that is where encoder is assigned.
            encoder.push(videoPackage);
        }
    }

    @Override
    public void onAudioData(final Audio data, final int absoluteTimestamp) {
        FLVAudio audioPackage = new FLVAudio(ByteBuffer.wrap(data.getData()), absoluteTimestamp);
        onAudioCreation(ByteBuffer.wrap(data.getData()));
        if (audioPackage.isValid()) {
            audioPackage.setID(audioPacketCount);
            audioPacketCount++;
            encoder.push(audioPackage);
        }
    }

    @Override
    public void onStreamMetadata(final RawMetaData rawMetaData) {
        System.out.println("meta");
        this.metaData = rawMetaData;
        // A repeated metadata callback replaces both the encoder and the muxer; the muxer shares
        // the encoder's frame rate controller.
        this.encoder = new EncoderV2(metaData, this);
        this.muxer = new MP4Muxer(new MP4Metadata(metaData), this, encoder.getFrameRateController(), true, true);
    }

    @Override
    public void onSourceStatus(final String status) {
        System.out.println("Stream status update: " + status);
    }

    @Override
    public void onChunkCreation(ByteBuffer buffer) {
        FileOutputStream output = null;
        FileOutputStream output2 = null;
        System.out.println("chunk");
        try {
            // Opened in append mode for each chunk, so successive chunks extend one file, and
            // closed in the finally block.
            output = new FileOutputStream("/Users/user/Desktop/" + fileName + ".mp4", true);
            // Writes the whole backing array, ignoring the buffer's position and limit, and needs
            // an array-backed buffer.
            output.write(buffer.array());
            // Counts only chunks whose write succeeded.
            chunkCount++;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Empty hook, called with every raw video tag body before its validity check.
     */
    public void onVideoCreation(ByteBuffer buffer) {
    }

    /**
     * Empty hook, called with every raw audio tag body before its validity check.
     */
    public void onAudioCreation(ByteBuffer buffer) {
    }

    @Override
    public void transportPacket(AbstractFLVPacket flvPacket) {
        // Needs the muxer from onStreamMetadata.
        muxer.pushPacket(flvPacket);
    }

    public void onError() {
        System.out.println("On Error");
    }

    public void delete() {
        try {
            // Any exception from closing the connection is discarded.
            this.close();
        } catch (Exception e) {

        }
    }

    public RawMetaData getMetaData() {
        // Null until the first metadata callback.
        return this.metaData;
    }
}
