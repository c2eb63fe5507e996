package com.nordara.storm.server;

import java.nio.ByteBuffer;

/**
 * Base interface for the WrapperHarness implementation
 */
public interface IWrapperHarness
{
	/**
	 * Implementations send packets out and hand back queued ones as ByteBuffers.
	 */
	public void sendPacket(ByteBuffer packet);
	public ByteBuffer getPacketFromQueue();
}
