/*
 * Holds two muxer flags, either passed in directly or read once from the element's children, and
 * returns them unchanged.
 */
package com.nordara.storm.configs.app;

import com.nordara.storm.utilities.XMLParser;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * MP4 muxer settings (<MP4MuxerSettings><VariableFPS><KeyFrameCompensation>). Only "true" turns
 * a flag on, so the template's "auto" reads as false; both are off without the element.
 */
public class MP4MuxerSettings {
    private boolean variableFPS = false;
    private boolean keyFrameCompensation = false;

    public MP4MuxerSettings(boolean variableFPS, boolean keyFrameCompensation) {
        this.variableFPS = variableFPS;
        this.keyFrameCompensation = keyFrameCompensation;
    }

    public MP4MuxerSettings(NodeList nodeList) {
        Node muxerNode = XMLParser.getNode("MP4MuxerSettings", nodeList);
        if (muxerNode != null) {
            // String.valueOf turns a null value into "null" instead of throwing, and trim plus
            // equalsIgnoreCase accept " TRUE " as on; any other text, including a missing child,
            // leaves the flag off.
            variableFPS = String.valueOf(XMLParser.getNodeValue("VariableFPS", muxerNode.getChildNodes())).trim().equalsIgnoreCase("true");
            keyFrameCompensation = String.valueOf(XMLParser.getNodeValue("KeyFrameCompensation", muxerNode.getChildNodes())).trim().equalsIgnoreCase("true");
        }
    }

    public boolean getIfVariableFPS() {
        return variableFPS;
    }

    public boolean getIfKeyFrameCompensation() {
        return keyFrameCompensation;
    }
}
