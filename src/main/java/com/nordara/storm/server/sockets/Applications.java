/*
 * Keeps one shared list of VideoApplication entries in which no two entries have the same
 * application name. The first getInstance call creates and stores the instance, and later calls
 * return it and ignore their argument. add checks the name and appends while holding a lock, so
 * two adds with the same name cannot both succeed.
 */
package com.nordara.storm.server.sockets;

import com.nordara.storm.server.StreamingServerCore;
import com.nordara.storm.server.http.RestController;

import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Applications extends Vector<VideoApplication> {

	private static Applications ref;
	private static final long serialVersionUID = 1L;
	private final Object synchObject = new Object();

	private final Logger logger;
	private final StreamingServerCore serverCore;

	public static Applications getInstance(StreamingServerCore serverCore) {
		Applications controller = null;
		if (ref == null) {
			controller = new Applications(serverCore);
			ref = controller;
		} else {
			controller = ref;
		}
		return controller;
	}

	public Applications(StreamingServerCore serverCore) {

		this.serverCore = serverCore;
		logger = LogManager.getLogger(RestController.class);
	}

	@Override
	public synchronized boolean add(VideoApplication videoApplication) {
		boolean success = false;
		synchronized (synchObject) {
			if (getByName(videoApplication.getApplicationName()) == null) {
				super.add(videoApplication);
				success = true;
			}
		}
		return success;
	}

	/**
	 * Scans every entry and returns the last one whose name equals appName, or null when none
	 * matches.
	 */
	public VideoApplication getByName(String appName) {
		VideoApplication application = null;
		for (int i = 0; i < this.size(); i++)
			if (this.get(i).getApplicationName().equals(appName)) {
				application = this.get(i);
			}
		return application;
	}
}
