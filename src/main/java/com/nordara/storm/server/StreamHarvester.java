/*
 * Asks the server core's video stream collection to drop a given stream, discarding any exception
 * that the removal throws.
 */
package com.nordara.storm.server;

import com.nordara.storm.server.sockets.VideoStream;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class StreamHarvester {
	private Logger logger;
	private StreamingServerCore serverCore;
	private Timer statTimer; 
	private TimerTask statTask;
	public StreamHarvester (StreamingServerCore serverCore) {
		
	}
	
	/**
	 * Every exception is caught and ignored, so callers cannot tell whether removal happened.
	 */
	public void tryKillingStream (VideoStream videoStream) {
		try {
			serverCore.getVideoStreamCollection().removeStreamByObject(videoStream);
		} catch (Exception e) {
			
		}
	}
}
