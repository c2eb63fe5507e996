package com.nordara.media.muxer;

/**
 * Description of one MP4 track. The codec ID is FLV's (7 = H.264, 10 = AAC) or a FourCC read as
 * one int (0x68766331 = "hvc1"). An audio track's time scale is its sample rate, so sample
 * durations are sample counts.
 */
public class MP4Track {

    private final int codecID;
    private final int timeScale;
    private double width;
    private double height;
    private int channels;
    private int sampleSize;
    private int sampleRate;
    private final String language = "und";

    private MP4Track(int codecID, int timeScale) {
        this.codecID = codecID;
        this.timeScale = timeScale;
    }

    public static MP4Track createVideoTrack(int codecID, int timeScale, double width, double height) {
        MP4Track track = new MP4Track(codecID, timeScale);
        track.width = width;
        track.height = height;
        return track;
    }

    public static MP4Track createAudioTrack(int codecID, int channels, int sampleSize, int sampleRate) {
        MP4Track track = new MP4Track(codecID, sampleRate);
        track.channels = channels;
        track.sampleSize = sampleSize;
        track.sampleRate = sampleRate;
        return track;
    }

    public int getCodecID() {
        return codecID;
    }

    public int getTimeScale() {
        return timeScale;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public int getChannels() {
        return channels;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * ISO 639-2 code of the track's language.
     */
    public String getLanguage() {
        return language;
    }
}
