/*
 * Regroups FLV audio and video packets into chunks and forwards them to an IDataPipeline without
 * transcoding them. When variableFPS is set, each push appends to a buffer and runs calculate.
 * calculate cuts the buffer before its trailing keyframes, totals audio and video time, rewraps
 * video packets as VideoMegaPacket objects rebuilt through one shared NALParser and
 * FrameController, and sends the result on. The constructor sets variableFPS to false, so as built
 * both push methods pass each packet straight to the pipeline. Buffers, scratch lists and duration
 * totals are unsynchronized instance state shared by every call.
 */
package com.nordara.storm.encoder;

import com.nordara.media.muxer.IDataPipeline;
import com.nordara.media.muxer.codecs.video.VideoFrameType;
import com.nordara.media.muxer.containers.flv.iso.AbstractFLVPacket;
import com.nordara.media.muxer.containers.flv.iso.FLVAudio;
import com.nordara.media.muxer.containers.flv.iso.FLVVideo;
import com.nordara.media.muxer.containers.flv.metadata.RawMetaData;
import com.nordara.storm.encoder.container.VideoMegaPacket;
import com.nordara.storm.encoder.parser.NALParser;

import java.util.LinkedList;
import java.util.List;

/**
 * Handles rebuilding of the packets at hand.
 * The encoder rebuilds packages tho not converts them in any way.
 */
public class Encoder {

    private final static boolean ENABLE_DUMMY_FRAMES = false;
    private final static boolean SPLIT_ONLY_AT_KEYFRAMES = false;

    /**
     * calculate returns early, leaving the buffer as it is, unless a chunk holds at least this
     * many video packets and at least MIN_AUDIO_FRAMES_IN_CHUNK audio packets.
     */
    private final static int MIN_VIDEO_FRAMES_IN_CHUNK = 1;
    private final static int MIN_AUDIO_FRAMES_IN_CHUNK = 1;


    private final RawMetaData metadata;


    /**
     * Running totals in seconds across every forwarded chunk. Audio is added in
     * preprocessFLVPackets and video in addMissingVideoFrames after rebuilding, and their gap sets
     * the fill count for the next chunk.
     */
    private double totalAudioDuration = 0.0;
    private double totalVideoDuration = 0.0;

    private boolean variableFPS = true;

    /**
     * Packets waiting to be forwarded; calculate swaps in a new list holding only the packets it
     * did not send.
     */
    private List<AbstractFLVPacket> originalFLVPackets;
    private final List<AbstractFLVPacket> encodedFLVPackets;

    private List<VideoMegaPacket> videoMegaPackets;

    private final List<VideoMegaPacket> framesToFill;

    private final List<FLVVideo> flvVideoPackets;
    private final List<FLVAudio> flvAudioPackets;




    private final IDataPipeline pipeline;

    private FLVVideo metaDataPackage;

    private final FrameController frameController;

    private final NALParser parser;

    private final int frameNumber = 0;

    private int interation = 0;

    public Encoder(RawMetaData metadata, IDataPipeline pipeline) {
        this.metadata = metadata;
        this.variableFPS = false;

        originalFLVPackets = new LinkedList<>();
        encodedFLVPackets = new LinkedList<>();

        this.pipeline = pipeline;

        videoMegaPackets = new LinkedList<>();

        this.framesToFill = new LinkedList<>();

        flvVideoPackets = new LinkedList<>();
        flvAudioPackets = new LinkedList<>();

        parser = new NALParser();
        frameController = new FrameController();
    }

    public void push(FLVAudio audioPackage) {

        // Only calculate trims originalFLVPackets, so a packet is kept there only when calculate
        // runs; one pushed straight on is not held.
        if (variableFPS) {
            originalFLVPackets.add(audioPackage);
            calculate();
        } else {
            //immediately push to the targed
            pipeline.transportPacket(audioPackage);
        }
    }

    public void push(FLVVideo videoPackage) {

        if (variableFPS) {
                originalFLVPackets.add(videoPackage);
                calculate();

        } else {
            pipeline.transportPacket(videoPackage);
        }

    }

    public void calculate() {

        List<AbstractFLVPacket> cachedPackets = new LinkedList<>();

        int n = 0;

        int j = 0;

        // Walks back over trailing video keyframes, so j ends at the last packet that is not a
        // keyframe, or at 0. With [audio, inter video, audio, keyframe], j stops at 2, so indices
        // 0 and 1 are cached and index 2 waits with the keyframe.
        for (j = originalFLVPackets.size() - 1; j > 0 && checkIfKeyFrame(originalFLVPackets.get(j)); j--) {

        }

        if (j > 0) {

            for (n = 0; n < j; n++) {
                cachedPackets.add(originalFLVPackets.get(n));
            }
        }

        int videoFramesInChunk = 0;
        int audioFramesInChunk = 0;

        int i;

        for (i = 0; i < cachedPackets.size(); i++) {

            if (cachedPackets.get(i).getPacketType() == AbstractFLVPacket.VIDEO_PACKET_TYPE) {
                videoFramesInChunk++;
            }

            if (cachedPackets.get(i).getPacketType() == AbstractFLVPacket.AUDIO_PACKET_TYPE) {
                audioFramesInChunk++;
            }
        }
        // Returning here leaves originalFLVPackets untouched, so these packets are reconsidered
        // when calculate next runs.
        if (videoFramesInChunk < MIN_VIDEO_FRAMES_IN_CHUNK || audioFramesInChunk < MIN_AUDIO_FRAMES_IN_CHUNK) {
            return;
        }

        if (cachedPackets.size() == 0) {
            return;
        }
        // Taken before preprocessing because that step may return a list of a different length;
        // the trim below must skip exactly the packets lifted from the buffer.
        int originalListSize = cachedPackets.size();

        cachedPackets = preprocessFLVPackets(cachedPackets);



        for(i=0; i < cachedPackets.size(); i++) {

            pipeline.transportPacket(cachedPackets.get(i));

        }

        List<AbstractFLVPacket> tempPackets = new LinkedList<>();

        // Keeps packets from the first unsent index onward; with 4 buffered and 2 sent, indices 2
        // and 3 remain.
        for(j=originalListSize;j<originalFLVPackets.size(); j++){
            tempPackets.add(originalFLVPackets.get(j));
        }

        originalFLVPackets = tempPackets;
    }

    /**
     * Adds up this chunk's playback time, one frame interval per video packet and samples over
     * sample rate per audio packet. It then derives how many extra video frames would cover any
     * lead that audio would have over video.
     */
    private List<AbstractFLVPacket> preprocessFLVPackets(List<AbstractFLVPacket> cachedPackets) {

        double segmentAudioDuration = 0.0, segmentVideoDuration = 0.0;

        double videoFrameDuration = 1.0 / metadata.getFrameRate();

        int i = 0;

        for (i = 0; i < cachedPackets.size(); i++) {

            if (cachedPackets.get(i).getPacketType() == AbstractFLVPacket.VIDEO_PACKET_TYPE){

                cachedPackets.get(i).getAsFLVVideo();

                segmentVideoDuration += 1.0/metadata.getFrameRate();

            } else {
                FLVAudio audioPacket = cachedPackets.get(i).getAsFLVAudio();

                segmentAudioDuration += (double) audioPacket.getSamples() / metadata.getAudioSampleRate();

            }

        }

        double preAudioDuration = segmentAudioDuration + totalAudioDuration;

        double preVideoDuration = segmentVideoDuration + totalVideoDuration;

        // Only the audio total moves here; the video total is advanced after the video packets are
        // rebuilt.
        totalAudioDuration += segmentAudioDuration ;

        double predictedAVDiff = preAudioDuration - preVideoDuration;

        int videoFramesToFill = 0;

        // At 30 fps a predicted lead of 0.05 seconds gives 1.5 frame slots, rounded up to 2; a
        // lead under one frame interval gives 0.
        double spaceForVideoFrames = predictedAVDiff / videoFrameDuration;

        if(spaceForVideoFrames >= 1 ){

            videoFramesToFill = (int) Math.ceil(spaceForVideoFrames);
        }

        return addMissingVideoFrames(cachedPackets, videoFramesToFill);
    }

    /**
     * Splits the chunk by type, wraps each video packet with the shared NALParser and rebuilds
     * them through injectFrames. It returns every audio packet followed by every video packet, so
     * the pipeline no longer receives the original interleaving.
     */
    private List<AbstractFLVPacket> addMissingVideoFrames(List<AbstractFLVPacket> cachedPackets, int frameCountToFill) {


        this.videoMegaPackets.clear();
        this.framesToFill.clear();

        flvVideoPackets.clear();
        flvAudioPackets.clear();

        int k = 0;

        int i;
        for(i = 0;i < cachedPackets.size();i++){

            if (cachedPackets.get(i).getPacketType() == AbstractFLVPacket.VIDEO_PACKET_TYPE){
                flvVideoPackets.add((FLVVideo)cachedPackets.get(i));
            }
            if (cachedPackets.get(i).getPacketType() == AbstractFLVPacket.AUDIO_PACKET_TYPE) {
                flvAudioPackets.add((FLVAudio) cachedPackets.get(i));
            }
        }

        //Create a list of Video packets with an extra field wrapper...
        for(i=0;i<flvVideoPackets.size();i++){
            VideoMegaPacket videoMegaPacket = new VideoMegaPacket(flvVideoPackets.get(i), parser);
            videoMegaPackets.add(videoMegaPacket);
        }


        videoMegaPackets = injectFrames(videoMegaPackets, framesToFill);

        // Adds one frame interval per packet left after injection; 15 packets at 30 fps add 0.5
        // seconds.
        totalVideoDuration += videoMegaPackets.size() * (1.0 / metadata.getFrameRate());

        List<AbstractFLVPacket> finalPacketList = new LinkedList<>();

        for( i = 0; i < flvAudioPackets.size(); i++){
            finalPacketList.add(flvAudioPackets.get(i));
        }

        for(i = 0; i < videoMegaPackets.size(); i++){
            finalPacketList.add(videoMegaPackets.get(i).getFLVVideo());
        }

        return finalPacketList;


    }

    /**
     * Returns the very list it is given, after each packet's header is rebuilt with this encoder's
     * single FrameController and its NALs are recompiled in place. Any state the controller holds
     * therefore carries from chunk to chunk.
     */
    private List<VideoMegaPacket> injectFrames(List<VideoMegaPacket> originalList, List<VideoMegaPacket> newItems){

        interation ++;
        int k = 0;

        List<VideoMegaPacket> newList = new LinkedList<>();

        int remainingNewItems = newItems.size();

        int newItemListPointer= 0;
        int currentJump = 0;

        if(newItems.size() > 0 ){

        }

        newList = originalList;

        for(int i=0; i < newList.size(); i++) {

            newList.get(i).rebuildHeader(frameController);
            newList.get(i).compileNALs();

        }

        return  newList;

    }


    /**
     * Only video packets can count as keyframes; audio always gives false, so the backward scan in
     * calculate stops at audio.
     */
    private boolean checkIfKeyFrame(AbstractFLVPacket flvPacket) {

        if (flvPacket.getPacketType() == AbstractFLVPacket.VIDEO_PACKET_TYPE) {
            FLVVideo video = flvPacket.getAsFLVVideo();
            return video.getFrameType() == VideoFrameType.KEYFRAME;
        }

        return false;
    }
}
