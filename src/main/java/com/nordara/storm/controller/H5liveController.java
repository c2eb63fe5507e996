package com.nordara.storm.controller;

import com.nordara.urlrouter.SmartRouter;

import org.apache.logging.log4j.LogManager;

/**
 * The H5Live playback controller. It has no routes of its own: its playback runs through
 * StormController's WebSocket and HLS routes.
 */
public class H5liveController extends AbstractController implements ITrafficController {

	public static void initialize(SmartRouter router) {
		logger = LogManager.getLogger(H5liveController.class);
	}
}
