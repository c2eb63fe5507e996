package com.nordara.storm;

import com.nordara.storm.ffmpeg.FFMPEGManager;
import com.nordara.storm.licensing.LicenseManager;
import com.nordara.storm.logger.WALogger;
import com.nordara.storm.metric.MetricAnalyser;
import com.nordara.storm.server.ApplicationManager;
import com.nordara.storm.server.StormStreamingServer;
import com.nordara.storm.server.ThreadPoolManager;
import com.nordara.storm.service.ShowupService;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
		MetricAnalyser.initialize();
		FFMPEGManager.initialize();
		AuthPublish.initialize(rootDirectory);
		ApplicationManager.initialize();
		StormStreamingServer.initialize();

		Runtime.getRuntime().addShutdownHook(new Thread(Main::shutdown, "ShutdownHook"));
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

	/**
	 * Starts this server again as a new process with the same command line. It waits a second so
	 * that the answer that asked for it goes out, closes the sockets so the new process can take
	 * the ports, and ends this one.
	 */
	public static void restart() {
		Thread restarter = new Thread(() -> {
			try {
				Thread.sleep(1000);
				shutdown();
				ProcessHandle.Info info = ProcessHandle.current().info();
				List<String> command = new ArrayList<>();
				command.add(info.command().orElseThrow());
				command.addAll(List.of(info.arguments().orElse(new String[0])));
				new ProcessBuilder(command).inheritIO().start();
			} catch (Exception e) {
				System.err.println("Restart failed: " + e.getMessage());
			}
			System.exit(0);
		}, "Restart");
		restarter.start();
	}

	private static void shutdown() {
		StormStreamingServer.shutdown();
		ApplicationManager.shutdown();
		ThreadPoolManager.shutdown();
	}
}
