/*
 * Holds three static thread pools for muxer, transport and sender tasks, each sized from Config's
 * thread settings. initialize must run before any getter is used, because the getters return null
 * until then. RTMPClient submits its TransportTask to the transport pool.
 */
package com.nordara.storm.server.sockets;

import com.nordara.storm.Config;
import com.nordara.storm.server.sockets.threads.TaskTaskFactory;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskThreadPoolManager {

	private static ThreadPoolExecutor workerThreads;
	private static ThreadPoolExecutor transportThreads;
	private static ThreadPoolExecutor senderThreads;

	public static void initialize() {

		// With an unbounded LinkedBlockingQueue, ThreadPoolExecutor queues extra tasks instead of
		// adding threads, so each pool stays at its core size. The Integer.MAX_VALUE maximum and
		// the 30 second keep-alive have no practical effect.
		workerThreads = new ThreadPoolExecutor(Config.getThreadSettings().getMuxerThreadCount(), Integer.MAX_VALUE, 30,
				TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new TaskTaskFactory());
		transportThreads = new ThreadPoolExecutor(Config.getThreadSettings().getTransportThreadCount(),
				Integer.MAX_VALUE, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new TaskTaskFactory());
		senderThreads = new ThreadPoolExecutor(Config.getThreadSettings().getSenderThreadCount(), Integer.MAX_VALUE,
				30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new TaskTaskFactory());

	}

	public static ThreadPoolExecutor getWorkerThreads() {

		return workerThreads;
	}

	public static ThreadPoolExecutor getTransportThreads() {

		return transportThreads;
	}

	public static ThreadPoolExecutor getSenderThreads() {

		return senderThreads;
	}
}
