package com.nordara.storm.server.threads.factories;

import com.nordara.sockets.util.NamedThreadFactory;

/**
 * Names the threads of the worker pool.
 */
public class WorkerTaskFactory extends NamedThreadFactory {

	public WorkerTaskFactory() {
		super("WorkerThread");
	}
}
