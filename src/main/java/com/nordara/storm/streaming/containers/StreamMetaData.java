/*
 * Turns the onMetaData map into typed fields through parse, which sends each known key through
 * toNumber or toCodecID. The getters and unchecked setters expose those fields. A field keeps its
 * earlier value when its key is absent, so parse can run on a fresh object or on one already
 * filled, overwriting only the keys present. getVideoCodec and getAudioCodec turn the stored IDs
 * back into display names and report 0 (no key, or an unreadable codec) as Unknown.
 */
package com.nordara.storm.streaming.containers;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Stream properties from an RTMP onMetaData message. Codec IDs follow FLV (7 = H.264,
 * 10 = AAC) or, for Enhanced RTMP codecs, the FourCC read as one int (0x68766331 = "hvc1").
 * Absent keys keep the defaults below: 44100 Hz, 16-bit, 2 channels and an unspecified frame
 * rate of 30, so consumers that divide by the rate always get a usable value.
 */
public class StreamMetaData {

    /**
     * FLV IDs and FourCC ints shared by parse, where avc1 and mp4a map to the FLV IDs, and by the
     * name getters.
     */
    private static final int AVC_CODEC_ID = 7;
    private static final int AAC_CODEC_ID = 10;
    private static final int MP3_CODEC_ID = 2;
    private static final int HEVC_CODEC_ID = 0x68766331;
    private static final int AV1_CODEC_ID = 0x61763031;
    private static final int VP9_CODEC_ID = 0x76703039;

    private int width;
    private int height;
    private int videoDataRate;
    /**
     * Stays 30, with frameRateSpecified false, unless parse reads a positive rate; parse only ever
     * sets the flag to true, never back.
     */
    private double frameRate = 30;
    private boolean frameRateSpecified = false;
    private int videoCodecID;

    private int audioCodecID;
    private int audioChannels = 2;
    private int audioDataRate;
    private int audioSampleRate = 44100;
    private int audioSampleSize = 16;

    private String encoderName;
    private String legacyEncoder;

    /**
     * Reads the onMetaData object. Numbers may come as any Number; codec IDs may also come as
     * FourCC strings ("avc1", "mp4a", "hvc1"). Unknown keys are ignored.
     */
    public void parse(HashMap<String, Object> data) {
        for (String key : data.keySet()) {
            // HashMap allows null values; a null gives the field's old value for numeric keys and
            // 0 for codec IDs.
            Object value = data.get(key);

            switch (key) {
                // Passing the field itself as fallback leaves it unchanged on unreadable input;
                // the int cast truncates, so 1280.9 gives 1280, NaN gives 0 and out-of-range
                // values clamp to the int limits.
                case "width": width = (int) toNumber(value, width); break;
                case "height": height = (int) toNumber(value, height); break;
                case "videodatarate": videoDataRate = (int) toNumber(value, videoDataRate); break;
                case "framerate":
                    // Fallback 0 folds unreadable text into the rejected case: "abc" gives 0,
                    // fails rate > 0 and the default 30 stays; "29.97" gives 29.97 and marks the
                    // rate specified.
                    double rate = toNumber(value, 0);
                    if (rate > 0) {
                        frameRate = rate;
                        frameRateSpecified = true;
                    }
                    break;
                // An unreadable value (null, a Boolean, or a name that is not four ASCII bytes)
                // sets the ID to 0 rather than keeping the old one, unlike width and the other
                // numeric keys.
                case "videocodecid": videoCodecID = toCodecID(value, "avc1", AVC_CODEC_ID); break;
                case "audiocodecid": audioCodecID = toCodecID(value, "mp4a", AAC_CODEC_ID); break;
                case "audiodatarate": audioDataRate = (int) toNumber(value, audioDataRate); break;
                case "audiosamplerate": audioSampleRate = (int) toNumber(value, audioSampleRate); break;
                case "audiosamplesize": audioSampleSize = (int) toNumber(value, audioSampleSize); break;
                case "audiochannels": audioChannels = (int) toNumber(value, audioChannels); break;
                case "stereo":
                    // An explicit channel count wins over the stereo flag.
                    if (value instanceof Boolean && !data.containsKey("audiochannels")) {
                        audioChannels = ((Boolean) value) ? 2 : 1;
                    }
                    break;
                // Any non-null value is stored as its toString form, so a number becomes its
                // decimal text.
                case "encoder": encoderName = (value != null) ? value.toString() : null; break;
                default: break;
            }
        }
    }

    private static double toNumber(Object value, double fallback) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                // Double.parseDouble trims surrounding whitespace, so " 30 " reads as 30; Booleans
                // and other types fall to the fallback below.
                return Double.parseDouble((String) value);
            } catch (NumberFormatException exception) {
                return fallback;
            }
        }
        return fallback;
    }

    /**
     * A number is taken as it is. The FLV name of the codec gives its FLV ID, and any other
     * four-letter name gives its FourCC as one big-endian int.
     */
    private static int toCodecID(Object value, String flvName, int flvID) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            String name = (String) value;
            // Only the matching FLV name maps to the FLV ID: "avc1" under audiocodecid does not
            // match and becomes its FourCC int.
            if (name.equals(flvName)) {
                return flvID;
            }
            byte[] fourCC = name.getBytes(StandardCharsets.US_ASCII);
            if (fourCC.length == 4) {
                // Big-endian: the first letter is the high byte, so "hvc1" gives 0x68766331; &
                // 0xFF keeps each byte unsigned before the shift.
                return ((fourCC[0] & 0xFF) << 24) | ((fourCC[1] & 0xFF) << 16) | ((fourCC[2] & 0xFF) << 8) | (fourCC[3] & 0xFF);
            }
        }
        // Strings of other lengths, Booleans and null end here; 0 matches no case in either
        // getter, so they read as Unknown.
        return 0;
    }

    public String getVideoCodec() {
        switch (videoCodecID) {
            // FLV video ID 2; in getAudioCodec the ID 2 means MP3, since audio and video IDs are
            // separate spaces.
            case 2: return "H.263";
            case AVC_CODEC_ID: return "H.264";
            case HEVC_CODEC_ID: return "H.265";
            case AV1_CODEC_ID: return "AV1";
            case VP9_CODEC_ID: return "VP9";
            default: return "Unknown";
        }
    }

    public String getAudioCodec() {
        switch (audioCodecID) {
            case MP3_CODEC_ID: return "MP3";
            case AAC_CODEC_ID: return "AAC";
            default: return "Unknown";
        }
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getVideoDataRate() {
        return videoDataRate;
    }

    public void setVideoDataRate(int videoDataRate) {
        this.videoDataRate = videoDataRate;
    }

    public double getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(double frameRate) {
        // Leaves frameRateSpecified as it is; setFrameRateSpecified changes that separately.
        this.frameRate = frameRate;
    }

    public boolean isFrameRateSpecified() {
        return frameRateSpecified;
    }

    public void setFrameRateSpecified(boolean frameRateSpecified) {
        this.frameRateSpecified = frameRateSpecified;
    }

    public int getVideoCodecID() {
        return videoCodecID;
    }

    public void setVideoCodecID(int videoCodecID) {
        this.videoCodecID = videoCodecID;
    }

    public int getAudioCodecID() {
        return audioCodecID;
    }

    public void setAudioCodecID(int audioCodecID) {
        this.audioCodecID = audioCodecID;
    }

    public int getAudioChannels() {
        return audioChannels;
    }

    public void setAudioChannels(int audioChannels) {
        this.audioChannels = audioChannels;
    }

    public int getAudioDataRate() {
        return audioDataRate;
    }

    public void setAudioDataRate(int audioDataRate) {
        this.audioDataRate = audioDataRate;
    }

    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    public void setAudioSampleRate(int audioSampleRate) {
        this.audioSampleRate = audioSampleRate;
    }

    public int getAudioSampleSize() {
        return audioSampleSize;
    }

    public void setAudioSampleSize(int audioSampleSize) {
        this.audioSampleSize = audioSampleSize;
    }

    public String getEncoderName() {
        return encoderName;
    }

    public void setEncoderName(String encoderName) {
        this.encoderName = encoderName;
    }

    /**
     * The source's own encoder name, kept when encoderName is replaced by a relay's label.
     */
    public void setLegacyEncoder(String legacyEncoder) {
        this.legacyEncoder = legacyEncoder;
    }
}
