package com.nordara.storm.server.threads.factories;

import com.nordara.sockets.util.NamedThreadFactory;

/**
 * Names the threads of the transport pool.
 */
public class TransportTaskFactory extends NamedThreadFactory {

	public TransportTaskFactory() {
		super("TransportThread");
	}
}
