/*
 * Holds per-application settings: a name, three boolean flags, and DVR, record and secure-stream
 * sub-settings. The Node constructor reads them all from one XML element. The name comes from an
 * attribute, the flags from child element text, and each sub-settings object parses the same child
 * list on its own.
 */
package com.nordara.storm.configs;

import com.nordara.storm.utilities.XMLParser;

import org.w3c.dom.Node;

public class ApplicationSettings {
	
	private String name;
	
	private DVRSettings dvrSettings;
	
	private RecordSettings recordSettings;
	
	private SecureStreamSettings secureStreamSettings;
	
	private boolean keepEmptyStreamsAlive;

	private boolean variableFPS;

	private boolean keyFrameCompensation;
	
	/**
	 * Builds from ready values. It leaves variableFPS and keyFrameCompensation at false, and no
	 * setters exist for them or for recordSettings.
	 */
	ApplicationSettings (String name, DVRSettings dvrSettings, 
			SecureStreamSettings secureStreamSettings, 
			boolean keepEmptyStreamsAlive, RecordSettings recordSettings) {
		
		this.name = name;
		this.dvrSettings = dvrSettings;
		this.secureStreamSettings = secureStreamSettings;
		this.keepEmptyStreamsAlive = keepEmptyStreamsAlive;
		this.recordSettings = recordSettings;

	}
	
	public ApplicationSettings(Node node) {
		
		this.name = XMLParser.getNodeAttr("name", node);
		
		this.secureStreamSettings = new SecureStreamSettings(node.getChildNodes());
		this.dvrSettings = new DVRSettings(node.getChildNodes());
		
		// Only the text "true" in any letter case yields true, so "TRUE" or "True" count and any
		// other text gives false. The two flags below follow the same rule.
		this.keepEmptyStreamsAlive = XMLParser.getNodeValue("KeepEmptyStreamsAlive", node.getChildNodes()).equalsIgnoreCase("true") ? true : false;
		this.variableFPS = XMLParser.getNodeValue("VariableFPS", node.getChildNodes()).equalsIgnoreCase("true") ? true : false;
		this.keyFrameCompensation = XMLParser.getNodeValue("KeyFrameCompensation", node.getChildNodes()).equalsIgnoreCase("true") ? true : false;
		
		this.recordSettings = new RecordSettings(node.getChildNodes());
		
	}
	
	public String getName() {
		return name;
	}

	public DVRSettings getDvrSettings() {
		return dvrSettings;
	}

	public SecureStreamSettings getSecureStreamSettings() {
		return secureStreamSettings;
	}

	public RecordSettings getRecordSettings() {
		return recordSettings;
	}

	public boolean isKeepEmptyStreamsAlive() {
		return keepEmptyStreamsAlive;
	}

	public boolean isVariableFPS() {
		return variableFPS;
	}

	public boolean isKeyFrameCompensation() {
		return keyFrameCompensation;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public void setDvrSettings(DVRSettings dvrSettings) {
		this.dvrSettings = dvrSettings;
	}

	public void setSecureStreamSettings(SecureStreamSettings secureStreamSettings) {
		this.secureStreamSettings = secureStreamSettings;
	}

	public void setKeepEmptyStreamsAlive(boolean keepEmptyStreamsAlive) {
		this.keepEmptyStreamsAlive = keepEmptyStreamsAlive;
	}
	
}
