/*
 * Describes a cluster origin server by name, host, port, application name and priority, with a
 * setter for each; stream reports carry one to tell edges where to pull.
 */
package com.nordara.storm.cluster;

public interface IOriginServer {
    public String getServerName();
    public String getHostname();
    public int getPort();
    public int getPriority();
    public String getApplicationName();
    public void setServerName(String serverName);
    public void setHostname(String hostName);
    public void setPort(int port);
    public void setApplicationName(String applicationName);
    public void setPriority(int clusterPriority);

}
