/*
 * Decodes the FLV audio tag header at the start of a payload buffer into codec, sample rate,
 * sample size, channel layout and packet type, and keeps the bytes after those two header bytes as
 * frame data. The payload-taking constructors store the buffer, move its position to 0, take the
 * timestamps and then call read. read consumes the header with relative gets, so the position ends
 * past it. Each parse helper extracts one bit field from the first header byte, except the
 * packet-type helper, which takes the whole second byte.
 */
package com.nordara.storm.streaming.containers.flv;

import com.nordara.sockets.protocols.rtmp.framing.RTMPAudioFrame;
import com.nordara.storm.streaming.containers.IAudioPacket;
import com.nordara.storm.streaming.containers.IMediaPacket;
import com.nordara.storm.streaming.containers.types.AudioChannels;
import com.nordara.storm.streaming.containers.types.AudioCodecType;
import com.nordara.storm.streaming.containers.types.AudioPacketType;
import com.nordara.storm.streaming.containers.types.AudioSampleRate;
import com.nordara.storm.streaming.containers.types.AudioSampleSize;
import com.nordara.storm.streaming.containers.types.PacketType;
import com.nordara.utilities.bytes.ByteBufferUtilities;
import com.nordara.utilities.bytes.ByteUtilities;

import java.nio.ByteBuffer;

public final class FLVAudioPacket extends AbstractFLVPacket implements IAudioPacket, IMediaPacket {

    private AudioCodecType audioCodec;
    private AudioSampleRate audioSampleRate;
    private AudioSampleSize audioSampleSize;
    private AudioChannels audioChannels;
    private AudioPacketType audioPacketType;
    /**
     * Set only by this initializer; read and copy never change it, so getAudioSamples and toString
     * always report 1024.
     */
    private int audioSamples = 1024; // TODO: find way to calculate
    /**
     * Package-private; holds the bytes after the two header bytes, and stays null until read finds
     * more than one byte past the header.
     */
    ByteBuffer audioFrameData;

    public FLVAudioPacket(RTMPAudioFrame audioFrame) {
        this.packetType = PacketType.AUDIO_PACKET;
        this.payload = audioFrame.getPayloadData();
        // Reset to 0 because read relies on remaining() and relative get(), so it must start at
        // the first header byte.
        this.payload.position(0);
        this.timestamp = audioFrame.getTimestamp();
        this.timestampDelta = audioFrame.getTimestampDelta();
        FLVAudioPacket.read(this);

        // A negative delta is only printed to standard output; the packet is kept as parsed.
        if (this.timestampDelta != null && this.timestampDelta < 0) {
            System.out.println("A| d: " + this.timestampDelta + " | D:" + this.duration);
        }
    }

    public FLVAudioPacket(ByteBuffer payload, int timestamp, Integer timestampDelta) {
        this.packetType = PacketType.AUDIO_PACKET;
        this.payload = payload;
        this.payload.position(0);
        this.timestamp = timestamp;
        this.timestampDelta = timestampDelta;
        FLVAudioPacket.read(this);
    }

    /**
     * Leaves the payload and every parsed field unset; copy builds its result this way and then
     * assigns the fields itself.
     */
    public FLVAudioPacket() {
        this.packetType = PacketType.AUDIO_PACKET;
    }

    public IMediaPacket copy() {
        FLVAudioPacket copyPacket = new FLVAudioPacket();
        // The clone has the source's capacity; put copies from position 0 up to the source limit,
        // and flip sets the clone's limit to that count, e.g. capacity 100 with limit 60 gives a
        // clone of capacity 100 and limit 60.
        ByteBuffer clone = ByteBuffer.allocate(this.payload.capacity());
        this.payload.rewind();
        clone.put(this.payload);
        // Rewinding again leaves the source at position 0, not past the header where read left it,
        // so later relative reads on it start at the header.
        this.payload.rewind();
        clone.flip();
        copyPacket.setPayLoad(clone);
        copyPacket.setAudioFrameData(ByteBufferUtilities.copy(this.audioFrameData));
        copyPacket.setAudioCodec(this.audioCodec);
        copyPacket.setAudioSampleRate(this.audioSampleRate);
        copyPacket.setAudioSampleSize(this.audioSampleSize);
        copyPacket.setAudioChannels(this.audioChannels);
        copyPacket.setAudioPacketType(this.audioPacketType);
        copyPacket.setTimestamp(this.timestamp);
        copyPacket.setTimestampDelta(this.timestampDelta);
        copyPacket.setCompositionTime(this.compositionTime);
        copyPacket.setID(this.id);
        copyPacket.setOriginalID(this.originalID);
        copyPacket.duration = this.duration;
        // The flags are copied rather than re-derived, so a copy of an invalid packet stays
        // invalid without read being called.
        copyPacket.isProcessed = this.isProcessed;
        copyPacket.isValid = this.isValid;
        return copyPacket;
    }

    public byte[] serialize() {
        return new byte[0];
    }

    public void setAudioCodec(AudioCodecType audioCodec) {
        this.audioCodec = audioCodec;
    }

    public void setAudioSampleRate(AudioSampleRate audioSampleRate) {
        this.audioSampleRate = audioSampleRate;
    }

    public void setAudioSampleSize(AudioSampleSize audioSampleSize) {
        this.audioSampleSize = audioSampleSize;
    }

    public void setAudioChannels(AudioChannels audioChannels) {
        this.audioChannels = audioChannels;
    }

    public void setAudioPacketType(AudioPacketType audioPacketType) {
        this.audioPacketType = audioPacketType;
    }

    public void setAudioFrameData(ByteBuffer audioFrameData) {
        this.audioFrameData = audioFrameData;
    }

    public AudioCodecType getAudioCodec() {
        return this.audioCodec;
    }

    public AudioSampleRate getAudioSampleRate() {
        return this.audioSampleRate;
    }

    public AudioSampleSize getAudioSampleSize() {
        return this.audioSampleSize;
    }

    public AudioChannels getAudioChannels() {
        return this.audioChannels;
    }

    public AudioPacketType getAudioPacketType() {
        return this.audioPacketType;
    }

    public ByteBuffer getAudioFrameData() {
        return this.audioFrameData;
    }

    public int getAudioSamples() {
        return this.audioSamples;
    }


    /**
     * Needs at least three bytes remaining. With exactly three, the fields are parsed but only one
     * byte follows, so no frame data is kept and the packet stays invalid; with four, two bytes
     * become frame data and both flags are set. Two or fewer bytes leave every field unset.
     * payload.array() needs an accessible backing array, otherwise ByteBuffer throws.
     */
    public static void read(FLVAudioPacket audioPacket) {
        ByteBuffer payload = audioPacket.getPayload();

        if (payload.remaining() > 2) {
            // get() returns a signed byte, so values 0x80 and up arrive negative here; the
            // bit-field helpers mask with 0xFF before shifting.
            int firstByte = payload.get();
            int secondByte = payload.get();

            // First Byte
            audioPacket.audioCodec = FLVAudioPacket.parseAudioCodec(firstByte);
            audioPacket.audioSampleRate = FLVAudioPacket.parseAudioSampleRate(firstByte);
            audioPacket.audioSampleSize = FLVAudioPacket.parseAudioSampleSize(firstByte);
            audioPacket.audioChannels = FLVAudioPacket.parseAudioChannels(firstByte);
            // Second Byte
            audioPacket.audioPacketType = FLVAudioPacket.parseAudioPacketType(secondByte);

            if (payload.remaining() > 1) {
                // This copies the bytes from the current position up to the limit, adjusted by the
                // buffer's array offset. The two header bytes read above lie just before the
                // position.
                audioPacket.audioFrameData = ByteBuffer.wrap(ByteUtilities.copyBytes(payload.array(), payload.arrayOffset() + payload.position(), payload.arrayOffset() + payload.limit())).position(0);
                // This branch is the only one in read that sets the flags, so toString prints
                // Invalid whenever it is not reached.
                audioPacket.isProcessed = true;
                audioPacket.isValid = true;
            }
        }
    }

    /**
     * Takes the high nibble of the first byte; e.g. 0xAF arrives as -81, masks to 175, and (175 &
     * 0xF0) >> 4 = 10, giving AAC. Nibble values 9 and 11 to 15 map to UNKNOWN.
     */
    public static AudioCodecType parseAudioCodec(int data) {
        AudioCodecType soundFormat;
        data = data & 0xFF;
        int soundFormatByteType = (data & 0xF0) >> 4;

        switch (soundFormatByteType) {
            case 0: soundFormat = AudioCodecType.LINEAR_PCM_ENDIAN; break;
            case 1: soundFormat = AudioCodecType.ADPCM; break;
            case 2: soundFormat = AudioCodecType.MP3; break;
            case 3: soundFormat = AudioCodecType.LINEAR_PCM; break;
            case 4: soundFormat = AudioCodecType.NELLYMOSE_16; break;
            case 5: soundFormat = AudioCodecType.NELLYMOSE_8; break;
            case 6: soundFormat = AudioCodecType.NELLYMOSE; break;
            case 7: soundFormat = AudioCodecType.G711A; break;
            case 8: soundFormat = AudioCodecType.G711; break;
            case 10: soundFormat = AudioCodecType.AAC; break;
            default : soundFormat = AudioCodecType.UNKNOWN;
        }

        return soundFormat;
    }

    /**
     * Takes bits 2 and 3; 0xAF & 0x0C = 0x0C, shifted right by 2 gives 3, so F_44KHZ. Two bits
     * only yield 0 to 3.
     */
    public static AudioSampleRate parseAudioSampleRate(int data) {
        AudioSampleRate soundRate;
        data = data & 0xFF;
        int soundRateByte = (data & 0x0C) >> 2;

        switch(soundRateByte) {
            case 0: soundRate = AudioSampleRate.SR_05KHZ; break;
            case 1: soundRate = AudioSampleRate.F_11KHZ; break;
            case 2: soundRate = AudioSampleRate.F_22KHZ; break;
            case 3: soundRate = AudioSampleRate.F_44KHZ; break;
            default : soundRate = AudioSampleRate.UNKNOWN;
        }

        return soundRate;
    }

    /**
     * Takes bit 1; for 0xAF, (0xAF & 0x02) >> 1 = 1, so SND_16BIT. Unlike the other helpers, this
     * one is private.
     */
    private static AudioSampleSize parseAudioSampleSize(int data) {
        AudioSampleSize soundSize;
        data = data & 0xFF;
        int soundSizeByte = (data & 0x02) >> 1;

        switch(soundSizeByte) {
            case 0: soundSize = AudioSampleSize.SND_8BIT; break;
            case 1: soundSize = AudioSampleSize.SND_16BIT; break;
            default : soundSize = AudioSampleSize.UNKNOWN;
        }

        return soundSize;
    }

    /**
     * Takes bit 0; 0xAF & 0x01 = 1 gives SND_STEREO, while an even first byte gives SND_MONO.
     */
    public static AudioChannels parseAudioChannels(int data) {
        AudioChannels soundType;
        data = data & 0xFF;
        int soundTypeByte = data & 0x01;

        switch(soundTypeByte) {
            case 0: soundType = AudioChannels.SND_MONO; break;
            case 1: soundType = AudioChannels.SND_STEREO; break;
            default : soundType = AudioChannels.UNKNOWN;
        }

        return soundType;
    }

    /**
     * Uses the second header byte whole, without masking, so a sign-extended byte such as 0x80
     * (-128) falls to UNKNOWN, as does anything other than 0 or 1.
     */
    public static AudioPacketType parseAudioPacketType(int data) {
        AudioPacketType soundPacketType;

        switch(data) {
            case 0: soundPacketType = AudioPacketType.SEQUENCE_HEADER; break;
            case 1: soundPacketType = AudioPacketType.RAW; break;
            default : soundPacketType = AudioPacketType.UNKNOWN;
        }

        return soundPacketType;
    }

    /**
     * @return Information about the audio packet.
     */
    public String toString() {
       // Both flags are set together in read, so a packet built by the empty constructor or from
       // too short a payload prints Invalid.
       return (isValid && isProcessed) ? "codec: " + this.audioCodec + " | sampleSize: " + this.audioSampleSize + " | " +
               "sampleRate: " + this.audioSampleRate + " | samples: " + this.audioSamples + " | channels: " +
               this.audioChannels + " | ts: " + this.timestamp : "Invalid";
    }

}
