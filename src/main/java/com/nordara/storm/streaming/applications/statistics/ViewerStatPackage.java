/*
 * Per-viewer counterpart of StreamStatPackage: a setter-filled bean that starts as VIEWER_UPDATE,
 * can be switched with setType (for example to VIEWER_END) and can be snapshotted with copy. The
 * accessor names differ in case: getIPAddress reads what setIpAddress writes.
 */
package com.nordara.storm.streaming.applications.statistics;

import com.nordara.storm.cloud.models.Device;

/**
 * Figures of one viewer's session: who (address, device), what (stream key) and how much
 * (bytes).
 */
public class ViewerStatPackage implements IStatPackage {
    private String esID;
    private Device device;
    private String ipAddress;
    private String streamKey;
    /**
     * currentTime and endTime are plain numbers stored as given; nothing in this class reads a
     * clock.
     */
    private long currentTime;
    private long endTime;
    private long dataUsage;
    private StatPackageTypes type = StatPackageTypes.VIEWER_UPDATE;

    /**
     * A copy that later changes to this package leave as it is.
     */
    public ViewerStatPackage copy() {
        ViewerStatPackage copy = new ViewerStatPackage();
        copy.esID = esID;
        // The copy shares the same Device object instead of cloning it, so it stays independent
        // only while that Device is not changed in place. The other fields are strings, primitives
        // and an enum.
        copy.device = device;
        copy.ipAddress = ipAddress;
        copy.streamKey = streamKey;
        copy.currentTime = currentTime;
        copy.endTime = endTime;
        copy.dataUsage = dataUsage;
        copy.type = type;
        return copy;
    }

    @Override
    public StatPackageTypes getStatType() {
        return type;
    }

    public void setType(StatPackageTypes type) {
        this.type = type;
    }

    public String getEsID() {
        return esID;
    }

    public void setEsID(String esID) {
        this.esID = esID;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public String getIPAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getStreamKey() {
        return streamKey;
    }

    public void setStreamKey(String streamKey) {
        this.streamKey = streamKey;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getDataUsage() {
        return dataUsage;
    }

    public void setDataUsage(long dataUsage) {
        this.dataUsage = dataUsage;
    }
}
