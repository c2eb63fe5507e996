/*
 * Keeps a reference to a video buffer, but run returns at once without touching it.
 */
package com.nordara.storm.server.sockets.threads;

import com.nordara.storm.server.sockets.buffer.IVideoBuffer;

public class SenderTask implements Runnable {
	private final IVideoBuffer userVideoBuffer;

	public SenderTask(IVideoBuffer videoBuffer) {
		userVideoBuffer = videoBuffer;
	}

	@Override
	public void run() {
	}
}
