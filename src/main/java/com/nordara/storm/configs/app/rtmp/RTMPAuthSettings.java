/*
 * Reads publish authorization once in the constructor: the enabled flag, the type mapped from its
 * name, and the allowed entries that readAuthItems gathers into a map. Without the element the
 * defaults hold: disabled, UNKNOWN type, empty source target and no entries. The three-argument
 * constructor sets the flag, type and source target directly and leaves the map empty.
 */
package com.nordara.storm.configs.app.rtmp;

import com.nordara.storm.configs.PublishAuthItem;
import com.nordara.storm.utilities.XMLParser;

import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Publish authorization (<Authorization enabled type>) with its <auth username password> or
 * <auth token> entries, keyed by username or by token.
 */
public class RTMPAuthSettings {
    private boolean isEnabled = false;
    private RTMPAuthType type = RTMPAuthType.UNKNOWN;
    private String sourceTarget = "";
    private final HashMap<String, PublishAuthItem> authUserItems = new HashMap<>();

    public RTMPAuthSettings(boolean isEnabled, RTMPAuthType type, String sourceTarget) {
        this.isEnabled = isEnabled;
        this.type = type;
        this.sourceTarget = sourceTarget;
    }

    public RTMPAuthSettings(NodeList nodeList) {
        Node authNode = XMLParser.getNode("Authorization", nodeList);
        if (authNode != null) {
            isEnabled = String.valueOf(XMLParser.getNodeAttr("enabled", authNode)).equalsIgnoreCase("true");
            // Matching uses the lowercased attribute, so "Global" maps to GLOBAL; a missing type
            // becomes "null" through String.valueOf and, like any unlisted name, ends up as
            // UNKNOWN.
            switch (String.valueOf(XMLParser.getNodeAttr("type", authNode)).toLowerCase()) {
                case "local":
                    type = RTMPAuthType.LOCAL;
                    break;
                case "global":
                    type = RTMPAuthType.GLOBAL;
                    break;
                case "managed":
                    type = RTMPAuthType.MANAGED;
                    break;
                case "request":
                    type = RTMPAuthType.REQUEST;
                    break;
                default:
                    type = RTMPAuthType.UNKNOWN;
                    break;
            }
            readAuthItems(authNode.getChildNodes(), authUserItems);
        }
    }

    /**
     * Adds every <auth> element of the list to the map: a token entry under its token, a user
     * entry under its username.
     */
    public static void readAuthItems(NodeList nodes, HashMap<String, PublishAuthItem> items) {
        // On one element a token attribute wins over username and password. A repeated key
        // replaces the earlier entry, so the last element with a given username or token is the
        // one kept.
        for (int i = 0; i < nodes.getLength(); i++) {
            Node item = nodes.item(i);
            if (item.getNodeName().equals("auth")) {
                String token = XMLParser.getNodeAttr("token", item);
                if (token != null) {
                    items.put(token, new PublishAuthItem(token, null));
                } else {
                    String username = XMLParser.getNodeAttr("username", item);
                    items.put(username, new PublishAuthItem(username, XMLParser.getNodeAttr("password", item)));
                }
            }
        }
    }

    public boolean getIfEnabled() {
        return isEnabled;
    }

    public RTMPAuthType getType() {
        return type;
    }

    public String getSourceTarget() {
        return sourceTarget;
    }

    /**
     * The map itself is returned, so changes a caller makes to it alter these settings.
     */
    public HashMap<String, PublishAuthItem> getAuthUserItems() {
        return authUserItems;
    }
}
