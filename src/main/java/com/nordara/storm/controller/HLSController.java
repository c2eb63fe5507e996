package com.nordara.storm.controller;

import com.nordara.storm.streaming.pipeline.harness.HLSControlHarness;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The HLS links handed out to players: each link hash leads to the HLSControlHarness of the
 * WebSocket session that asked for it. Links of closed harnesses are dropped when a new one is
 * added.
 */
public class HLSController {
	private static final ConcurrentHashMap<String, HLSControlHarness> links = new ConcurrentHashMap<>();

	public static void addLink(String linkHash, HLSControlHarness harness) {
		links.values().removeIf(HLSControlHarness::isClosed);
		links.put(linkHash, harness);
	}

	/**
	 * The harness of a link, or null for an unknown link.
	 */
	public static HLSControlHarness getLink(String linkHash) {
		return linkHash == null ? null : links.get(linkHash);
	}
}
