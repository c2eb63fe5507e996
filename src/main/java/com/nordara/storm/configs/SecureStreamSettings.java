/*
 * Holds secure-stream settings: an enabled flag, whether to check the viewer IP, a password and a
 * timeout. They come from constructor arguments or from the "SecureStream" child of an XML node
 * list. In the XML, enabled is an attribute and the rest are child element text.
 */
package com.nordara.storm.configs;

import com.nordara.storm.utilities.XMLParser;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SecureStreamSettings {
	
	private boolean isEnabled;
	
	private boolean checkViewerIP;
	
	private String password;
	
	private int timeoutTime;
		
	/**
	 * The isSecureStreamIPCheck argument is stored as checkViewerIP.
	 */
	SecureStreamSettings(boolean isEnabled, boolean isSecureStreamIPCheck, String password, int timeoutTime) {
		
		this.isEnabled = isEnabled;
		this.checkViewerIP = isSecureStreamIPCheck;
		this.password = password;
		this.timeoutTime = timeoutTime;
		
	}
	
	SecureStreamSettings(NodeList nodeList) {
		
		Node secureStream = XMLParser.getNode("SecureStream", nodeList);
		NodeList nodes = secureStream.getChildNodes();
		
		this.isEnabled = XMLParser.getNodeAttr("enabled", secureStream).equalsIgnoreCase("true") ? true : false;
		this.password = XMLParser.getNodeValue("password", nodes);
		// As with enabled, only "true" in any letter case sets the flag, and any other text gives
		// false.
		this.checkViewerIP = XMLParser.getNodeValue("checkIP", nodes).equalsIgnoreCase("true") ? true : false;
		
		// The timeout text must parse as an int, or NumberFormatException ends construction. The
		// unit of the value is not fixed by this class.
		this.timeoutTime = Integer.parseInt(XMLParser.getNodeValue("timeout", nodes));
		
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
	
	public int getTimeoutTime() {
		return timeoutTime;
	}
	
	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}
	
	public void setCheckViewerIP(boolean checkViewerIP) {
		this.checkViewerIP = checkViewerIP;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public void setTimeoutTime(int timeoutTime) {
		this.timeoutTime = timeoutTime;
	}
	
}
