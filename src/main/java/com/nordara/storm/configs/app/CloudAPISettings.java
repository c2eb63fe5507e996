package com.nordara.storm.configs.app;

import com.nordara.storm.utilities.XMLParser;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Where a CLOUD_ORIGIN application reads its streams from:
 * <CloudAPISettings host port isSSL><Token>...</Token></CloudAPISettings>. Other application
 * types leave the element out, which leaves every value empty.
 */
public class CloudAPISettings {
    private String hostname;
    private int port;
    private boolean isSSL = false;
    private String token;

    public CloudAPISettings(NodeList nodeList) {
        Node apiNode = XMLParser.getNode("CloudAPISettings", nodeList);
        if (apiNode != null) {
            hostname = XMLParser.getNodeAttr("host", apiNode);
            port = Integer.parseInt(XMLParser.getNodeAttr("port", apiNode));
            isSSL = String.valueOf(XMLParser.getNodeAttr("isSSL", apiNode)).equalsIgnoreCase("true");
            token = XMLParser.getNodeValue("Token", apiNode.getChildNodes()).trim();
        }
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

    public String getToken() {
        return token;
    }
}
