/*
 * Loads the global publish list at startup into a static map that getAuthUserItems returns.
 * initialize first makes sure the file exists, then parses it and fills a fresh map from the
 * AuthPublish element's children. It assigns the shared map only at the end, whether the read
 * worked or not.
 */
package com.nordara.storm;

import com.nordara.storm.configs.PublishAuthItem;
import com.nordara.storm.configs.app.rtmp.RTMPAuthSettings;
import com.nordara.storm.utilities.XMLParser;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The global publish list: the publishers that applications with a "global" authorization type
 * trust. It is read from <configDirectory>/config/auth_publish.xml, which is written from the
 * bundled default when it is absent.
 */
public class AuthPublish {
	public final static String AUTH_FILE_NAME = "auth_publish.xml";
	/**
	 * Replaced whole by initialize, never edited here; callers get this map itself, not a copy.
	 */
	private static HashMap<String, PublishAuthItem> authUserItems = new HashMap<String, PublishAuthItem>();

	/**
	 * Returns false (and keeps an empty list) when the file cannot be written or read.
	 */
	public static boolean initialize(String configDirectory) {
		Logger log = LogManager.getLogger(AuthPublish.class);
		File file = new File(configDirectory + File.separator + Config.CONFIG_FOLDER_NAME + File.separator + AUTH_FILE_NAME);
		HashMap<String, PublishAuthItem> items = new HashMap<String, PublishAuthItem>();

		try {
			if (!file.exists()) {
				log.info(AUTH_FILE_NAME + " does not exist - creating one!");
				// Creates config/ under a new root; the result is not checked, so a missing folder
				// shows up as the copy's exception.
				file.getParentFile().mkdirs();
				// The default is read from the classpath root; if it is absent the stream is null,
				// Files.copy throws and the catch returns false.
				try (InputStream template = AuthPublish.class.getResourceAsStream("/" + AUTH_FILE_NAME)) {
					Files.copy(template, file.toPath());
				}
			}

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// External entities and entity expansion are off, so parsing reads only this file.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setExpandEntityReferences(false);
			Document doc = dbFactory.newDocumentBuilder().parse(file);
			Node root = XMLParser.getNode("AuthPublish", doc.getChildNodes());

			RTMPAuthSettings.readAuthItems(root.getChildNodes(), items);
			// Assigned only after every item is read, so readers never see a map still being
			// filled.
			authUserItems = items;
			log.info("AuthPublish :: " + items.size() + " global publish item(s) read from " + file.getPath());
			return true;
		} catch (Exception e) {
			log.error("Error reading " + file.getPath() + " :: " + e.getMessage());
			authUserItems = items;
			return false;
		}
	}

	public static HashMap<String, PublishAuthItem> getAuthUserItems() {
		return authUserItems;
	}
}
