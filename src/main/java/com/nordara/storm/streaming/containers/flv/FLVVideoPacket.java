/*
 * Decodes the FLV video tag header in two layouts and keeps the bytes after it as frame data. In
 * the legacy layout the first byte carries frame type in its high nibble and codec in its low
 * nibble. In the extended layout a four-byte codec id follows and the low nibble is the extended
 * packet type. The payload constructors rewind the buffer and call read, which walks the header
 * with relative gets and sets the valid and processed flags only at the end of the AVC, HEVC or
 * AV1 branches. The serialize and deserialize helpers map enums to integers of their own, separate
 * from the values read parses.
 */
package com.nordara.storm.streaming.containers.flv;

import com.nordara.sockets.protocols.rtmp.framing.RTMPVideoFrame;
import com.nordara.storm.streaming.containers.IMediaPacket;
import com.nordara.storm.streaming.containers.IVideoPacket;
import com.nordara.storm.streaming.containers.types.AVCPacketType;
import com.nordara.storm.streaming.containers.types.EXPacketType;
import com.nordara.storm.streaming.containers.types.PacketType;
import com.nordara.storm.streaming.containers.types.VideoCodecType;
import com.nordara.storm.streaming.containers.types.VideoFrameType;
import com.nordara.utilities.bytes.ByteBufferUtilities;
import com.nordara.utilities.bytes.ByteUtilities;

import java.nio.ByteBuffer;

public final class FLVVideoPacket extends AbstractFLVPacket implements IVideoPacket, IMediaPacket {

    private VideoFrameType videoFrameType;
    private VideoCodecType videoCodecType;
    private AVCPacketType avcPacketType;
    private EXPacketType exPacketType;
    /**
     * Bytes after the header, copied out of the payload array; null until a codec branch in read
     * copies them.
     */
    private ByteBuffer videoFrameData;
    /**
     * True only when read took the extended-header path, or when copied from such a packet.
     */
    private boolean isExtended;


    public FLVVideoPacket(RTMPVideoFrame videoFrame) {
        this.packetType = PacketType.VIDEO_PACKET;
        this.payload = videoFrame.getPayloadData();
        // Position 0 is needed because read starts with a relative get of the header byte.
        this.payload.position(0);
        this.timestamp = videoFrame.getTimestamp();
        this.timestampDelta = videoFrame.getTimestampDelta();
        FLVVideoPacket.read(this);
    }

    public FLVVideoPacket(ByteBuffer payload, int timestamp, int timestampDelta) {
        this.packetType = PacketType.VIDEO_PACKET;
        this.payload = payload;
        this.payload.position(0);
        this.timestamp = timestamp;
        this.timestampDelta = timestampDelta;
        FLVVideoPacket.read(this);
    }

    public FLVVideoPacket() {
        this.packetType = PacketType.VIDEO_PACKET;
    }

    public IMediaPacket copy() {
        FLVVideoPacket copyPacket = new FLVVideoPacket();
        // Copies the whole payload from position 0 to its limit into a new buffer of equal
        // capacity; flip makes the copy readable from 0, and the source ends at position 0, not
        // where read left it.
        ByteBuffer clone = ByteBuffer.allocate(this.payload.capacity());
        this.payload.rewind();//copy from the beginning
        clone.put(this.payload);
        this.payload.rewind();
        clone.flip();
        copyPacket.setPayLoad(clone);
        copyPacket.setVideoFrameData(ByteBufferUtilities.copy(this.videoFrameData));
        copyPacket.setExPacketType(this.exPacketType);
        copyPacket.setVideoFrameType(this.videoFrameType);
        copyPacket.setVideoCodecType(this.videoCodecType);
        copyPacket.setAVCPacketType(this.avcPacketType);
        copyPacket.setTimestamp(this.timestamp);
        copyPacket.setTimestampDelta(this.timestampDelta);
        copyPacket.setCompositionTime(this.compositionTime);
        copyPacket.setID(this.id);
        copyPacket.setOriginalID(this.originalID);
        // Flags are copied rather than re-derived, so the copy does not run read again.
        copyPacket.isValid = this.isValid;
        copyPacket.isProcessed = this.isProcessed;
        copyPacket.isExtended = this.isExtended;
        return copyPacket;
    }

    public byte[] serialize() {
        return new byte[0];
    }

    public void setVideoFrameType(VideoFrameType videoFrameType) {
        this.videoFrameType = videoFrameType;
    }

    public void setVideoCodecType(VideoCodecType videoCodecType) {
        this.videoCodecType = videoCodecType;
    }

    public void setAVCPacketType(AVCPacketType avcPacketType) { this.avcPacketType = avcPacketType; }

    public void setVideoFrameData(ByteBuffer videoFrameData) { this.videoFrameData = videoFrameData; }

    public VideoFrameType getVideoFrameType() {
        return this.videoFrameType;
    }

    public VideoCodecType getVideoCodecType() {
        return this.videoCodecType;
    }

    public ByteBuffer getVideoFrameData() {
        return this.videoFrameData;
    }

    public AVCPacketType getAVCPacketType() {
        return this.avcPacketType;
    }

    public EXPacketType getExPacketType() {
        return exPacketType;
    }

    public void setExPacketType(EXPacketType packetType) {
        this.exPacketType = packetType;
    }

    public static void read(FLVVideoPacket packet) {
        ByteBuffer payload = packet.getPayload();

        // Tests capacity rather than remaining; the constructors have set the position to 0, so
        // any non-empty buffer gets its first byte read.
        if (payload.capacity() > 0) {

            // Signed get: bytes 0x80 to 0xFF arrive as negative ints, which decides the test
            // below.
            int firstByte = payload.get();
            // The mask has its low eight bits clear, so a byte from 0x00 to 0x7F gives 0 and takes
            // the legacy path, while a negative, sign-extended byte has high bits set, gives a
            // nonzero result and takes the extended path.
            int extTestValue = firstByte & 0xB1000;

            if (extTestValue != 0) {
                // Four bytes are needed for the codec id; with fewer, read returns before any
                // field is set.
                if (payload.remaining() < 4) {
                    return;
                }
                int exCodecID = ByteBufferUtilities.readUnsignedInt32(payload);
                // An unmatched id leaves videoCodecType null on a new packet, so read returns at
                // the null check after setting the extended packet and frame types.
                switch (exCodecID) {
                    case 0x61763031: // av01
                        packet.videoCodecType = VideoCodecType.AV1;
                        break;
                    case 0x68766331: // hvc1
                        packet.videoCodecType = VideoCodecType.HEVC_H265;
                        break;
                    case 0x76703039: // vp09
                        packet.videoCodecType = VideoCodecType.VP9;
                        break;
                    default:
                        break;
                }
                // Example first byte 0x91 (-111): low nibble 1 gives CODEC_FRAMES, and ((0x91 &
                // 0xF8) >> 4) & 0x07 = 1 gives KEYFRAME.
                packet.exPacketType = FLVVideoPacket.parseExPacketType(firstByte);
                packet.videoFrameType = FLVVideoPacket.parseExVideoFrameType(firstByte);
                packet.isExtended = true;
            }else{
                // Example 0x17: high nibble 1 gives KEYFRAME, low nibble 7 gives AVC_H264.
                packet.videoFrameType = parseVideoFrameType(firstByte);
                packet.videoCodecType = parseVideoCodec(firstByte);
            }

            // Only the extended path can leave the codec null; the legacy parser returns UNKNOWN
            // instead, which reaches the default branch.
            if (packet.getVideoCodecType() == null) {
                return;
            }

            switch (packet.getVideoCodecType()) {
                case AVC_H264:
                    // With fewer than five bytes after the header byte, neither flag is set and
                    // the packet stays invalid.
                    if (payload.remaining() < 5) {
                        if(payload.remaining() > 1){
                            FLVVideoPacket.parseAVCPacketType(payload.get()); // secondByte
                        }
                    }
                    if (payload.remaining() >= 5) {
                        int secondByte = payload.get();
                        packet.avcPacketType =  FLVVideoPacket.parseAVCPacketType(secondByte);
                        // Only NALU packets read the three composition-time bytes, as a
                        // sign-extended 24-bit value: getShort gives the upper 16 bits signed,
                        // shifted left 8, then ORed with the last byte. E.g. 00 01 02 gives 1 << 8
                        // | 2 = 258, and FF FF FE gives -256 | 254 = -2, in the default big-endian
                        // order. Other types set 0 and read nothing.
                        packet.compositionTime = (packet.avcPacketType == AVCPacketType.NALU) ? (payload.getShort() << 8) | (payload.get() & 0xFF) : 0;
                        // Index 5 skips one header byte, the packet type and three
                        // composition-time bytes, counted from the buffer's array offset.
                        packet.videoFrameData = ByteBuffer.wrap(ByteUtilities.copyBytes(payload.array(), payload.arrayOffset() + 5, payload.arrayOffset() + payload.limit())).position(0);
                        // Frame data is always taken from absolute index 5, so for non-NALU types
                        // the three unread composition bytes are skipped as well.
                        packet.isProcessed = true;
                        packet.isValid = true;
                    }
                    break;
                case HEVC_H265:
                case AV1:
                    // Only HEVC CODEC_FRAMES reads a composition time. With fewer than three bytes
                    // left, the switch exits and the packet stays invalid.
                    if(packet.getVideoCodecType() == VideoCodecType.HEVC_H265 && packet.getExPacketType() == EXPacketType.CODEC_FRAMES){
                        if (payload.remaining() < 3) {
                            break;
                        }
                        // Same sign-extended 24-bit read as in the AVC branch.
                        packet.compositionTime = ((payload.getShort() << 8) | (payload.get() & 0xFF));
                    }

                    if(payload.remaining() > 0){
                        // The data starts after the header: index 8 behind a composition time,
                        // index 5 for a sequence start and other types without one. Frame data
                        // stays null when nothing remains.
                        packet.videoFrameData = ByteBuffer.wrap(ByteUtilities.copyBytes(payload.array(), payload.arrayOffset() + payload.position(), payload.arrayOffset() + payload.limit())).position(0);
                    }
                    // Set even when no bytes remain, so an HEVC or AV1 packet can be valid with
                    // null frame data.
                    packet.isProcessed = true;
                    packet.isValid = true;
                    break;
                // Any other codec, including VP9 and every legacy codec but AVC, leaves the packet
                // invalid.
                default:
                    break;
            }
        }
    }

    /**
     * High nibble of the legacy first byte; values 0 and 6 to 15 map to UNKNOWN.
     */
    public static VideoFrameType parseVideoFrameType(int data) {    // 4 bits
        VideoFrameType type;
        data = data & 0xFF;
        int frameByteType = (data & 0xF0) >> 4;

        switch(frameByteType) {
            case 1: type = VideoFrameType.KEYFRAME; break;
            case 2: type = VideoFrameType.INTERFRAME; break;
            case 3: type = VideoFrameType.DISPOSABLE_INTERFRAME; break;
            case 4: type = VideoFrameType.GENERATED_KEYFRAME; break;
            case 5: type = VideoFrameType.VIDEO_INFO; break;
            default : type = VideoFrameType.UNKNOWN;
        }

        return type;
    }

    /**
     * Masking with 0xF8, shifting by 4 and keeping three bits takes bits 4 to 6 and ignores bit 7,
     * the bit read's layout test depends on; 0xF8 also drops the sign-extension bits, so no 0xFF
     * mask is needed.
     */
    public static VideoFrameType parseExVideoFrameType(int data) {
        VideoFrameType type;
        int newData = (data & 0xF8) >> 4;
        int frameByteType = newData & 0x07;

        switch(frameByteType) {
            case 1: type = VideoFrameType.KEYFRAME; break;
            case 2: type = VideoFrameType.INTERFRAME; break;
            case 3: type = VideoFrameType.DISPOSABLE_INTERFRAME; break;
            case 4: type = VideoFrameType.GENERATED_KEYFRAME; break;
            case 5: type = VideoFrameType.VIDEO_INFO; break;
            default : type = VideoFrameType.UNKNOWN;
        }

        return type;
    }

    /**
     * Low nibble of the legacy first byte; 0 and 8 to 15 map to UNKNOWN.
     */
    public static VideoCodecType parseVideoCodec(int data) {
        VideoCodecType codec;
        data = data & 0xFF;
        int codecByteType = data & 0x0F;

        switch(codecByteType) {
            case 1: codec = VideoCodecType.JPEG; break;
            case 2: codec = VideoCodecType.SORENSON_H263; break;
            case 3: codec = VideoCodecType.SCREEN_VIDEO; break;
            case 4: codec = VideoCodecType.ON2P6; break;
            case 5: codec = VideoCodecType.ON2VP6A; break;
            case 6: codec = VideoCodecType.SCREEN_VIDEO2; break;
            case 7: codec = VideoCodecType.AVC_H264; break;
            default : codec = VideoCodecType.UNKNOWN;
        }

        return codec;
    }

    /**
     * Matches the raw int without masking, so a signed byte such as 0x80 prints "Unknown type:
     * -128" and yields UNKNOWN.
     */
    public static AVCPacketType parseAVCPacketType(int data) {
        AVCPacketType packetType;

        switch(data) {
            case 0: packetType = AVCPacketType.SEQUENCE_HEADER; break; // Metadata - decoder configuration
            case 1: packetType = AVCPacketType.NALU; break;
            case 2: packetType = AVCPacketType.END_OF_SEQUENCE; break;
            case 3: packetType = AVCPacketType.CODED_FRAMES_X; break;
            case 4: packetType = AVCPacketType.METADATA; break;
            case 5: packetType = AVCPacketType.MPEG2_TS_SEQUENCE_START; break;
            default :
                System.out.println("Unknown type: " + data);
                packetType = AVCPacketType.UNKNOWN;
        }

        return packetType;
    }

    /**
     * Low nibble of the extended first byte; values 6 to 15 map to UNKNOWN.
     */
    public static EXPacketType parseExPacketType(int data) {
        EXPacketType packetType;
        data = data & 0xFF;
        int exPacketByteType = data & 0x0F;

        switch(exPacketByteType) {
            case 0: packetType = EXPacketType.SEQUENCE_START; break;
            case 1: packetType = EXPacketType.CODEC_FRAMES; break;
            case 2: packetType = EXPacketType.SEQUENCE_END; break;
            case 3: packetType = EXPacketType.CODED_FRAMES_X; break;
            case 4: packetType = EXPacketType.METADATA; break;
            case 5: packetType = EXPacketType.MPEG2_TS_SEQUENCE_START; break;
            default: packetType = EXPacketType.UNKNOWN;
        }

        return packetType;
    }

    /**
     * Uses its own numbering, not the values parseExPacketType reads: SEQUENCE_START is parsed
     * from 0 but serializes to 5. Pairs with deserializeExPacketType, which maps 1 to 7 back to
     * the same constants.
     */
    public static int serializeExPacketType(EXPacketType type) {
        int returnValue = 0;

        switch (type) {
            case CODEC_FRAMES: returnValue = 1; break;
            case MPEG2_TS_SEQUENCE_START: returnValue = 2; break;
            case UNKNOWN: returnValue = 3; break;
            case METADATA: returnValue = 4; break;
            case SEQUENCE_START: returnValue = 5; break;
            case CODED_FRAMES_X: returnValue = 6; break;
            case SEQUENCE_END: returnValue = 7; break;
        }

        return returnValue;
    }

    /**
     * Any value outside 1 to 7, including 0, throws IllegalArgumentException rather than returning
     * UNKNOWN.
     */
    public static EXPacketType deserializeExPacketType(int value) {
        return switch (value) {
            case 7 -> EXPacketType.SEQUENCE_END;
            case 6 -> EXPacketType.CODED_FRAMES_X;
            case 5 -> EXPacketType.SEQUENCE_START;
            case 4 -> EXPacketType.METADATA;
            case 3 -> EXPacketType.UNKNOWN;
            case 2 -> EXPacketType.MPEG2_TS_SEQUENCE_START;
            case 1 -> EXPacketType.CODEC_FRAMES;
            default -> throw new IllegalArgumentException("Unknown EXPacketType value: " + value);
        };
    }

    /**
     * Here the numbers for the listed frame types match those parseVideoFrameType reads, with
     * UNKNOWN as 6; deserializeVideoFrameType maps 6, like any unlisted value, back to UNKNOWN.
     */
    public static int serializeVideoFrameType(VideoFrameType type) {
        int returnValue = 0;

        switch (type) {
            case KEYFRAME: returnValue = 1; break;
            case INTERFRAME: returnValue = 2; break;
            case DISPOSABLE_INTERFRAME: returnValue = 3; break;
            case GENERATED_KEYFRAME: returnValue = 4; break;
            case VIDEO_INFO: returnValue = 5; break;
            case UNKNOWN: returnValue = 6; break;
        }

        return returnValue;
    }

    public static VideoFrameType deserializeVideoFrameType(int value) {
        return switch (value) {
            case 1 -> VideoFrameType.KEYFRAME;
            case 2 -> VideoFrameType.INTERFRAME;
            case 3 -> VideoFrameType.DISPOSABLE_INTERFRAME;
            case 4 -> VideoFrameType.GENERATED_KEYFRAME;
            case 5 -> VideoFrameType.VIDEO_INFO;
            default -> VideoFrameType.UNKNOWN;
        };
    }

    /**
     * Numbering is shifted by one from the values parseAVCPacketType reads: SEQUENCE_HEADER is
     * parsed from 0 but is 1 here, and NALU is parsed from 1 but is 2 here.
     */
    public static int serializeAVCPacketType(AVCPacketType type) {
        int returnValue = 0;

        switch (type) {
            case SEQUENCE_HEADER: returnValue = 1; break;
            case NALU: returnValue = 2; break;
            case END_OF_SEQUENCE: returnValue = 3; break;
            case CODED_FRAMES_X: returnValue = 4; break;
            case METADATA: returnValue = 5; break;
            case MPEG2_TS_SEQUENCE_START: returnValue = 6; break;
            case UNKNOWN: returnValue = 7; break;
        }

        return returnValue;
    }

    /**
     * Inverse of serializeAVCPacketType for 1 to 6; 7 and any other value give UNKNOWN.
     */
    public static AVCPacketType deserializeAVCPacketType(int value) {
        return switch (value) {
            case 1 -> AVCPacketType.SEQUENCE_HEADER;
            case 2 -> AVCPacketType.NALU;
            case 3 -> AVCPacketType.END_OF_SEQUENCE;
            case 4 -> AVCPacketType.CODED_FRAMES_X;
            case 5 -> AVCPacketType.METADATA;
            case 6 -> AVCPacketType.MPEG2_TS_SEQUENCE_START;
            default -> AVCPacketType.UNKNOWN;
        };
    }


    /**
     * Packets parsed through the extended path never get avcPacketType set, so for them the avc
     * field prints null.
     */
    @Override
    public String toString() {
        return (isValid && isProcessed) ? "codec: " + this.videoCodecType + " | frameType: " + this.videoFrameType +
                " | avc: " + this.avcPacketType + " | ts: " + this.timestamp: "Invalid";
    }


}
