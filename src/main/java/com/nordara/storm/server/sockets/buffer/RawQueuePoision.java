/*
 * Packet of type 0; HTTPVideoBuffer.synthesize stops when it takes one.
 */
package com.nordara.storm.server.sockets.buffer;

import com.nordara.media.muxer.containers.flv.iso.AbstractFLVPacket;

public class RawQueuePoision extends AbstractFLVPacket{

	public RawQueuePoision(){
		super(0);
	}
}
