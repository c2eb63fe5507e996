package com.nordara.storm.licensing;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * What a licence allows: the number of broadcasts, viewers and transcoding tasks (-1 for no
 * limit), its expiry date (null for none) and whether it was disabled.
 */
public class ClientLicense {
    private int maxStreams = 0;
    private int maxConnections = 0;
    private int maxTranscoding = 0;
    private Date expireDate;
    private boolean isDisabled = false;

    public ClientLicense() {
    }

    public ClientLicense(int maxStreams, int maxConnections) {
        this.maxStreams = maxStreams;
        this.maxConnections = maxConnections;
    }

    public ClientLicense(int maxStreams, int maxConnections, int maxTranscoding) {
        this(maxStreams, maxConnections);
        this.maxTranscoding = maxTranscoding;
    }

    public int getMaxStreams() {
        return maxStreams;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    public int getMaxTranscoding() {
        return maxTranscoding;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    /**
     * True once the expiry date has passed; a licence without one never expires.
     */
    public boolean isExpired() {
        return expireDate != null && expireDate.getTime() < System.currentTimeMillis();
    }

    public boolean getIfDisabled() {
        return isDisabled;
    }

    public void setMaxStreams(int maxStreams) {
        this.maxStreams = maxStreams;
    }

    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }

    public void setMaxTranscoding(int maxTranscoding) {
        this.maxTranscoding = maxTranscoding;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    /**
     * Takes the date as the licence text writes it ("yyyy-MM-dd HH:mm:ss.SSS"); text in another
     * form keeps the date set before.
     */
    public void setExpireDate(String expireDate) {
        try {
            this.expireDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(expireDate.trim());
        } catch (ParseException e) {
            // keeps the previous date
        }
    }

    public void setDisabled(boolean isDisabled) {
        this.isDisabled = isDisabled;
    }
}
