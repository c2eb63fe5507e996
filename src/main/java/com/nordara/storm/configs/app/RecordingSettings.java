package com.nordara.storm.configs.app;

import com.nordara.storm.utilities.XMLParser;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Recording settings (<RecordingSettings enabled>): the folder files go to, the write cache in
 * MiB, an optional storage limit in MB and whether the oldest files are removed to stay under
 * it. Off without the element.
 */
public class RecordingSettings {
    private boolean isEnabled = false;
    private String recordPath = "";
    private int cacheSize = 1;
    private int maxStorageSize = 0;
    private boolean removeOldFiles = false;

    public RecordingSettings(NodeList nodeList) {
        Node recordingNode = XMLParser.getNode("RecordingSettings", nodeList);
        if (recordingNode != null) {
            NodeList nodes = recordingNode.getChildNodes();
            isEnabled = String.valueOf(XMLParser.getNodeAttr("enabled", recordingNode)).equalsIgnoreCase("true");
            recordPath = XMLParser.getNodeValue("SavePath", nodes).trim();
            cacheSize = Integer.parseInt(XMLParser.getNodeValue("CacheSize", nodes).trim());
            // MaxStorageSize and RemoveOldFiles may be left out.
            String maxStorage = XMLParser.getNodeValue("MaxStorageSize", nodes);
            if (maxStorage != null && !maxStorage.trim().isEmpty()) {
                maxStorageSize = Integer.parseInt(maxStorage.trim());
            }
            removeOldFiles = String.valueOf(XMLParser.getNodeValue("RemoveOldFiles", nodes)).trim().equalsIgnoreCase("true");
        }
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public String getRecordPath() {
        return recordPath;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    /**
     * True when a storage limit above 0 is set.
     */
    public boolean getIfMaxStorageSize() {
        return maxStorageSize > 0;
    }

    public int getMaxStorageSize() {
        return maxStorageSize;
    }

    public boolean getIfRemoveOldFiles() {
        return removeOldFiles;
    }
}
