/*
 * Packet of type 4 that carries only a text message through the raw packet queue.
 */
package com.nordara.storm.server.sockets.buffer;

import com.nordara.media.muxer.containers.flv.iso.AbstractFLVPacket;

public class RawQueueNotification extends AbstractFLVPacket{

	private String message;
	
	public RawQueueNotification(String message){
		super(4);
		this.message = message;
	}
	
	public String getMessage(){
		return this.message;
	}
}
