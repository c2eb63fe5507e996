package com.nordara.media.muxer.framerate;

import com.nordara.media.muxer.containers.flv.iso.AbstractFLVPacket;
import com.nordara.media.muxer.containers.flv.iso.FLVVideo;
import com.nordara.media.muxer.containers.flv.metadata.RawMetaData;
import com.nordara.storm.streaming.containers.types.AVCPacketType;

/**
 * Frame-rate analyser fed with the old pipeline's FLV packets. A frame rate the metadata fixes
 * is reported from the start; a variable one reads 0 until it is measured.
 */
public class FrameRateController extends FrameRateAnalyser {

    public FrameRateController(RawMetaData metaData) {
        if (!metaData.isVariableFrameRate()) {
            setDeclaredFPS(metaData.getFrameRate());
        }
    }

    /**
     * Only coded video frames count, not sequence headers, end markers or audio packets.
     */
    public void addFrame(AbstractFLVPacket packet) {
        if (packet.getPacketType() == AbstractFLVPacket.VIDEO_PACKET_TYPE) {
            FLVVideo video = packet.getAsFLVVideo();
            if (video.getAVCPacketType() == AVCPacketType.NALU) {
                addVideoTimestamp(video.getAbsoluteTimeStamp());
            }
        }
    }
}
