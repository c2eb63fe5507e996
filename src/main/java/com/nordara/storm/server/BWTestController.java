/*
 * Keeps one process-wide list of BWUnit objects that callers register and unregister through
 * static methods, each guarded by a single shared lock.
 */
package com.nordara.storm.server;

import com.nordara.storm.server.sockets.buffer.BWUnit;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.log4j.Logger;

public class BWTestController {
	
	private static Object syncObj = new Object();
	
	private Logger logger;
	private StreamingServerCore serverCore;
	private Timer statTimer; 
	private TimerTask statTask;
	
	/**
	 * Static, so all controller instances and static callers share these units.
	 */
	private static Vector<BWUnit> bwUnitContainer = new Vector<BWUnit>();
	public BWTestController (StreamingServerCore serverCore) {
		this.serverCore = serverCore;
		this.logger = Logger.getLogger(StreamHarvester.class);
	}
	
	public static void addBWUnit(BWUnit newUnit) {
		synchronized (syncObj) {
			BWTestController.bwUnitContainer.add(newUnit);
		}
	}
	/**
	 * Removes only the first equal entry; an absent unit leaves the list unchanged.
	 */
	public static void removeBWUnit(BWUnit unit) {
		synchronized (syncObj) {
			BWTestController.bwUnitContainer.remove(unit);
		}
	}
	
}
