/*
 * A mutable holder for one origin's server name, address, application and cluster priority, filled
 * through setters and read through the getters. Each field stays null or 0 until its setter is
 * called.
 */
package com.nordara.storm.cluster;

/**
 * An origin as the cluster manager announces it to edges: where to pull its streams from.
 */
public class OriginServer implements IOriginServer {
    private String serverName;
    private String hostname;
    private int port;
    private int priority;
    private String applicationName;

    public String getServerName() {
        return serverName;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    public int getPriority() {
        return priority;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setHostname(String hostName) {
        this.hostname = hostName;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    /**
     * Stores the cluster priority as given. No range is checked, so any int, including a negative
     * one, is kept.
     */
    public void setPriority(int clusterPriority) {
        this.priority = clusterPriority;
    }
}
