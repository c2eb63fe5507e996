/*
 * Runs the video buffer's synthesize step on its own thread, while producers push FLV packets into
 * this task's queue through add. On success or failure the queue is then cleared and released, and
 * add starts returning false.
 */
package com.nordara.storm.server.sockets.threads;

import com.nordara.media.muxer.containers.flv.iso.AbstractFLVPacket;
import com.nordara.storm.server.sockets.buffer.IVideoBuffer;
import com.nordara.storm.server.sockets.buffer.RawQueuePoision;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class MuxerTask implements Runnable {

	private IVideoBuffer userVideoBuffer;
	private volatile BlockingQueue<AbstractFLVPacket> flvPacketsBuffer;
	private final Boolean isRemoved = false;

	public MuxerTask(IVideoBuffer videoBuffer) {
		userVideoBuffer = videoBuffer;
		flvPacketsBuffer = new LinkedBlockingQueue<AbstractFLVPacket>();
	}

	@Override
	public void run() {
		try{
			userVideoBuffer.synthesize();
		}catch(RuntimeException e){
			delete();	
		}catch(Exception e){
			delete();
		}finally{
			cleanUp();
		}
	}

	/**
	 * A single read of the volatile field keeps the null check and the add on the same queue even
	 * if cleanUp runs concurrently.
	 */
	public Boolean add(AbstractFLVPacket flvPacket) {
		BlockingQueue<AbstractFLVPacket> buffer = flvPacketsBuffer;
		if(buffer != null && !isRemoved) {
			return buffer.add(flvPacket);
		}
		return false;
	}

	public BlockingQueue<AbstractFLVPacket> getRawPacketsBuffer() {
		return flvPacketsBuffer;
	}

	/**
	 * Cleanup runs first and the poison marker then goes into the held reference, so a consumer
	 * still blocked on that queue is woken by the marker.
	 */
	public void delete() {
		BlockingQueue<AbstractFLVPacket> buffer = flvPacketsBuffer;
		cleanUp();
		buffer.add(new RawQueuePoision());
	}

	public void cleanUp() {
		if(flvPacketsBuffer != null)
			flvPacketsBuffer.clear();
		flvPacketsBuffer = null;
		userVideoBuffer = null;
	}
}
