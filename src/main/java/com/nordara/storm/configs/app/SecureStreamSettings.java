package com.nordara.storm.configs.app;

import com.nordara.storm.utilities.XMLParser;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Secure stream settings (<SecureStream enabled>): viewers need a token made from the password,
 * the time and, with CheckViewerIP, their address; a token lives TokenLifespan seconds. Without
 * the element the feature is off.
 */
public class SecureStreamSettings {
    private boolean isEnabled = false;
    private boolean checkViewerIP = false;
    private String password = "";
    private int tokenLifespan = 0;

    public SecureStreamSettings(boolean isEnabled, boolean checkViewerIP, String password, int tokenLifespan) {
        this.isEnabled = isEnabled;
        this.checkViewerIP = checkViewerIP;
        this.password = password;
        this.tokenLifespan = tokenLifespan;
    }

    public SecureStreamSettings(NodeList nodeList) {
        Node secureStream = XMLParser.getNode("SecureStream", nodeList);
        if (secureStream != null) {
            NodeList nodes = secureStream.getChildNodes();
            isEnabled = String.valueOf(XMLParser.getNodeAttr("enabled", secureStream)).equalsIgnoreCase("true");
            password = XMLParser.getNodeValue("Password", nodes);
            checkViewerIP = String.valueOf(XMLParser.getNodeValue("CheckViewerIP", nodes)).equalsIgnoreCase("true");
            tokenLifespan = Integer.parseInt(XMLParser.getNodeValue("TokenLifespan", nodes).trim());
        }
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public boolean isCheckViewerIP() {
        return checkViewerIP;
    }

    public String getPassword() {
        return password;
    }

    public int getTokenLifespan() {
        return tokenLifespan;
    }
}
