/*
 * Holds whether DVR is on and its cache size, taken either from explicit values or from the
 * element parsed once; without the element it stays off with a cache of 0.
 */
package com.nordara.storm.configs.app;

import com.nordara.storm.utilities.XMLParser;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DVR settings (<DVRSettings enabled><CacheSize>); off without the element.
 */
public class DVRSettings {
    private boolean isEnabled = false;
    private int cacheSize = 0;

    public DVRSettings(boolean isEnabled, int cacheSize) {
        this.isEnabled = isEnabled;
        this.cacheSize = cacheSize;
    }

    /**
     * Once the element exists, CacheSize is required: after surrounding whitespace is trimmed,
     * Integer.parseInt throws on a value that is not a number.
     */
    public DVRSettings(NodeList nodeList) {
        Node dvrNode = XMLParser.getNode("DVRSettings", nodeList);
        if (dvrNode != null) {
            isEnabled = String.valueOf(XMLParser.getNodeAttr("enabled", dvrNode)).equalsIgnoreCase("true");
            cacheSize = Integer.parseInt(XMLParser.getNodeValue("CacheSize", dvrNode.getChildNodes()).trim());
        }
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public int getCacheSize() {
        return cacheSize;
    }
}
