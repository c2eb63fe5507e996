/*
 * Holds recording settings: an enabled flag, an output path and a cache size. They are given
 * directly or read from the "Record" child of an XML node list.
 */
package com.nordara.storm.configs;

import com.nordara.storm.utilities.XMLParser;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RecordSettings {
	
	private boolean isEnabled;
	
	private String recordPath;
	
	private int cacheSize = 0;
	
	RecordSettings(boolean isEnabled, String recordPath, int cacheSize) {
		
		this.isEnabled = isEnabled;
		this.recordPath = recordPath;
		this.cacheSize = cacheSize;
		
	}
	
	RecordSettings(NodeList nodeList) {
		
		Node secureStream = XMLParser.getNode("Record", nodeList);
		NodeList nodes = secureStream.getChildNodes();
		
		this.isEnabled = XMLParser.getNodeAttr("enabled", secureStream).equalsIgnoreCase("true") ? true : false;
		// If the lookup yields null, String.valueOf stores the text "null" rather than a null
		// reference.
		this.recordPath = String.valueOf(XMLParser.getNodeValue("path", nodes));
		// Non-numeric text makes Integer.valueOf throw NumberFormatException, and the parsed
		// Integer is unboxed into the int field.
		this.cacheSize = Integer.valueOf(XMLParser.getNodeValue("cacheSize", nodes));
		
		// Negative sizes are clamped to zero, so "-5" becomes 0. The direct constructor and
		// setCacheSize skip this clamp.
		if(this.cacheSize < 0){
			this.cacheSize = 0;
		};
		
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

	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public void setRecordPath(String recordPath) {
		this.recordPath = recordPath;
	}

	public void setCacheSize(int cacheSize) {
		this.cacheSize = cacheSize;
	}
	
}
