/*
 * Forwards FLV packets to an IDataPipeline only once the FrameRateController reports a nonzero
 * frame rate and a video keyframe has arrived. Each packet is fed to the controller first, so each
 * check reads a rate that includes it. While the rate is zero, the first video packet and the
 * first audio packet are held. They are sent, video before audio, just ahead of the first packet
 * forwarded later; other packets arriving before that point are dropped. numOfMoldedPackets counts
 * every packet handed to the pipeline.
 */
package com.nordara.storm.encoder;

import com.nordara.media.muxer.IDataPipeline;
import com.nordara.media.muxer.codecs.video.VideoFrameType;
import com.nordara.media.muxer.containers.flv.iso.FLVAudio;
import com.nordara.media.muxer.containers.flv.iso.FLVVideo;
import com.nordara.media.muxer.containers.flv.metadata.RawMetaData;
import com.nordara.media.muxer.framerate.FrameRateController;

public class EncoderV2 {

    private final RawMetaData metadata;

    private final IDataPipeline pipeline;

    private final FrameRateController frController;

    private FLVVideo firstVideoPackage = null;

    private FLVAudio firstAudioPackage = null;

    private boolean isReady = false;

    private boolean hadKeyFrame = false;

    public long numOfMoldedPackets = 0;

    /**
     * Changed only through its setter; nothing in this class advances it.
     */
    public long savedNumOfMoldedPackets = 0;
    public EncoderV2(RawMetaData metadata,IDataPipeline pipeline){

        this.metadata = metadata;
        frController = new FrameRateController(metadata);
        this.pipeline = pipeline;

    }

    public void push(FLVAudio audioPackage){

        frController.addFrame(audioPackage);

        if((frController.getCurrentFPS() == 0) && (firstAudioPackage == null)){
            firstAudioPackage = audioPackage;
        }

        // Audio passes only after isReady, which the first forwarded video keyframe sets; audio
        // arriving while the rate is nonzero but before that is neither sent nor held.
        if(!(frController.getCurrentFPS() == 0) && isReady){
            if(!(firstVideoPackage == null)){
                pipeline.transportPacket(firstVideoPackage);
                numOfMoldedPackets++;
                firstVideoPackage = null;
            }
            if(!(firstAudioPackage == null)){
                pipeline.transportPacket(firstAudioPackage);
                numOfMoldedPackets++;
                firstAudioPackage = null;
            }
            pipeline.transportPacket(audioPackage);
            numOfMoldedPackets++;
        }
    }

    public void push(FLVVideo videoPackage){

        frController.addFrame(videoPackage);

        if(frController.getCurrentFPS() == 0) {

            // Only the first zero-rate video packet is kept; later ones arriving while the rate is
            // still zero are dropped.
            if(firstVideoPackage == null) {
                firstVideoPackage = videoPackage;
            }

        }

        else {

            // Once one keyframe has gone out, hadKeyFrame lets every later video packet through,
            // keyframe or not.
            if (videoPackage.getFrameType() == VideoFrameType.KEYFRAME || hadKeyFrame == true){
                if(!(firstVideoPackage == null)){
                    pipeline.transportPacket(firstVideoPackage);
                    firstVideoPackage = null;
                    numOfMoldedPackets++;
                }
                if(!(firstAudioPackage == null)){
                    pipeline.transportPacket(firstAudioPackage);
                    numOfMoldedPackets++;
                    firstAudioPackage = null;
                }
                pipeline.transportPacket(videoPackage);
                isReady = true;
                hadKeyFrame = true;
                numOfMoldedPackets++;

            }
        }
    }

    public FrameRateController getFrameRateController(){
        return frController;
    }

    public long getNumOfMoldedPackets(){
        return numOfMoldedPackets;
    }

    public void setNumOfMoldedpacket(long moldedPackets){
        this.numOfMoldedPackets = moldedPackets;
    }

    public long getNumOfSavedMoldedPackets(){
        return savedNumOfMoldedPackets;
    }

    public void setNumOfSavedMoldedPackets(long moldedPackets){
        this.savedNumOfMoldedPackets = moldedPackets;
    }
}
