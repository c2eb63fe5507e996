/*
 * Holds whether DVR is on and its cache size. The values are either given directly or read from
 * the "DVR" child element of an XML node list.
 */
package com.nordara.storm.configs;

import com.nordara.storm.utilities.XMLParser;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DVRSettings {

	private boolean isEnabled;
	
	private int cacheSize;
	
	DVRSettings(boolean isEnabled, int cacheSize) {
		
		this.isEnabled = isEnabled;
		this.cacheSize = cacheSize;
		
	}
	
	DVRSettings(NodeList nodeList) {
		
		Node secureStream = XMLParser.getNode("DVR", nodeList);
		NodeList nodes = secureStream.getChildNodes();
		
		this.isEnabled = XMLParser.getNodeAttr("enabled", secureStream).equalsIgnoreCase("true") ? true : false;
		// The cacheSize text must be a decimal integer, or Integer.parseInt throws
		// NumberFormatException. Unlike RecordSettings, no clamp to zero is applied to negative
		// values.
		this.cacheSize = Integer.parseInt(XMLParser.getNodeValue("cacheSize", nodes));
		
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public int getCacheSize() {
		return cacheSize;
	}

	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public void setCacheSize(int cacheSize) {
		this.cacheSize = cacheSize;
	}
	
}
