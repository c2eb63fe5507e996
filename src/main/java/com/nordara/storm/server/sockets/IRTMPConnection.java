/*
 * Contract for a source connection that feeds a video stream. It exposes the connection's state,
 * metadata, encoder, packet cache, DVR buffer, bandwidth unit and transport task, and counters for
 * received packets and bytes. It also lets a stream be attached and the connection be deleted or
 * lose its transport task.
 */
package com.nordara.storm.server.sockets;

import com.nordara.media.muxer.containers.flv.metadata.RawMetaData;
import com.nordara.storm.encoder.EncoderV2;
import com.nordara.storm.server.sockets.buffer.BWUnit;
import com.nordara.storm.server.sockets.buffer.DVRBuffer;
import com.nordara.storm.server.sockets.buffer.FLVPacketsCache;
import com.nordara.storm.server.sockets.threads.TransportTask;
import com.nordara.storm.server.states.VideoState;

public interface IRTMPConnection {

	VideoState getVideoState();

	void delete();

	RawMetaData getMetaData();

	EncoderV2 getEncoder();

	FLVPacketsCache getCachedPackets();

	void attachVideoStream(VideoStream videoStream);

	void removeTransportThread();

	DVRBuffer getDVRBuffer();

	long getConnectionStartTime();

	long getLastAbsoluteTimestamp();

	int getReceivedVPackets();

	int getReceivedAPackets();

	long getReceivedBytes();

	SourceType getSourceType();

	TransportTask getTransportTask();
	
	BWUnit getBWUnit();
}
