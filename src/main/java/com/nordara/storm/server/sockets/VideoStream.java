/*
 * Fans FLV packets from one source connection out to viewer buffers and a recording unit. The
 * source is either an outbound RTMP client built from a URL, or a stream that the RTMP server
 * already holds and reports as STREAMING. Viewer connections become HTTP or WebSocket buffers.
 * Remote WebSocket viewers wait in a separate list until an M3U8 connection with the same channel
 * id is attached. Closing the source, a missing stream or losing the last viewer all go through
 * shutDownStream. That calls VideoApplication.removeStreamByObject, which takes the stream out of
 * the application and calls delete() once.
 */
package com.nordara.storm.server.sockets;

import com.midenor.mylive.server.entities.Stream;
import com.midenor.mylive.server.entities.StreamName;
import com.nordara.media.muxer.containers.flv.iso.AbstractFLVPacket;
import com.nordara.rtmp.StormRTMPServer;
import com.nordara.sockets.ISocketConnection;
import com.nordara.storm.event.SourceException;
import com.nordara.storm.server.StreamingServerCore;
import com.nordara.storm.server.sockets.buffer.BWUnit;
import com.nordara.storm.server.sockets.buffer.HTTPVideoBuffer;
import com.nordara.storm.server.sockets.buffer.IVideoBuffer;
import com.nordara.storm.server.sockets.buffer.WSRemoteVideoBuffer;
import com.nordara.storm.server.sockets.buffer.WSVideoBuffer;
import com.nordara.storm.server.states.VideoState;

import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VideoStream {

	private String rtmpServerURL;
	private String rtmpStreamName;
	private String streamName;

	private CopyOnWriteArrayList<IVideoBuffer> connectedViewers;
	/**
	 * Counts viewers in both lists, so it can exceed connectedViewers.size().
	 */
	private AtomicInteger viewersCounter;
	/**
	 * Holds only WSRemoteVideoBuffer instances, added by addRemoteConnection, until
	 * attachRemoteConnection links their M3U8 connection.
	 */
	private CopyOnWriteArrayList<IVideoBuffer> awaitingViewers;
	private Iterator<IVideoBuffer> cachedViewers;

	private IRTMPConnection videoSourceConnection;
	private StreamingServerCore streamServer;
	private VideoApplication videoApplication;

	private Logger logger;

	/**
	 * Set by delete() so teardown runs once; also blocks new viewers.
	 */
	private Boolean isRemoved = false;
	private Date startDate;
	private Boolean shouldLog = true;
	private BWUnit bwUnit;
	/**
	 * Set when the source closes or is not found; isAlive() reads only this flag.
	 */
	private Boolean streamClosed = false;

	private RecordingUnit recordingUnit;

	/**
	 * If url is provided, it is taken as actual inbound channel, where
	 * info/unpublish/publish messages are coming
	 */
	public VideoStream(String streamName, String rtmpURL, VideoApplication videoApplication, StreamingServerCore streamServer) {

		logger = LogManager.getLogger(VideoStream.class);
		this.streamName = streamName;
		this.streamServer = streamServer;
		this.videoApplication = videoApplication;
		connectedViewers = new CopyOnWriteArrayList<IVideoBuffer>();
		awaitingViewers = new CopyOnWriteArrayList<IVideoBuffer>();
		viewersCounter = new AtomicInteger(0);
		// Splits at the last slash: "srv/live/cam1" gives server "srv/live" and stream "cam1". A
		// URL without a slash makes substring(0, -1) throw here, outside the try, so the
		// constructor fails.
		rtmpServerURL = rtmpURL.substring(0, rtmpURL.lastIndexOf("/"));
		rtmpStreamName = rtmpURL.substring(rtmpURL.lastIndexOf("/") + 1);
		startDate = new Date();
		bwUnit = new BWUnit();
		recordingUnit = new RecordingUnit(this, streamName, videoApplication.getApplicationName(),videoApplication.getRecordSettings(), startDate);
		
		try {
			videoSourceConnection = new RTMPClient(rtmpServerURL, rtmpStreamName, this);
			logger.info("New RTMP Client Connection for: " + this.streamName + " via: " + rtmpURL);
			// The stream joins the application only after the RTMP client is built. On failure,
			// removeStreamByObject runs delete(), but the constructor still returns normally.
			this.videoApplication.add(this);
		} catch (Exception exception) {
			/**
			 * This is a problem case where for some reason connection to RTMP
			 * server was impossible. Lets close the stream!!
			 */
			this.videoApplication.removeStreamByObject(this);
			logger.error("Criticial error in RTMP Source for: \"" + this.streamName + "\"");
		}
		logger.info("New Storm Video Stream for: " + streamName);
	}

	public VideoStream(String streamName, VideoApplication videoApplication, StreamingServerCore streamServer) throws SourceException {

		logger = LogManager.getLogger(VideoStream.class);
		this.streamName = streamName;
		this.streamServer = streamServer;
		this.videoApplication = videoApplication;
		connectedViewers = new CopyOnWriteArrayList<IVideoBuffer>();
		awaitingViewers = new CopyOnWriteArrayList<IVideoBuffer>();
		viewersCounter = new AtomicInteger(0);
		startDate = new Date();
		bwUnit = new BWUnit();
		recordingUnit = new RecordingUnit(this, streamName, videoApplication.getApplicationName(),videoApplication.getRecordSettings(), startDate);

		// Only an existing server-side stream in STREAMING state can feed this object; the lookup
		// key is the application name plus the stream name.
		Stream stream = StormRTMPServer.ref.getStreamManager().getStream(new StreamName(videoApplication.getApplicationName(), streamName, false));
		if ((stream != null) && (stream.getVideoState() == VideoState.STREAMING)) {
			videoSourceConnection = StormRTMPServer.ref.getStreamManager().getStream(
					new StreamName(videoApplication.getApplicationName(), streamName, false));
			videoSourceConnection.attachVideoStream(this);
			logger.info("New RTMP Server Connection for: " + this.streamName);
			logger.info("New Storm Video Stream for: " + streamName);
			this.videoApplication.add(this);
		} else {
			// Tears down the freshly built viewer lists before throwing; the exception reaches the
			// caller of getOrCreateStreamByName, and the stream was never added to the
			// application.
			delete();
			throw new SourceException("No rtmp stream found");
		}
	}

	/**
	 * After a proper connection is found its added here
	 *
	 */
	public void addConnection(ISocketConnection conn) {

		// A viewer is admitted only if its socket is open, this stream is neither removed nor
		// closed, and the source exists and is not CLOSED or NOT_FOUND; every other case closes
		// the socket.
		if (!conn.isClosed() && !conn.isClosing() && !isRemoved && !streamClosed) {
			if (videoSourceConnection != null) {

				if ((videoSourceConnection.getVideoState() != VideoState.CLOSED)
						&& (videoSourceConnection.getVideoState() != VideoState.NOT_FOUND)) {

					// Any protocol name other than "HTTP" is treated as WebSocket.
					if (!conn.getDraft().getProtocolName().equals("HTTP"))
						/**
						 * This is a add a WS connection
						 */
					{
							connectedViewers.add(new WSVideoBuffer(conn, this));
							viewersCounter.getAndIncrement();
					}
					
					else
						/**
						 * This is a add a HTTP connection
						 */
					{
						connectedViewers.add(new HTTPVideoBuffer(conn, this));
						viewersCounter.getAndIncrement();
					}

				} else {
					conn.close();
				}
			} else {
				conn.close();
			}
		} else {
			conn.close();
		}
	}
	
	/**
	 * Same admission rules as addConnection, but a rejected socket gets a "StreamNotFound" event
	 * instead of being closed.
	 */
	public void addConnection(ISocketConnection conn, long seekTime) {

		if (!conn.isClosed() && !conn.isClosing() && !isRemoved && !streamClosed) {
			if (videoSourceConnection != null) {

				if ((videoSourceConnection.getVideoState() != VideoState.CLOSED)
						&& (videoSourceConnection.getVideoState() != VideoState.NOT_FOUND)) {

					if (!conn.getDraft().getProtocolName().equals("HTTP"))
						/**
						 * This is a add a WS connection
						 */
					{
							/**
							 * If seektime is not zero 
							 */
							if(seekTime != 0) {
								// A non-zero seekTime starts the WebSocket buffer at that
								// position; HTTP viewers below ignore seekTime.
								connectedViewers.add(new WSVideoBuffer(conn, this, seekTime));
								viewersCounter.getAndIncrement();
							}
							else {
								connectedViewers.add(new WSVideoBuffer(conn, this));
								viewersCounter.getAndIncrement();
							}
					}
					
					else
						/**
						 * This is a add a HTTP connection
						 */
					{
						connectedViewers.add(new HTTPVideoBuffer(conn, this));
						viewersCounter.getAndIncrement();
					}

				} else {
					WSRemoteVideoBuffer.sendEventMessage(conn, "StreamNotFound");
				}
			} else {
				WSRemoteVideoBuffer.sendEventMessage(conn, "StreamNotFound");
			}
		}
		else {
			WSRemoteVideoBuffer.sendEventMessage(conn, "StreamNotFound");
		}
	}

	/**
	 * Remote viewers go to awaitingViewers, not connectedViewers. Their buffer gets a reference to
	 * connectedViewers. If the socket is closed or the stream is removed or closed, nothing is
	 * sent at all.
	 */
	public void addRemoteConnection(ISocketConnection conn, long seekTime) {

		if (!conn.isClosed() && !conn.isClosing() && !isRemoved && !streamClosed) {
			if (videoSourceConnection != null) {

				if ((videoSourceConnection.getVideoState() != VideoState.CLOSED)
						&& (videoSourceConnection.getVideoState() != VideoState.NOT_FOUND)) {

					if (!conn.getDraft().getProtocolName().equals("HTTP"))
						/**
						 * This is a add a WS connection
						 */
					{
						WSRemoteVideoBuffer remoteVideoBuffer;
						if (seekTime != 0) {
							remoteVideoBuffer = new WSRemoteVideoBuffer(conn, this, connectedViewers, seekTime);
						}
						/**
						 * seekTime == 0 means playback starts from its original
						 * location
						 */
						else {
							remoteVideoBuffer = new WSRemoteVideoBuffer(conn, this, connectedViewers);
						}
						awaitingViewers.add(remoteVideoBuffer);
						viewersCounter.getAndIncrement();
					} else {
						WSRemoteVideoBuffer.sendEventMessage(conn, "StreamNotFound");
					}

				} else {
					WSRemoteVideoBuffer.sendEventMessage(conn, "StreamNotFound");
				}
			} else {
				WSRemoteVideoBuffer.sendEventMessage(conn, "StreamNotFound");
			}
		}
	}

	/**
	 * This method is used to connect the M3U8 connection to an awaiting
	 * remote viewer
	 *
	 * @param conn is the new connection
	 * @param channelUniq is needed to find correct awaiter
	 */
	public void attachRemoteConnection(ISocketConnection conn, String channelUniq) {
		if(awaitingViewers != null) {
			// Linear search; only the first buffer with a matching channel id is attached, and no
			// match does nothing. The null check matters because delete() sets awaitingViewers to
			// null.
			for (int i = 0; i < awaitingViewers.size(); i++) {
				if (awaitingViewers.get(i).getChannelUniq().equals(channelUniq)) {
					WSRemoteVideoBuffer remoteVideoBuffer = (WSRemoteVideoBuffer) awaitingViewers.get(i);
					remoteVideoBuffer.attachM3U8Connection(conn);
					break;
				}
			}
		}
	}

	/**
	 * We must stop all clients depending on this closed video source. Lets call
	 * previously built function for this.
	 */
	public void onSourceClosed(String reason) {

		switch (reason) {
		// This reason text is replaced by a readable message.
		case "on creating socket":
			logger.info("Stream closed: " + getStreamName() + " | Reason: could not connect to a provided RTMP server");
			break;

		default:
			logger.info("Stream closed: " + getStreamName() + " | Reason: " + reason);
		}

		// The flag is set first so addConnection rejects new viewers while the recording is closed
		// and the stream is removed.
		streamClosed = true;
		recordingUnit.close();
		shutDownStream();
	}

	/**
	 * Called in case the stream was not found on the remote server. We must
	 * close the stream.
	 */
	public void onStreamNotFound() {
		logger.info("Stream: \"" + getStreamName() + "\" was not found - closing!");
		streamClosed = true;
		recordingUnit.close();
		shutDownStream();
	}

	/**
	 * Pushes the packet to every connected viewer and to the recording unit.
	 */
	public void redistributePacket(AbstractFLVPacket packet) {
		if (connectedViewers != null) {
			// A CopyOnWriteArrayList iterator walks a snapshot, so viewers added or removed during
			// this pass do not disturb it.
			Iterator<IVideoBuffer> cachedViewers = connectedViewers.iterator();

			/**
			 * All active viewers
			 */
			cachedViewers.forEachRemaining(s -> {
				try {
					// Viewers in seek mode skip the live packet and pull from the DVR cache
					// instead.
					if (!s.isInSeekMode()) {
						/**
						 * Sending package forward
						 */
						s.pushPacket(packet);
						// Adds each viewer's saved byte total into the stream's bandwidth unit,
						// once per packet pushed to that viewer.
						bwUnit.addReceivedByteSum(s.getBWUnit().getSavedTotalBytes());
					} else {
						/**
						 * Caching
						 */
						s.grabDVRPackage();
					}
				} catch (Exception exception) {
					// Errors are caught per viewer, so one failing buffer does not stop delivery
					// to the rest.
					exception.printStackTrace();
					logger.error("Error while pushing to: \"" + getStreamName() + "\"" + exception.getMessage());
				}
			});
		}

		if(recordingUnit != null)
		{
			// Recording receives every packet, whether or not any viewer is connected.
			recordingUnit.transportPacket(packet);
		}
	}

	/**
	 * Removes a viewer; the stream is shut down when no viewers remain,
	 * unless empty streams are kept alive.
	 */
	public void removeClient(IVideoBuffer conn) {
		// The counter drops for either kind of viewer, but only awaitingViewers is edited here;
		// the shutdown check reads connectedViewers as it stands.
		conn.delete();
		viewersCounter.getAndDecrement();
		awaitingViewers.remove(conn);

		// With keepEmptyStreamsAlive false, a size of 0 shuts the stream down; with it true, the
		// stream keeps running with no viewers.
		if (!getVideoApplication().isKeepEmptyStreamsAlive() && (connectedViewers.size() == 0) && !isRemoved) {
			shutDownStream();
		}
	}

	/**
	 * Shutting the stream down
	 *
	 */
	private void shutDownStream() {
		if (!isRemoved) {
			// Goes through the application so the stream leaves its list before delete() runs.
			videoApplication.removeStreamByObject(this);
		}
	}

	/**
	 * Taking the hammer and delete every living stream here
	 *
	 */
	public void delete() {
		if (!isRemoved) {

			if (shouldLog) {
				logger.info("Video stream: \"" + streamName + "\" is being deleted!");
			}

			// Set before teardown, so any later or nested call returns at once.
			isRemoved = true;

			Iterator<IVideoBuffer> cachedViewers;
			try {

				cachedViewers = connectedViewers.iterator();
				cachedViewers.forEachRemaining(s -> {
					s.delete();
				});

				// Viewers are deleted before the source connection, so none keeps reading from a
				// closed source.
				connectedViewers.clear();
				this.cachedViewers = null;

				awaitingViewers.clear();
				// Later calls such as attachRemoteConnection and redistributePacket check these
				// lists for null after this point.
				awaitingViewers = null;

				videoSourceConnection.delete();
				videoSourceConnection = null;
				streamServer = null;
				connectedViewers = null;

			} catch (Exception e) {
			}
		}
	}

	public IRTMPConnection getSourceConnection() {
		return videoSourceConnection;
	}

	public StreamingServerCore getStreamingServer() {
		return streamServer;
	}

	public String getStreamName() {
		return streamName;
	}

	public String getStreamURL() {
		// Rebuilds the URL from the split parts for matching in VideoApplication; a server-side
		// stream never sets them, so it yields "null/null".
		return rtmpServerURL + "/" + rtmpStreamName;
	}

	public String getRtmpServerURL() {
		return rtmpServerURL;
	}

	public VideoApplication getVideoApplication() {
		return videoApplication;
	}

	public CopyOnWriteArrayList<IVideoBuffer> getConnectedViewers() {
		return connectedViewers;
	}

	public int getViewersCount() {
		return viewersCounter.get();
	}

	public Date getStartDate() {
		return startDate;
	}

	public BWUnit getBWUnit() {
		return bwUnit;
	}

	/**
	 * A stream deleted through removeClient still reports alive, because only streamClosed is
	 * read.
	 */
	public boolean isAlive() {
		return !streamClosed;
	}

	public IRTMPConnection getVideoSourceConnection() {
		return videoSourceConnection;
	}

}
