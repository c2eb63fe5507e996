package com.nordara.storm.configs.app;

import com.nordara.storm.utilities.XMLParser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Live transcoding (<LiveTranscoding enabled>): the names of the <Preset name> entries, which
 * refer to the global transcoder presets. Off without the element.
 */
public class LiveTranscodingSettings {
    private boolean isEnabled = false;
    private final List<String> enabledPresets = new ArrayList<>();

    /**
     * Transcoding off, with no presets.
     */
    public LiveTranscodingSettings() {
    }

    public LiveTranscodingSettings(NodeList nodeList) {
        Node transcodingNode = XMLParser.getNode("LiveTranscoding", nodeList);
        if (transcodingNode != null) {
            isEnabled = String.valueOf(XMLParser.getNodeAttr("enabled", transcodingNode)).equalsIgnoreCase("true");
            for (int i = 0; i < transcodingNode.getChildNodes().getLength(); i++) {
                if (transcodingNode.getChildNodes().item(i).getNodeName().equals("Preset")) {
                    enabledPresets.add(XMLParser.getNodeAttr("name", transcodingNode.getChildNodes().item(i)));
                }
            }
        }
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public List<String> getEnabledPresets() {
        return enabledPresets;
    }
}
