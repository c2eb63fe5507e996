package com.nordara.storm.configs.app;

/**
 * How to reach one cluster manager: host, port, SSL, its priority and the shared secret.
 */
public class ClusterConnectionData {
    private final String host;
    private final int port;
    private final boolean isSSL;
    private final int priority;
    private final String secret;

    public ClusterConnectionData(String host, int port, boolean isSSL, int priority, String secret) {
        this.host = host;
        this.port = port;
        this.isSSL = isSSL;
        this.priority = priority;
        this.secret = secret;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isSSL() {
        return isSSL;
    }

    public String getSecret() {
        return secret;
    }
}
