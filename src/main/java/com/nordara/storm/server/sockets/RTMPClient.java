/*
 * Pulls a stream from a remote RTMP server as a client and feeds its packets into a VideoStream.
 * The constructor connects and builds the packet cache, DVR buffer and bandwidth unit, then
 * submits a TransportTask to the transport pool. Media is ignored until onStreamMetadata sets the
 * state to STREAMING and creates the encoder with this object as its pipeline. After that, each
 * valid packet is cached, pushed to the encoder, stored in the DVR buffer and counted. A
 * not-found, unpublish or play-error status closes the source: it queues a notification and a
 * poison item for the task, tells the stream, and shuts down.
 */
package com.nordara.storm.server.sockets;

import com.github.faucamp.simplertmp.io.RtmpConnection;
import com.github.faucamp.simplertmp.packets.Audio;
import com.github.faucamp.simplertmp.packets.Video;
import com.nordara.CheckerRtmpImpl;
import com.nordara.media.muxer.IDataPipeline;
import com.nordara.media.muxer.codecs.video.AVCPacketType;
import com.nordara.media.muxer.containers.flv.iso.AbstractFLVPacket;
import com.nordara.media.muxer.containers.flv.iso.FLVAudio;
import com.nordara.media.muxer.containers.flv.iso.FLVVideo;
import com.nordara.media.muxer.containers.flv.metadata.RawMetaData;
import com.nordara.storm.encoder.EncoderV2;
import com.nordara.storm.encoder.parser.NALParser;
import com.nordara.storm.server.sockets.buffer.BWUnit;
import com.nordara.storm.server.sockets.buffer.DVRBuffer;
import com.nordara.storm.server.sockets.buffer.DVRItem;
import com.nordara.storm.server.sockets.buffer.FLVPacketsCache;
import com.nordara.storm.server.sockets.buffer.RawQueueNotification;
import com.nordara.storm.server.sockets.buffer.RawQueuePoision;
import com.nordara.storm.server.sockets.threads.TransportTask;
import com.nordara.storm.server.states.VideoState;

import java.nio.ByteBuffer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RTMPClient extends RtmpConnection implements IDataPipeline, IRTMPConnection {

	/**
	 * A missing stream is retried up to MAX_RETRY_COUNT times, with a pause of 100 ms before each
	 * restart.
	 */
	private static final int RETRY_TIME_DELAY = 100;
	private static final int MAX_RETRY_COUNT = 2;
	private VideoStream videoStream;
	private String streamName;
	private EncoderV2 encoder;
	private FLVPacketsCache cachedFLVPackets;
	public RawMetaData metaData;
	private VideoState sourceState = VideoState.INITIATED;
	private TransportTask transportThread;
	private int videoPacketCount = 0;
	private int audioPacketCount = 0;

	private long receivedBytes = 0;
	private final Logger logger;
	private final boolean shouldLog = false;
	private int retryNum = 0;
	private long connectionStartTime = 0;
	private long lastAbsoluteTimestamp = 0;
	private DVRBuffer dvrBuffer = null;
	BWUnit bwUnit;

	public RTMPClient(String serverURL, String streamName, VideoStream videoStream) {

		super(new CheckerRtmpImpl());
		this.videoStream = videoStream;
		connect2(serverURL, streamName);
		this.streamName = streamName;
		cachedFLVPackets = new FLVPacketsCache();
		logger = LogManager.getLogger(RTMPClient.class);
		transportThread = new TransportTask(videoStream);
		// The DVR buffer takes its on/off flag and its size from the DVR settings of the stream's
		// application, so videoStream must already belong to an application.
		dvrBuffer = new DVRBuffer(videoStream.getVideoApplication().getDvrSettings().isEnabled(),
				videoStream.getVideoApplication().getDvrSettings().getCacheSize());
		bwUnit = new BWUnit();
		// The task is running before any packet arrives. transportPacket recreates it if it has
		// been removed since.
		TaskThreadPoolManager.getTransportThreads().execute(transportThread);
	}

	@Override
	public void attachVideoStream(VideoStream videoStream) {

		this.videoStream = videoStream;
	}

	@Override
	public void onVideoData(Video video, int totalData) {

		// Packets that arrive before metadata are dropped, because encoder is still null until
		// onStreamMetadata runs.
		if (sourceState == VideoState.STREAMING) {
			FLVVideo videoPackage = new FLVVideo(ByteBuffer.wrap(video.getData()), totalData);
			if (videoPackage.isValid()) {
				// Valid video packets get consecutive IDs starting at 0, in arrival order.
				videoPackage.setID(videoPacketCount);
				cachedFLVPackets.add(videoPackage);
				encoder.push(videoPackage);
				videoPacketCount++;
				receivedBytes = receivedBytes + videoPackage.getDataSize();
				if (videoPacketCount == 1)
					connectionStartTime = System.currentTimeMillis();
				// connectionStartTime stays 0 until the first valid video packet.
				lastAbsoluteTimestamp = System.currentTimeMillis() - connectionStartTime;
				dvrBuffer.addNewElement(new DVRItem(videoPackage, System.currentTimeMillis()));
				bwUnit.addReceivedByteSum(videoPackage.getDataSize());
				if (videoPackage.getAVCPacketType() == AVCPacketType.SEQUENCE_HEADER) {

					// extract width, height
					try {

						// The size comes from the SPS in macroblocks of 16 pixels. For example,
						// picWidthInMbsMinus1 = 79 gives 80 * 16 = 1280, and
						// picHeightInMapUnitsMinus1 = 44 gives 45 * 16 = 720. Any exception is
						// swallowed, and metaData keeps its previous width and height.
						NALParser parser = new NALParser();
						metaData.setWidth(Double.valueOf
								((parser.getLatestSeqParamterSet().getPicWidthInMbsMinus1() + 1) * 16));
						metaData.setHeight(Double.valueOf((parser.getLatestSeqParamterSet().getPicHeightInMapUnitsMinus1() + 1) * 16));
					} catch (Exception e) {

					}
				}
			}
		}
	}

	@Override
	public void onAudioData(Audio audio, int totalData) {

		if (sourceState == VideoState.STREAMING) {
			FLVAudio audioPackage = new FLVAudio(ByteBuffer.wrap(audio.getData()), totalData);
			if (audioPackage.isValid()) {
				audioPackage.setID(videoPacketCount);
				cachedFLVPackets.add(audioPackage);
				encoder.push(audioPackage);
				audioPacketCount++;
				receivedBytes = receivedBytes + audioPackage.getDataSize();
				bwUnit.addReceivedByteSum(audioPackage.getDataSize());
				// Until the first video packet sets connectionStartTime, audio keeps
				// lastAbsoluteTimestamp at 0.
				lastAbsoluteTimestamp = connectionStartTime == 0 ? 0 : System.currentTimeMillis() - connectionStartTime;
				dvrBuffer.addNewElement(new DVRItem(audioPackage, System.currentTimeMillis()));
			}
		}
	}

	@Override
	public void onChunkCreation(ByteBuffer container) {

	}

	@Override
	public void transportPacket(AbstractFLVPacket flvPacket) {

		// The field is null after removeTransportThread or delete, and a fresh task is started for
		// the next packet.
		if (transportThread == null) {
			transportThread = new TransportTask(videoStream);
			TaskThreadPoolManager.getTransportThreads().execute(transportThread);
		}
		transportThread.add(flvPacket);
	}

	@Override
	public void onStreamMetadata(RawMetaData rawMetaData) {

		// Metadata is what switches the client into STREAMING. The encoder is built here and given
		// this object as the pipeline for its output.
		sourceState = VideoState.STREAMING;
		metaData = rawMetaData;
		encoder = new EncoderV2(metaData, this);
	}

	@Override
	public void onSourceStatus(String status) {

		switch (status) {

		case "NetStream.Play.StreamNotFound":

			// The first two StreamNotFound events restart the stream instead of closing it. Only
			// the third one closes the source.
			boolean shouldStreamClose = shouldStopWhenNoStream();
			if (shouldStreamClose) {
				sourceState = VideoState.CLOSED;
				if (transportThread != null) {
					// The notification is queued before the poison item, so the task sees the
					// reason before it stops.
					transportThread.add(new RawQueueNotification("NetStream.Play.StreamNotFound"));
					transportThread.add(new RawQueuePoision());
				}
				videoStream.onSourceClosed("StreamNotFound");
				shutdown(false);
			}
			break;

		case "NetStream.Play.UnpublishNotify":

			sourceState = VideoState.CLOSED;
			if (transportThread != null) {
				transportThread.add(new RawQueueNotification("NetStream.Play.UnpublishNotify"));
				transportThread.add(new RawQueuePoision());
			}
			videoStream.onSourceClosed("UnpublishNotify");
			shutdown(false);
			break;

		case "NetStream.Play.Error":

			sourceState = VideoState.CLOSED;
			if (transportThread != null) {

				// A play error is reported to both the task and the stream as UnpublishNotify.
				transportThread.add(new RawQueueNotification("NetStream.Play.UnpublishNotify"));
				transportThread.add(new RawQueuePoision());
			}
			videoStream.onSourceClosed("UnpublishNotify");
			shutdown(false);
			break;
		}
	}

	@Override
	public void onError(String errorMessage) {

		// Unlike the status cases, this leaves sourceState unchanged and does not call shutdown.
		// It only notifies the stream and poisons the task.
		this.errorReason = errorMessage;
		videoStream.onSourceClosed(errorMessage);
		if (transportThread != null)
			transportThread.add(new RawQueuePoision());
	}

	@Override
	public FLVPacketsCache getCachedPackets() {

		return cachedFLVPackets;
	}

	@Override
	public void delete() {

		try {
			// Poison first, then close. Any exception is swallowed, and cleanUp always runs.
			if (transportThread != null)
				transportThread.add(new RawQueuePoision());
			close();
		} catch (Exception e) {

		} finally {
			cleanUp();
		}
	}

	/**
	 * After cleanUp, getCachedPackets returns null and the transport task reference is dropped.
	 */
	private void cleanUp() {

		transportThread = null;
		cachedFLVPackets.clear();
		cachedFLVPackets = null;
	}

	@SuppressWarnings("unused")
	private boolean shouldStopWhenNoStream() {

		boolean shouldTerminate = false;
		if (retryNum < MAX_RETRY_COUNT) {
			retryNum++;
			pause();
			try {
				Thread.sleep(RETRY_TIME_DELAY);
			} catch (InterruptedException e) {
				errorLog.add("Sleep Error");
				onError("Sleep Error");
			}
			restart();
			shouldTerminate = false;
		} else {
			shouldTerminate = true;
		}
		return shouldTerminate;
	}

	@Override
	public RawMetaData getMetaData() {

		return metaData;
	}

	@Override
	public VideoState getVideoState() {

		return sourceState;
	}

	@Override
	public EncoderV2 getEncoder() {

		return encoder;
	}

	@Override
	public long getConnectionStartTime() {

		return connectionStartTime;
	}

	@Override
	public long getLastAbsoluteTimestamp() {

		return lastAbsoluteTimestamp;
	}

	@Override
	public int getReceivedVPackets() {

		return videoPacketCount;
	}

	@Override
	public int getReceivedAPackets() {

		return audioPacketCount;
	}

	/**
	 * Returns the same field as getTransportTask.
	 */
	public TransportTask getTransportThread() {

		return transportThread;
	}

	@Override
	public void removeTransportThread() {

		transportThread = null;
	}

	@Override
	public DVRBuffer getDVRBuffer() {

		return dvrBuffer;
	}

	public String getStreamName() {

		return streamName;
	}

	@Override
	public SourceType getSourceType() {

		return SourceType.RTMP_CLIENT;
	}

	@Override
	public TransportTask getTransportTask() {

		return transportThread;
	}

	@Override
	public long getReceivedBytes() {

		return receivedBytes;
	}

	@Override
	public BWUnit getBWUnit() {
		return bwUnit;
	}
}
