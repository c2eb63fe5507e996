/*
 * Reads the broker connection and the reporting intervals once in the constructor, only if the
 * element is present; after that the values are read-only through the getters. Text children are
 * trimmed, and the four numeric children go through readNumber, which keeps a field's initial
 * value of 1 when the child's value is null or blank. Without the element every field keeps its
 * initial value: null strings, port 0, SSL off and the counts at 1.
 */
package com.nordara.storm.configs.app;

import com.nordara.storm.utilities.XMLParser;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The message broker a CLOUD_ORIGIN application sends its statistics to:
 * <CloudMQTTSettings host port isSSL> with <Username>, <Password>, <VHost>, <ExchangeName>,
 * <ChannelPoolSize> and the optional <StreamStatsFrequency>, <UsageStatsFrequency> and
 * <ReportFrequency> in seconds (1 when left out). Other application types leave the element out.
 */
public class CloudMQTTSettings {
    private String hostname;
    private int port;
    private boolean isSSL = false;
    private String username;
    private String password;
    private String vhost;
    private String exchangeName;
    private int channelPoolSize = 1;
    private int streamStatsFrequency = 1;
    private int usageStatsFrequency = 1;
    private int reportFrequency = 1;

    public CloudMQTTSettings(NodeList nodeList) {
        Node mqttNode = XMLParser.getNode("CloudMQTTSettings", nodeList);
        if (mqttNode != null) {
            NodeList nodes = mqttNode.getChildNodes();
            hostname = XMLParser.getNodeAttr("host", mqttNode);
            // Integer.parseInt throws NumberFormatException on a missing or non-numeric port, and
            // nothing here catches it, so the constructor fails.
            port = Integer.parseInt(XMLParser.getNodeAttr("port", mqttNode));
            // String.valueOf turns a null attribute into "null", so a missing isSSL reads as
            // false; "true" in any letter case turns it on.
            isSSL = String.valueOf(XMLParser.getNodeAttr("isSSL", mqttNode)).equalsIgnoreCase("true");
            username = XMLParser.getNodeValue("Username", nodes).trim();
            password = XMLParser.getNodeValue("Password", nodes).trim();
            vhost = XMLParser.getNodeValue("VHost", nodes).trim();
            exchangeName = XMLParser.getNodeValue("ExchangeName", nodes).trim();
            // Each call passes the field's current value as its default, so a blank child keeps
            // the 1 set in the field declaration.
            channelPoolSize = readNumber("ChannelPoolSize", nodes, channelPoolSize);
            streamStatsFrequency = readNumber("StreamStatsFrequency", nodes, streamStatsFrequency);
            usageStatsFrequency = readNumber("UsageStatsFrequency", nodes, usageStatsFrequency);
            reportFrequency = readNumber("ReportFrequency", nodes, reportFrequency);
        }
    }

    /**
     * Example: a value of " 30 " trims to "30" and returns 30; null, "" and "  " return
     * defaultValue; "abc" throws NumberFormatException.
     */
    private static int readNumber(String name, NodeList nodes, int defaultValue) {
        String value = XMLParser.getNodeValue(name, nodes);
        return (value == null || value.trim().isEmpty()) ? defaultValue : Integer.parseInt(value.trim());
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    public boolean isSSL() {
        return isSSL;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getVhost() {
        return vhost;
    }

    public String getExchangeName() {
        return exchangeName;
    }

    public int getChannelPoolSize() {
        return channelPoolSize;
    }

    public int getStreamStatsFrequency() {
        return streamStatsFrequency;
    }

    public int getUsageStatsFrequency() {
        return usageStatsFrequency;
    }

    public int getReportFrequency() {
        return reportFrequency;
    }
}
