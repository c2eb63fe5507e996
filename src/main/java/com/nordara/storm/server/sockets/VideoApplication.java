package com.nordara.storm.server.sockets;

import com.nordara.storm.configs.ApplicationSettings;
import com.nordara.storm.configs.DVRSettings;
import com.nordara.storm.configs.RecordSettings;
import com.nordara.storm.configs.SecureStreamSettings;
import com.nordara.storm.event.SourceException;
import com.nordara.storm.licensing.LicenseManager;
import com.nordara.storm.server.StreamingServerCore;
import com.nordara.utilities.bytes.ByteUtilities;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is for grouping the video streams of one application
 *
 */
public class VideoApplication extends Vector<VideoStream> {

	private final Object synchObject;
	private final Logger logger;

	private String applicationName;

	private SecureStreamSettings secureStreamSettings;
	private DVRSettings dvrSettings;
	private RecordSettings recordSettings;
	private boolean keepEmptyStreamsAlive;

	private boolean variableFPS;
	private boolean keyFrameCompensation;

	private final boolean shouldLog = false;

	private MessageDigest md;

	/**
	 *
	 * @param applicationSettings are the settings of this application
	 */
	public VideoApplication(ApplicationSettings applicationSettings) {

		synchObject = new Object();
		this.applicationName = applicationSettings.getName();
		logger = LogManager.getLogger(VideoApplication.class);
		logger.info("Application: " + applicationName + " has been successfully created!");
		this.secureStreamSettings = applicationSettings.getSecureStreamSettings();
		this.dvrSettings = applicationSettings.getDvrSettings();
		this.recordSettings = applicationSettings.getRecordSettings();
		this.keepEmptyStreamsAlive = applicationSettings.isKeepEmptyStreamsAlive();
		this.variableFPS = applicationSettings.isVariableFPS();
		this.keyFrameCompensation = applicationSettings.isKeyFrameCompensation();
		
		if(secureStreamSettings.isEnabled()) {
			try {
				md = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				logger.error("Could not create MD5 digest");
			}
		}
	}

	/**
	 * Requests the stream with a specific name in the application, or creates
	 * one if it does not exist and RTMP -input is determined
	 *
	 */
	public VideoStream getOrCreateStreamByName(String streamName, String rtmpURL, StreamingServerCore streamServerRef)
			throws SourceException {

		VideoStream element = null;

		synchronized (synchObject) {
			element = getVideoStreamByName(streamName);
			/**
			 * If no stream by this name could be found, we'll create one
			 */
			if (element == null) {
				// Broadcast limit given by the license (-1 means no limit)
				int maxBroadcasts = LicenseManager.getMaxBroadcastCount();
				if (maxBroadcasts == -1 || maxBroadcasts > this.size()) {
					if (rtmpURL != null) {
						element = new VideoStream(streamName, rtmpURL, this, streamServerRef);
					} else {
						element = new VideoStream(streamName, this, streamServerRef);
					}
				}
			}
		}
		return element;
	}

	/**
	 * Removes and deletes the stream with the given URL
	 *
	 */
	public Boolean removeStreamByURL(String streamURL) {

		Boolean wasFound = false;
		synchronized (synchObject) {
			VideoStream videoStream;
			videoStream = getVideoStreamByURLName(streamURL);
			if (videoStream != null) {
				videoStream.delete();
				remove(videoStream);
				wasFound = true;
			}
		}
		return wasFound;
	}

	/**
	 * Removes and deletes the given stream
	 *
	 */
	public Boolean removeStreamByObject(VideoStream videoStream) {
		Boolean wasFound = false;
		
		synchronized (synchObject) {
			try {
			remove(videoStream);
			videoStream.delete();
			wasFound = true;
			}
			catch (Exception e) { 
				// errors while tearing down the stream are ignored
			}
		}
		return wasFound;
	}

	private VideoStream getVideoStreamByURLName(String streamURL) {

		int i;
		VideoStream element = null;

		for (i = 0; i < size(); i++) {
			if (get(i).getStreamURL().equals(streamURL)) {
				element = get(i);
			}
		}
		return element;
	}

	public VideoStream getVideoStreamByName(String streamName) {

		int i;
		VideoStream element = null;

		for (i = 0; i < size(); i++) {
			if (get(i).getStreamName().equals(streamName)) {
				element = get(i);
			}
		}
		return element;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public DVRSettings getDvrSettings() {
		return dvrSettings;
	}
	
	public RecordSettings getRecordSettings() {
		return recordSettings;
	}

	public boolean isTokenValid(String viewerToken, String viewerIP) {
		
		if(!secureStreamSettings.isEnabled()) {
			return true;
		}
		
		if(md == null) {
			logger.error("Message digest is null, cannot validate token!");
			return false;
		}
		
		boolean result = false;
		Date now = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(now);
		calendar.set(Calendar.SECOND, 0);
		long unixTime = calendar.getTimeInMillis() / 1000L - 180;
		
		/**
		 * Every full minute from two minutes before now up to timeoutTime + 1
		 * minutes after now is tried, so small clock differences between
		 * client and server are tolerated.
		 */
		for (int i = 0; i < secureStreamSettings.getTimeoutTime() + 4; i++) {
			unixTime = unixTime + 60;
			String digest = unixTime + secureStreamSettings.getPassword() + (secureStreamSettings.isCheckViewerIP() == true ? viewerIP : "");
			byte[] md5;
			synchronized (md) {
				md5 = md.digest(digest.getBytes(StandardCharsets.UTF_8));
			}
			byte[] token = ByteUtilities.hexStringToByteArray(viewerToken);
			if (Arrays.equals(md5, token)) {
				result = true;
				break;
			}
		}
		return result;
	}

	public boolean isVariableFPS() {
		return variableFPS;
	}
	
	public boolean isKeyFrameCompensation() {
		return keyFrameCompensation;
	}
	
	public boolean isKeepEmptyStreamsAlive() {
		return keepEmptyStreamsAlive;
	}
}
