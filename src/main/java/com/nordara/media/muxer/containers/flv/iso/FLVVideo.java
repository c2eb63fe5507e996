/*
 * Holds one FLV video tag body and decodes its header. The ByteBuffer constructor copies the
 * buffer's backing array into data and runs parsePacket, which reads frame type and codec from the
 * flag byte, then the AVC packet type and composition time, and cuts off the payload. The two
 * field-based constructors skip parsing, so processed stays false for them. processed and onTime
 * together decide isValid, and processed also gates getCodecType and toString.
 */
package com.nordara.media.muxer.containers.flv.iso;

import com.nordara.storm.streaming.containers.types.AVCPacketType;
import com.nordara.media.muxer.codecs.video.VideoCodecType;
import com.nordara.media.muxer.codecs.video.VideoFrameType;
import com.nordara.media.muxer.containers.IVideoPacket;
import com.nordara.utilities.bytes.ByteUtilities;

import java.nio.ByteBuffer;

public final class FLVVideo extends AbstractFLVPacket implements IVideoPacket {

    /**
     * Ini hasil2 parsing setelah data FLV diambil.
     */
    private VideoFrameType frameType;
    private VideoCodecType videoCodec;
    private AVCPacketType avcPacketType;
    private int compositionTime;

    /**
     * Public and returned by reference from getPayload, so callers that change the array change
     * this packet.
     */
    public byte[] payload;
    
    private int absoluteTimeStamp;

    /**
     * Set only when parsePacket reaches the AVC header; stays false for bodies of four bytes or
     * fewer.
     */
    private Boolean processed = false;
    /**
     * Cleared when a parsed composition time is negative.
     */
    private Boolean onTime = true;

    public FLVVideo(byte[] payload, VideoFrameType frameType, VideoCodecType codecType, AVCPacketType avcPacketType, int compositionTime, int absoluteTimeStamp) {
        super(VIDEO_PACKET_TYPE);
        this.payload = payload;

        this.frameType = frameType;
        videoCodec = codecType;
        this.avcPacketType = avcPacketType;
        this.compositionTime = compositionTime;
        this.absoluteTimeStamp = absoluteTimeStamp;
        id = 1;
    }

    public FLVVideo(VideoFrameType frameType, VideoCodecType codecType, AVCPacketType avcPacketType, int compositionTime, int absoluteTimeStamp) {
        super(VIDEO_PACKET_TYPE);
        this.payload = payload;

        this.frameType = frameType;
        videoCodec = codecType;
        this.avcPacketType = avcPacketType;
        this.compositionTime = compositionTime;
        this.absoluteTimeStamp = absoluteTimeStamp;
        id = 1;
    }

    /**
     * Reads the backing array from index 0 through its full length, so the buffer's position and
     * limit are ignored; the timestamp comes from the caller, not from the bytes.
     */
    public FLVVideo(ByteBuffer byteBuffer, int absoluteTimeStamp) {
        super(VIDEO_PACKET_TYPE);

        byte[] packetBytes = ByteUtilities.copyBytes(byteBuffer.array(), 0, byteBuffer.array().length);
        data = ByteBuffer.wrap(packetBytes);
        
        this.absoluteTimeStamp = absoluteTimeStamp;

        parsePacket();
    }

    @Override
    protected final void parsePacket() {
        // An empty body leaves every decoded field unset. The flag byte packs frame type in the
        // high nibble and codec in the low nibble, e.g. 0x17 gives KEYFRAME and H264, 0x27
        // INTERFRAME and H264.
        if (data.remaining() > 0) {
            int firstByte = data.get();

            frameType = sniffVideoFrameType(firstByte);
            videoCodec = getVideoCodec(firstByte);

            // Four more bytes are needed for packet type plus the 3-byte composition time; with
            // fewer, only frame type and codec are set.
            if (data.remaining() > 3) {
                int avcPacketByte = data.get();

                avcPacketType = sniffAVCPacketType(avcPacketByte);
                // Signed 24-bit value: getShort sign-extends the top two bytes and the third is
                // OR-ed in unsigned, so FF FF FE gives -1 << 8 | 0xFE = -2. Non-NALU packets get
                // 0.
                compositionTime = (avcPacketType == AVCPacketType.NALU) ? (data.getShort() << 8) | (data.get() & 0xFF) : 0;

                // The payload starts at index 5 of the backing array, past the flag, type and
                // composition bytes, even when the composition bytes were not read.
                payload = ByteUtilities.copyBytes(data.array(), 5, data.array().length);
                processed = true;
                
                onTime = (compositionTime >= 0);
            }
        }
    }
    
    /**
     * Masks the sign-extended byte back to 0-255 before taking the high nibble; 0 and 6-15 map to
     * UNKNOWN.
     */
    private final VideoFrameType sniffVideoFrameType(int tagByte) {
        int firstByte = tagByte & 0xFF;
        VideoFrameType type;
        int frameByteType = (firstByte & 0xF0) >> 4;
        switch (frameByteType) {
            case 1:
                type = VideoFrameType.KEYFRAME;
                break;
            case 2:
                type = VideoFrameType.INTERFRAME;
                break;
            case 3:
                type = VideoFrameType.DISPOSABLE_INTERFRAME;
                break;
            case 4:
                type = VideoFrameType.GENERATED_KEYFRAME;
                break;
            case 5:
                type = VideoFrameType.VIDEO_INFO;
                break;
            default:
                type = VideoFrameType.UNKNOWN;
                break;
        }
        return type;
    }
    
    private final VideoCodecType getVideoCodec(int tagByte) {
        int firstByte = tagByte & 0xFF;
        VideoCodecType codec;
        int codecByteType = (firstByte & 0xF);
        switch (codecByteType) {
            case 1:
                codec = VideoCodecType.JPEG;
                break;
            case 2:
                codec = VideoCodecType.H263;
                break;
            case 3:
                codec = VideoCodecType.SCREEN_VIDEO;
                break;
            case 4:
                codec = VideoCodecType.ON2P6;
                break;
            case 5:
                codec = VideoCodecType.ON2VP6A;
                break;
            case 6:
                codec = VideoCodecType.SCREEN_VIDEO2;
                break;
            case 7:
                codec = VideoCodecType.H264;
                break;
            default:
                codec = VideoCodecType.UNKNOWN;
                break;
        }

        return codec;
    }

    /**
     * The byte arrives unmasked, so values above 127 are negative and fall to UNKNOWN like
     * anything other than 0, 1 or 2.
     */
    private final AVCPacketType sniffAVCPacketType(int packetByte) {
        AVCPacketType packetType;        
        
        switch (packetByte) {
            case 0:
                packetType = AVCPacketType.SEQUENCE_HEADER;
                break;
            case 1:
                packetType = AVCPacketType.NALU;
                break;
            case 2:
                packetType = AVCPacketType.END_OF_SEQUENCE;
                break;
            default:
                packetType = AVCPacketType.UNKNOWN;
                break;
        }
        return packetType;
    }

    /**
     * False for packets that never went through parsePacket, and for parsed packets with a
     * negative composition time.
     */
    public final boolean isValid() {
        return processed && onTime;
    }
    
    @Override
    public final byte[] getPayload() {
        return payload;
    }
    
    @Override
    public final byte[] copyPayload() {        
        byte[] newByteArray = new byte[payload.length];        
        for (int i = 0; i < payload.length; i++)
            newByteArray[i] = payload[i];
       
        return newByteArray;
    }
    
    @Override
    public final void setPayload(byte[] byteArray) {
        this.payload = byteArray;
    }

    public final VideoCodecType getCodecType() {
        // Reports UNKNOWN until parsing has reached the AVC header, even when a constructor
        // supplied a codec.
        return (processed) ? videoCodec : VideoCodecType.UNKNOWN;
    }

    public final AVCPacketType getAVCPacketType() {
        return avcPacketType;
    }

    @Override
    public final int getAbsoluteTimeStamp() {
        return absoluteTimeStamp;
    }

    public final void setAbsoluteTimeStamp(int timeStamp) {
        this.absoluteTimeStamp = timeStamp;
    }
    

    @Override
    public final int getCompositionTime() {
        return compositionTime;
    }
    
    public final void setCompositionTime(int compositionTime) {
        this.compositionTime = compositionTime;
    }
    
    public final VideoFrameType getFrameType() {
        return frameType;
    }
    
    public final void checkData() {
        byte[] test = data.array();  
        Boolean found = false;
        for (int i = 0; i < test.length - 3; i++) {
            if (test[i] == '\'' && test[i + 1] == 39 && test[i + 2] == 39) {
                found = true;
                break;
            }
        }
    }
    
    @Override
    public int getDataSize() {
        return this.data == null ? 0 : this.data.array().length;
    }

    @Override
    public String toString() {
        // The processed check keeps payload.length from being read on an unparsed packet.
        return processed ? "FLVVideo:: " + frameType + " | " + videoCodec + " | " + avcPacketType + " | " + absoluteTimeStamp + " | " + compositionTime + " | " + payload.length : "FLVVideo:: unprocessed";
    }

}
