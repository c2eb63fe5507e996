package com.nordara.storm;

import com.nordara.storm.ffmpeg.FFMPEGManager;
import com.nordara.storm.licensing.LicenseManager;
import com.nordara.storm.logger.WALogger;
import com.nordara.storm.server.ApplicationManager;
import com.nordara.storm.server.ThreadPoolManager;
import com.nordara.storm.service.ShowupService;

import java.io.File;
import java.util.Date;

/**
 * Starts the streaming server. The only argument is the root folder that holds config/,
 * license/ and logs/ (the working directory when none is given); files served under /file/ are
 * taken from its files/ folder.
 */
public class Main {
	/**
	 * The licence check; it stays on.
	 */
	public static final boolean START_LICENSING_MODULE = true;

	private static Date startDate;
	private static String rootDirectory;

	public static void main(String[] args) {
		startDate = new Date();
		rootDirectory = new File(args.length > 0 ? args[0] : System.getProperty("user.dir")).getAbsolutePath();

		// the logger must be set up before any class asks for one
		WALogger.initialize(rootDirectory);

		if (!Config.readServerConfig(rootDirectory)) {
			System.err.println("Could not read the configuration - shutting down!");
			System.exit(1);
		}

		LicenseManager.initialize(rootDirectory);
		ShowupService.initialize();
		ThreadPoolManager.initialize();
		FFMPEGManager.initialize();
		AuthPublish.initialize(rootDirectory);
		ApplicationManager.initialize();
	}

	public static Date getStartDate() {
		return startDate;
	}

	/**
	 * The folder /file/:filename serves.
	 */
	public static String getDefaultLocation() {
		return rootDirectory + File.separator + "files";
	}
}
