package com.nordara.storm.configs;

import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.storm.utilities.XMLParser;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * One socket from <VHost host port isSSL>: its comma-separated <Protocols> (any case) and, with
 * SSL, the JKS <Certificate path password>. Without SSL the certificate values are kept as they
 * stand and never used.
 */
public class VHostSettings {
	private final String host;
	private final int port;
	private final boolean isSSL;
	private final DataProtocol[] protocols;
	private final String certificatePath;
	private final String certificatePassword;

	public VHostSettings(Node node) throws Exception {
		host = XMLParser.getNodeAttr("host", node);
		port = Integer.parseInt(XMLParser.getNodeAttr("port", node));
		isSSL = String.valueOf(XMLParser.getNodeAttr("isSSL", node)).equalsIgnoreCase("true");

		ArrayList<DataProtocol> protocolList = new ArrayList<DataProtocol>();
		String[] labels = XMLParser.getNodeValue("Protocols", node.getChildNodes()).split(",");
		for (int i = 0; i < labels.length; i++) {
			if (!labels[i].trim().isEmpty()) {
				// An unknown name throws IllegalArgumentException, which fails the whole read.
				DataProtocol protocol = DataProtocol.valueOf(labels[i].trim().toUpperCase());
				if (!protocolList.contains(protocol)) {
					protocolList.add(protocol);
				}
			}
		}
		protocols = protocolList.toArray(new DataProtocol[protocolList.size()]);

		Node certificate = XMLParser.getNode("Certificate", node.getChildNodes());
		certificatePath = XMLParser.getNodeAttr("path", certificate);
		certificatePassword = XMLParser.getNodeAttr("password", certificate);
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public boolean isSSL() {
		return isSSL;
	}

	public DataProtocol[] getProtocols() {
		return protocols;
	}

	/**
	 * The protocols as "RTMP, WEBSOCKETS".
	 */
	public String getLabeledProtocols() {
		String output = "";
		for (int i = 0; i < protocols.length; i++) {
			output += (i > 0 ? ", " : "") + protocols[i].name();
		}
		return output;
	}

	public String getCertificatePath() {
		return certificatePath;
	}

	public String getCertificatePassword() {
		return certificatePassword;
	}
}
