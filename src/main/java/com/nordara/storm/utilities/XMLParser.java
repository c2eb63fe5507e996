package com.nordara.storm.utilities;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Lookups on DOM nodes as the settings classes read them.
 */
public class XMLParser {

	/**
	 * First node of the list with the given name, or null.
	 */
	public static Node getNode(String name, NodeList nodes) {
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeName().equals(name)) {
				return nodes.item(i);
			}
		}
		return null;
	}

	/**
	 * Value of the node's attribute, or null when the node or the attribute is absent.
	 */
	public static String getNodeAttr(String attrName, Node node) {
		if (node == null) {
			return null;
		}
		NamedNodeMap attributes = node.getAttributes();
		if (attributes == null) {
			return null;
		}
		Node attribute = attributes.getNamedItem(attrName);
		return attribute == null ? null : attribute.getNodeValue();
	}

	/**
	 * Text of the first node of the list with the given name: "" for an empty element, null when
	 * there is no such node.
	 */
	public static String getNodeValue(String name, NodeList nodes) {
		Node node = getNode(name, nodes);
		if (node == null) {
			return null;
		}
		return node.getTextContent();
	}
}
