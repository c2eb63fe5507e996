/*
 * Moves FLV packets from a blocking queue to a video stream on a dedicated thread: producers call
 * add, and run takes each packet and hands it to the stream for redistribution. The loop stops on
 * a packet of type zero, an interrupt or delete. It then detaches from the source connection and
 * drops its queue, after which add returns false and isHealthy reports false.
 */
package com.nordara.storm.server.sockets.threads;

import com.nordara.media.muxer.containers.flv.iso.AbstractFLVPacket;
import com.nordara.storm.server.sockets.VideoStream;
import com.nordara.storm.server.sockets.buffer.RawQueuePoision;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class TransportTask implements Runnable {

	private VideoStream videoStream;
	private BlockingQueue<AbstractFLVPacket> rawPacketsBuffer;
	private volatile Boolean isRemoved = false;

	private Boolean encounteredError = false;

	public TransportTask(VideoStream source) {
		videoStream = source;
		rawPacketsBuffer = new LinkedBlockingQueue<AbstractFLVPacket>();
	}

	@Override
	public void run() {
		try{
			Boolean isPoisoned = false;
			while (!isPoisoned && !isRemoved) {
				try{
					AbstractFLVPacket item = rawPacketsBuffer.take();	

					videoStream.redistributePacket(item);

					// The stopping packet is still redistributed before the loop ends, so the
					// stream sees it too.
					if (item.getPacketType() == 0x00) {
						isPoisoned = true;
					}
				}catch(InterruptedException e){
					isPoisoned = true;
				}
			}
		}catch(RuntimeException e){
			encounteredError = true;
			e.printStackTrace();
		}catch(Exception e){
			encounteredError = true;
			System.err.println("CoderThread: Error while reading from remote connection: " + e);
			e.printStackTrace();
		} finally{
			cleanUp();
		}
	}

	public BlockingQueue<AbstractFLVPacket> getRawPacketsBuffer() {
		return rawPacketsBuffer;
	}

	/**
	 * The poison goes in before the flag is set, so a thread blocked in take receives an element
	 * and wakes, since the flag is only checked between packets.
	 */
	public void delete() {
		rawPacketsBuffer.add(new RawQueuePoision());
		isRemoved = true;
	}

	public Boolean add(AbstractFLVPacket flvPacket) {
		BlockingQueue<AbstractFLVPacket> buffer = rawPacketsBuffer;
		if(buffer != null && !isRemoved) {
			return buffer.add(flvPacket);
		}
		return false;
	}

	private void cleanUp() {
		isRemoved = true;
		if(videoStream.getSourceConnection() != null)
			videoStream.getSourceConnection().removeTransportThread();
		
		videoStream = null;
		rawPacketsBuffer.clear();
		rawPacketsBuffer = null;
	}
	
	public Boolean isHealthy() {
		return (!isRemoved && !encounteredError);
	}
}
