/*
 * Parses one FLV audio tag body. The constructor copies the caller's bytes into a private buffer,
 * and parsePacket then decodes the first byte's bit fields (format, sample rate, sample size,
 * channels) and the second byte's packet type. It keeps the bytes from offset 2 onward as the
 * payload. A packet is valid only if that parse ran on at least two bytes. Before a parse, the
 * codec and packet type getters fall back to UNKNOWN.
 */
package com.nordara.media.muxer.containers.flv.iso;

import com.nordara.storm.streaming.containers.types.AudioChannels;
import com.nordara.storm.streaming.containers.types.AudioCodecType;
import com.nordara.storm.streaming.containers.types.AudioPacketType;
import com.nordara.storm.streaming.containers.types.AudioSampleRate;
import com.nordara.storm.streaming.containers.types.AudioSampleSize;
import com.nordara.utilities.bytes.ByteUtilities;

import java.nio.ByteBuffer;

public final class FLVAudio extends AbstractFLVPacket {

    private AudioCodecType audioFormat;
    private AudioSampleRate audioSampleRate;
    private AudioSampleSize audioSampleSize;
    private AudioChannels audioChannels;
    private AudioPacketType audioPacketType;
    /**
     * Fixed at 1024 samples per packet, not read from the tag.
     */
    private final int audioSamples = 1024;
    private final int absoluteTimeStamp;
    private boolean processed = false;

    public FLVAudio(ByteBuffer data, int timestamp) {
        super(AUDIO_PACKET_TYPE);
        this.absoluteTimeStamp = timestamp;
        // On an empty array, data stays null and nothing is parsed, so the packet is invalid and
        // getDataSize reports 0; the whole backing array is used, whatever the buffer's position.
        if (data.array().length > 0) {
            // The copy keeps later changes to the caller's array from reaching this packet.
            byte[] packetBytes = ByteUtilities.copyBytes(data.array(), 0, data.array().length);
            this.data = ByteBuffer.wrap(packetBytes);
            parsePacket();
        }
    }

    @Override
    protected void parsePacket() {
        // A one-byte tag is left unparsed, so processed stays false.
        if (data.remaining() > 1) {
            // get returns a signed byte, so the bit-field helpers mask with 0xFF before shifting.
            int firstByte = data.get();
            int secondByte = data.get();

            this.audioFormat = sniffAudioFormat(firstByte);
            this.audioSampleRate = sniffSampleRate(firstByte);
            this.audioSampleSize = sniffSampleSize(firstByte);
            this.audioChannels = sniffAudioChannels(firstByte);

            this.audioPacketType = sniffAudioPacketType(secondByte);

            // Copies from offset 2 of the stored tag body, past the two header bytes read above.
            this.bytePayload = ByteUtilities.copyBytes(this.data.array(), 2, data.array().length);

            processed = true;
        }
    }

    /**
     * Until a successful parse, UNKNOWN is returned rather than a null field.
     */
    public final AudioCodecType getCodecType() {
        if (processed) {
            return audioFormat;
        } else {
            return AudioCodecType.UNKNOWN;
        }
    }

    /**
     * @noinspection all AudioFormat : Int, read from the upper four bits of the header byte
     */
    private final AudioCodecType sniffAudioFormat(int data) {
        // For a header byte of 0xAF (signed -81), masking gives 175, then 0xA0 after the 0xF0
        // mask, and shifting by 4 gives 10, which is AAC.
        int result = data & 0xFF;
        result = (result & 0xF0) >> 4;
        AudioCodecType soundFormat;
        switch (result) {
            case 10:
                soundFormat = AudioCodecType.AAC;
                break;
            case 8:
                soundFormat = AudioCodecType.G711;
                break;
            case 7:
                soundFormat = AudioCodecType.G711A;
                break;
            case 6:
                soundFormat = AudioCodecType.NELLYMOSE;
                break;
            case 5:
                soundFormat = AudioCodecType.NELLYMOSE_8;
                break;
            case 4:
                soundFormat = AudioCodecType.NELLYMOSE_16;
                break;
            case 3:
                soundFormat = AudioCodecType.LINEAR_PCM;
                break;
            case 2:
                soundFormat = AudioCodecType.MP3;
                break;
            case 1:
                soundFormat = AudioCodecType.ADPCM;
                break;
            case 0:
                soundFormat = AudioCodecType.LINEAR_PCM_ENDIAN;
                break;
            // Format values 9 and 11 to 15 have no named type and become UNKNOWN.
            default:
                soundFormat = AudioCodecType.UNKNOWN;
                break;
        }

        return soundFormat;
    }

    /**
     * @noinspection all AudioSampleRate : Int
     */
    private final AudioSampleRate sniffSampleRate(int data) {
        int result = data & 0xFF;
        // Bits 2 and 3 give 0 to 3; for 0xAF, 0xAF & 0xC is 12, and shifting by 2 gives 3, which
        // is F_44KHZ.
        result = (result & 0xc) >> 2;
        AudioSampleRate soundRate;
        switch (result) {
            case 3:
                soundRate = AudioSampleRate.F_44KHZ;
                break;
            case 2:
                soundRate = AudioSampleRate.F_22KHZ;
                break;
            case 1:
                soundRate = AudioSampleRate.F_11KHZ;
                break;
            case 0:
                soundRate = AudioSampleRate.SR_05KHZ;
                break;
            default:
                soundRate = AudioSampleRate.UNKNOWN;
                break;
        }

        return soundRate;
    }

    /**
     * @noinspection all AudioSampleSize : Int
     */
    private final AudioSampleSize sniffSampleSize(int data) {
        int result = data & 0xFF;
        // Bit 1 alone; for 0xAF it is set, so the size is SND_16BIT.
        result = (result & 0x2) >> 1;
        AudioSampleSize soundSize;
        switch (result) {
            case 1:
                soundSize = AudioSampleSize.SND_16BIT;
                break;
            case 0:
                soundSize = AudioSampleSize.SND_8BIT;
                break;
            default:
                soundSize = AudioSampleSize.UNKNOWN;
                break;
        }
        return soundSize;
    }

    /**
     * @noinspection all AudioChannels : Int
     */
    private final AudioChannels sniffAudioChannels(int data) {
        int result = data & 0xFF;
        // The lowest bit; for 0xAF it is 1, so the channels are SND_STEREO.
        result = (result & 0x1);
        AudioChannels soundType;
        switch (result) {
            case 1:
                soundType = AudioChannels.SND_STEREO;
                break;
            case 0:
                soundType = AudioChannels.SND_MONO;
                break;
            default:
                soundType = AudioChannels.UNKNOWN;
                break;
        }
        return soundType;
    }

    public final AudioPacketType getSoundPacketType() {
        if (processed) {
            return audioPacketType;
        } else {
            return AudioPacketType.UNKNOWN;
        }
    }

    public final byte[] getPayload() {
        // Null when the packet was never parsed.
        return this.bytePayload;
    }

    public final int getAbsoluteTimeStamp() {
        return this.absoluteTimeStamp;
    }

    public final int getSamples() {
        return this.audioSamples;
    }

    private final AudioPacketType sniffAudioPacketType(int data) {
        AudioPacketType soundPacketType;
        // The switch uses the raw signed byte, so any value other than 0 or 1 becomes UNKNOWN,
        // including the negative values from bytes of 0x80 and above.
        switch (data) {
            case 0:
                soundPacketType = AudioPacketType.SEQUENCE_HEADER;
                break;
            case 1:
                soundPacketType = AudioPacketType.RAW;
                break;
            default:
                soundPacketType = AudioPacketType.UNKNOWN;
        }

        return soundPacketType;
    }

    public final boolean isValid() {
        return processed;
    }

    @Override
    public int getDataSize() {
        // Unlike the base class, this counts the whole stored tag including the two header bytes,
        // and is 0 when data was never set.
        return this.data == null ? 0 : this.data.array().length;
    }

    public final String toString() {
        // Unparsed packets print a fixed marker, because their fields are still null.
        if (processed) {
            return "FLVAudio:: " + this.audioPacketType + " | " + this.audioFormat + " | " + this.audioSampleRate + " | " + this.audioSampleSize + " | " + this.audioChannels + " | " + this.absoluteTimeStamp;
        } else {
            return "FLVAudio:: unprocessed";
        }
    }
}
