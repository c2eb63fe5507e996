/*
 * Contract for a per-client video output: packets come in through pushPacket, synthesize processes
 * them, delete tears it down, and the getters report timing, packet counts and bandwidth.
 */
package com.nordara.storm.server.sockets.buffer;

import com.nordara.media.muxer.containers.flv.iso.AbstractFLVPacket;
import com.nordara.sockets.ISocketConnection;

public interface IVideoBuffer{

	public void pushPacket(AbstractFLVPacket packet);
	public void synthesize() throws InterruptedException;
	public void grabDVRPackage() throws InterruptedException;
	public void delete();
	public boolean isInSeekMode();
	public ISocketConnection getConnection();
	public String getChannelUniq();
	public BWUnit getBWUnit();
	public long getFirstPacketTime();
	public long getLastPacketDeltaTime();
	public int getMuxerPacketCount();
	public int getSenderPacketCount();
}
