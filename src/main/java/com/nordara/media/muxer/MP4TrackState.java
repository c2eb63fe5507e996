package com.nordara.media.muxer;

/**
 * What MP4Muxer keeps per track while it writes fragments: the track's ID and description, its
 * codec initialization data (avcC, hvcC or the AAC AudioSpecificConfig), the decode time reached
 * so far in track time-scale ticks, and the samples counted so far.
 */
public class MP4TrackState {

    private int trackID;
    private MP4Track trackInfo;
    private long cachedDuration;
    private byte[] initializationData;
    private String mimeTypeCodec;
    private int samplesProcessed;

    public int getTrackID() {
        return trackID;
    }

    public void setTrackID(int trackID) {
        this.trackID = trackID;
    }

    public MP4Track getTrackInfo() {
        return trackInfo;
    }

    public void setTrackInfo(MP4Track trackInfo) {
        this.trackInfo = trackInfo;
    }

    public long getCachedDuration() {
        return cachedDuration;
    }

    public void setCachedDuration(long cachedDuration) {
        this.cachedDuration = cachedDuration;
    }

    public void setInitlizationData(byte[] initializationData) {
        this.initializationData = initializationData;
    }

    public byte[] getInitializationData() {
        return initializationData;
    }

    public boolean isInitializationDataPresent() {
        return initializationData != null;
    }

    /**
     * The track's codec in the form of an RFC 6381 codecs parameter.
     */
    public void setMIMETypeCodec(String mimeTypeCodec) {
        this.mimeTypeCodec = mimeTypeCodec;
    }

    public int getSamplesProcessed() {
        return samplesProcessed;
    }

    public void setSamplesProcessed(int samplesProcessed) {
        this.samplesProcessed = samplesProcessed;
    }
}
