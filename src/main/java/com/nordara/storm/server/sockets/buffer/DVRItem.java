/*
 * Wraps one FLV packet as a node of the DVR chain, caching its size, its timestamp and whether it
 * is a video key frame, and holding the link to the next node.
 */
package com.nordara.storm.server.sockets.buffer;

import com.nordara.media.muxer.codecs.video.VideoFrameType;
import com.nordara.media.muxer.containers.flv.iso.AbstractFLVPacket;
import com.nordara.media.muxer.containers.flv.iso.FLVVideo;

public class DVRItem {

	private DVRItem nextElement;
	private int dataSize;
	private long packetTime;
	private boolean isKeyFrame;
	private AbstractFLVPacket flvPacket;
	
	private int orderID = 0;
	
	public DVRItem(AbstractFLVPacket flvPacket, long packetTime){
		
		this.dataSize = 0;
		this.packetTime = 0;
		this.isKeyFrame = false;
		this.flvPacket = null;
		
		// Type 1 is handled as video; packets of any other type are never key frames.
		if (flvPacket.getPacketType() == 1)
			this.isKeyFrame = (((FLVVideo)flvPacket).getFrameType() == VideoFrameType.KEYFRAME);
		
		this.flvPacket = flvPacket;
		this.dataSize = flvPacket.getDataSize();
		this.packetTime = packetTime;
	}
	
	/**
	 * Links only once: a second call leaves the existing link in place and returns false.
	 */
	public boolean setNextItem(DVRItem nextElement){
		
		if (this.nextElement == null){
			this.nextElement = nextElement;
			return true;
		} else return false;
	}
	
	public void setOrderID(int number){
		orderID = number;
	}
	
	public long getPacketTime(){
		return packetTime;
	}
	
	public DVRItem getNextElement(){
		return nextElement;
	}
	
	public int getDataSize(){
		return dataSize;
	}
	
	public boolean isKeyFrame(){
		return isKeyFrame;
	}
	
	public AbstractFLVPacket getFlvPacket(){
		return flvPacket;
	}
	
	public int getOrderID(){
		return orderID;
	}
	
	/**
	 * Clears the link and the packet, so this node no longer keeps either reachable.
	 */
	public void delete(){
		nextElement = null;
		flvPacket = null;
	}
}
