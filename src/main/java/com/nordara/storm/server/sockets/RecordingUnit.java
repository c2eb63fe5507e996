/*
 * Records a stream to an MP4 file. Once metadata is known, it builds an encoder and an MP4Muxer,
 * both with this object as their pipeline. Packets passed to transportPacket go to the muxer, and
 * muxed chunks come back through onChunkCreation. Chunks collect in an optional in-memory cache
 * and are appended to the record file when the cache fills or on close. Without a cache, each
 * chunk is appended directly. A failed write sets isStopped, and from then on packets are ignored.
 */
package com.nordara.storm.server.sockets;

import com.nordara.media.muxer.IDataPipeline;
import com.nordara.media.muxer.MP4Muxer;
import com.nordara.media.muxer.containers.flv.iso.AbstractFLVPacket;
import com.nordara.media.muxer.containers.flv.metadata.RawMetaData;
import com.nordara.media.muxer.containers.mp4.metadata.MP4Metadata;
import com.nordara.storm.Config;
import com.nordara.storm.configs.RecordSettings;
import com.nordara.storm.encoder.EncoderV2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RecordingUnit implements IDataPipeline {

	private String streamName;
	private String applicationName;
	private boolean isEnabled = false;
	private String recordPath;
	private int cacheSize = 0;
	private String fileName;
	private MP4Muxer muxer;
	private EncoderV2 encoder;
	private VideoStream videoStream;

	private ByteBuffer cacheBuffer;
	private boolean isStopped = false;
	protected final static Logger log = LogManager.getLogger(Config.class);

	public RecordingUnit(String streamName, boolean isEnabled, String recordPath, int cacheSize, Date connectionTime) {

		this.streamName = streamName;
		this.isEnabled = isEnabled;
		this.recordPath = recordPath;
		this.cacheSize = cacheSize;
		SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HHmmss");
		// The file name is streamName followed directly by the connection time as dd-MM-yyyy
		// HHmmss, with no separator. This constructor leaves applicationName and videoStream null.
		fileName = this.streamName + formatter.format(connectionTime);
		if (this.cacheSize > 0)
			cacheBuffer = ByteBuffer.allocate(this.cacheSize * 1024 * 1024);
		if (this.isEnabled) {
			log.info("New Recorder for " + applicationName + "/" + streamName + " has been created!");
		}
	}

	public RecordingUnit(VideoStream videoStream, String streamName, String applicationName,
			RecordSettings recordSettings, Date connectionTime) {

		this.videoStream = videoStream;
		this.streamName = streamName;
		this.applicationName = applicationName;
		isEnabled = recordSettings.isEnabled();
		recordPath = recordSettings.getRecordPath();
		SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HHmmss");
		if (recordSettings.getCacheSize() > 0)
			cacheBuffer = ByteBuffer.allocate(recordSettings.getCacheSize() * 1024 * 1024);
		// This name puts the application name and an underscore in front of streamName before the
		// same timestamp.
		fileName = this.applicationName + "_" + this.streamName + formatter.format(connectionTime);
		if (isEnabled) {
			log.info("New Recorder for " + applicationName + "/" + streamName + " has been created!");
		}
	}

	public void onStreamMetadata(RawMetaData metaData) {

		// When recording is disabled, nothing is built and muxer stays null.
		if (!isEnabled)
			return;
		encoder = new EncoderV2(metaData, this);
		muxer = new MP4Muxer(new MP4Metadata(metaData), this, encoder.getFrameRateController(), true, true);
	}

	@Override
	public void onChunkCreation(ByteBuffer data) {

		// Rewinding to 0 makes the whole chunk available, whether it is copied into the cache or
		// written out.
		data.position(0);
		if (cacheBuffer == null) {
			// saveBufferToFile writes everything before the position
			data.position(data.limit());
			saveBufferToFile(data);
		} else {

			// The check uses the length of the whole backing array. A chunk larger than the entire
			// cache is written straight to the file once the cache has been flushed.
			if (cacheBuffer.remaining() >= data.array().length)
				cacheBuffer.put(data);
			else {

				// The cache is flushed and emptied first. The chunk is then measured by its
				// remaining bytes against the now empty cache.
				saveBufferToFile(cacheBuffer);
				cacheBuffer.clear();
				if (cacheBuffer.remaining() >= data.remaining())
					cacheBuffer.put(data);
				else {
					data.position(data.limit());
					saveBufferToFile(data);
				}
			}
		}
	}

	/**
	 * Writes bytes 0 up to the buffer's current position, reopening the record file in append mode
	 * on every call. Any failure sets isStopped, and the stream is closed in every case.
	 */
	private void saveBufferToFile(ByteBuffer buffer) {

		FileOutputStream output = null;
		try {

			byte[] currentBytes = new byte[buffer.position()];
			buffer.rewind();
			buffer.get(currentBytes);
			output = new FileOutputStream(resolveRecordFile(), true);
			output.write(currentBytes);
		} catch (IOException ioExecption) {

			log.info("IOError Recorder: " + applicationName + "/" + streamName + " :: " + ioExecption.getMessage());
			isStopped = true;
		} catch (Exception exception) {

			log.info("Exception Recorder: " + applicationName + "/" + streamName + " :: " + exception.getMessage());
			isStopped = true;
		} finally {

			if (output != null) {
				try {
					output.close();
				} catch (IOException closeException) {
					// nothing left to do if closing fails
				}
			}
		}
	}

	/**
	 * Rejects a target whose canonical path does not start with the canonical record folder plus a
	 * separator. For example, recordPath "/rec" and fileName "../x" resolve to "/x.mp4", which
	 * throws, and saveBufferToFile turns that into isStopped.
	 */
	private File resolveRecordFile() throws IOException {

		File recordDir = new File(recordPath + File.separator).getCanonicalFile();
		File target = new File(recordPath + File.separator + fileName + ".mp4");
		String dirPath = recordDir.getPath();
		if (!dirPath.endsWith(File.separator))
			dirPath = dirPath + File.separator;
		if (!target.getCanonicalPath().startsWith(dirPath))
			throw new IOException("Record file is outside the record folder: " + fileName);
		return target;
	}

	public void close() {

		// Data still held in the cache is flushed before the muxer is closed.
		if (cacheBuffer != null && cacheBuffer.position() > 0)
			saveBufferToFile(cacheBuffer);
		delete();
	}

	@Override
	public void transportPacket(AbstractFLVPacket flvPacket) {

		if (!isEnabled || isStopped)
			return;

		// If onStreamMetadata was never called, the muxer is built on the first packet from the
		// source connection's metadata. Without a source connection, packets are dropped.
		if (muxer == null && videoStream.getSourceConnection() != null)
			onStreamMetadata(videoStream.getSourceConnection().getMetaData());

		if (muxer != null)
			muxer.pushPacket(flvPacket);
	}

	public void delete() {

		try {
			encoder = null;
			// If muxer is null this throws, and the exception is swallowed after encoder has
			// already been cleared.
			muxer.closeMuxer();
			muxer = null;
		} catch (Exception e) {

		}
	}
}
