package com.nordara.storm.utilities;

import java.util.HashMap;

/**
 * Splits an RTMP address such as rtmp://host:1935/app/stream into its parts.
 */
public class RTMPURLStripper {

	/**
	 * Keys: protocol, hostname, port (1935 when absent; 443 for rtmps), applicationName (the
	 * first path segment) and streamName (the rest of the path, query included).
	 */
	public static HashMap<String, String> strip(String url) {
		HashMap<String, String> output = new HashMap<>();
		String rest = url.trim();
		String protocol = "rtmp";

		if (rest.contains("://")) {
			protocol = rest.substring(0, rest.indexOf("://")).toLowerCase();
			rest = rest.substring(rest.indexOf("://") + 3);
		}

		String hostPart = rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest;
		String path = rest.contains("/") ? rest.substring(rest.indexOf('/') + 1) : "";
		String hostname = hostPart;
		String port = protocol.equals("rtmps") ? "443" : "1935";

		if (hostPart.contains(":")) {
			hostname = hostPart.substring(0, hostPart.lastIndexOf(':'));
			port = hostPart.substring(hostPart.lastIndexOf(':') + 1);
		}

		String applicationName = path.contains("/") ? path.substring(0, path.indexOf('/')) : path;
		String streamName = path.contains("/") ? path.substring(path.indexOf('/') + 1) : "";

		output.put("protocol", protocol);
		output.put("hostname", hostname);
		output.put("port", port);
		output.put("applicationName", applicationName);
		output.put("streamName", streamName);

		return output;
	}
}
