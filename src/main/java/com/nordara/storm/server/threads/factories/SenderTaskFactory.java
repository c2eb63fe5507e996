package com.nordara.storm.server.threads.factories;

import com.nordara.sockets.util.NamedThreadFactory;

/**
 * Names the threads of the sender pool.
 */
public class SenderTaskFactory extends NamedThreadFactory {

	public SenderTaskFactory() {
		super("SenderThread");
	}
}
