/*
 * Base for a streaming application. It keeps a map from stream key to pipeline, guarded by
 * synchObject, and the create, get, remove and copy methods all go through that map. New
 * broadcasts are gated by the license limit, which counts every stream that is not a sub stream. A
 * fixed-rate timer fans stat ticks out to every stream, and listener notifications are handed to
 * worker threads through NotifyExecutor. Once isRemoving or isRemoved is set, lookups and
 * creations return null or do nothing.
 */
package com.nordara.storm.streaming.applications;

import com.nordara.storm.configs.app.LiveTranscodingSettings;
import com.nordara.storm.licensing.LicenseManager;
import com.nordara.storm.server.ThreadPoolManager;
import com.nordara.storm.server.threads.executors.NotifyExecutor;
import com.nordara.storm.streaming.applications.notification.INotification;
import com.nordara.storm.streaming.applications.notification.StreamStatusUpdateNotification;
import com.nordara.storm.streaming.applications.statistics.StatEventType;
import com.nordara.storm.streaming.event.IStreamEvent;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.ITransportPipeline;
import com.nordara.storm.streaming.pipeline.PipelineState;
import com.nordara.storm.streaming.pipeline.listeners.IStreamUpdateListener;
import com.nordara.storm.streaming.pipeline.stream.SubVideoStream;
import com.nordara.storm.streaming.pipeline.stream.VideoStream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.Logger;

public class AbstractApplication {

	/**
	 * Period in seconds between stat timer ticks.
	 */
	private static final int DEFAULT_STAT_FREQUENCY = 2;

	protected Logger logger;
	protected String name;
	protected long startDate;
	/**
	 * Counts creations over the application's lifetime; no method here decrements it, including
	 * removeStreamByStreamKey.
	 */
	protected volatile AtomicInteger createdStreamsCount = new AtomicInteger(0);
	/**
	 * Lock for streamList mutations and snapshot copies and for listener registration;
	 * getStreamByStreamKey reads the map without taking it.
	 */
	protected final Object synchObject = new Object();

	protected ApplicationType applicationType;

	protected HashMap<String, IStreamPipeline> streamList;
	/**
	 * Passed by reference to each NotifyExecutor, which iterates a snapshot of it.
	 */
	protected volatile CopyOnWriteArrayList<IStreamUpdateListener> streamUpdateListenerList;

	protected volatile boolean isRemoved = false;
	protected volatile boolean isRemoving = false;
	protected LiveTranscodingSettings liveTranscodingSettings;

	protected ScheduledExecutorService executorService;
	protected ScheduledFuture<?> statTimer;

	/**
	 * Calling stopTimer first means a repeated start never leaves two executors ticking.
	 */
	public void startTimer() {
		this.stopTimer();
		this.executorService = Executors.newScheduledThreadPool(1);
		// The try/catch matters because a task scheduled at a fixed rate stops being rescheduled
		// once it throws; this way one failing tick does not end later ticks.
		this.statTimer = executorService.scheduleAtFixedRate(() -> {
			try {
				onStatTimerEvent(StatEventType.TOUCH);
			} catch (Exception e) {
				logger.error("Error in stat timer event", e);
			}
		}, 0, DEFAULT_STAT_FREQUENCY, TimeUnit.SECONDS);

	}

	public void stopTimer() {
		if (this.statTimer != null && !this.statTimer.isDone()) {
			// cancel(true) may interrupt a tick that is already running.
			this.statTimer.cancel(true);
		}
		this.statTimer = null;
		if (this.executorService != null) {
			this.executorService.shutdown();
			this.executorService = null;
		}
	}

	public String getName() {
		return this.name;
	}

	public long getStartDate() {
		return this.startDate;
	}

	public int getCreatedStreamsCount() {
		return this.createdStreamsCount.get();
	}

	/**
	 * A direct hit is returned whatever its state. Only a stream found through checkForAlias is
	 * rejected when it is CLOSING or CLOSED.
	 */
	public IStreamPipeline getStreamByStreamKey(String streamKey) {
		IStreamPipeline stream = null;

		if (this.isRemoving || this.isRemoved) {
			return null;
		}

		stream = this.streamList.get(streamKey);
		if (stream == null) {
			// Check if alias
			stream = this.checkForAlias(streamKey);
			if (stream != null && !stream.getState().equals(PipelineState.CLOSING)
					&& !stream.getState().equals(PipelineState.CLOSED)) {
				return stream;
			}
			return null;

		}

		return stream;

	}

	/**
	 * The base class has no aliases and always returns null, so an unknown key ends in null.
	 */
	protected IStreamPipeline checkForAlias(String aliasKey) {
		return null;
	}

	public ArrayList<IStreamPipeline> getStreamList() {
		return getVideoStreamList();
	}

	public int getStreamCount() {
		return this.streamList != null ? this.streamList.size() : 0;
	}

	/**
	 * For example, with three main streams and two SubVideoStream entries this returns 3.
	 */
	public int getStreamCountWithoutSubs() {
		int count = 0;
		ArrayList<IStreamPipeline> list = this.getStreamList();
		for (int i = 0; i < list.size(); i++) {
			if (!(list.get(i) instanceof SubVideoStream)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Sums viewer counts over a snapshot copy, so the map lock is not held while each stream is
	 * queried.
	 */
	public int getViewerConnectionCount() {

		int numberOfViewers = 0;

		if (this.streamList != null) {
			ArrayList<IStreamPipeline> streamList = this.getVideoStreamList();

			// iterate all streams
			for (int i = 0; i < streamList.size(); i++) {

				numberOfViewers += streamList.get(i).getViewersOnlineCount();

			}

		}

		return numberOfViewers;

	}

	/**
	 * Returns a fresh list, so callers may iterate it while other threads change the map.
	 */
	public ArrayList<IStreamPipeline> getVideoStreamList() {

		synchronized (this.synchObject) {
			Collection<IStreamPipeline> values = this.streamList.values();
			ArrayList<IStreamPipeline> videoStreams = new ArrayList<>(values);

			return videoStreams;
		}

	}

	public boolean removeStreamByStreamKey(String streamName) {

		synchronized (this.synchObject) {
			IStreamPipeline video = this.streamList.remove(streamName);
			if (video != null) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Creates the stream as auto-removable.
	 */
	public IStreamPipeline createStreamByStreamKey(String streamName) {
		return this.createStreamByStreamKey(streamName, true);
	}

	/**
	 * Three cases, decided by the stream already under the key: a HIBERNATED stream is revived in
	 * place and returned without counting a creation; any other existing stream is shut down and
	 * replaced when the limit allows; with no stream, a new one is made when the limit allows. A
	 * refused creation returns null.
	 */
	public IStreamPipeline createStreamByStreamKey(String streamName, boolean autoRemovable) {

		if (this.isRemoving || this.isRemoved) {
			return null;
		}

		synchronized (this.synchObject) {
			IStreamPipeline videoStream;

			videoStream = this.streamList.get(streamName);

			if (videoStream != null && videoStream.getState().equals(PipelineState.HIBERNATED)) {

				// trigger resurrect and provide new source
				this.logger.info("Resurrecting \"" + videoStream.getStreamKey() + "\" with new source!");
				// Setting INITIALIZED wakes the hibernated pipeline so that it can take the new
				// source.
				videoStream.setState(PipelineState.INITIALIZED);

				return videoStream;

			} else if (videoStream != null && !videoStream.getState().equals(PipelineState.HIBERNATED)) {
				// close old and start new

				this.logger.info("Closing old \"" + videoStream.getStreamKey() + "\" and staring a new one!");
				videoStream.shutdown();

				// start new
				if (this.isCreatingBroadcastsAllowed()) {
					videoStream = this.createVideoStream(streamName, (IApplication) this, autoRemovable);
					// put overwrites the entry for the shut-down stream under the same key.
					this.streamList.put(streamName, videoStream);
					this.createdStreamsCount.incrementAndGet();

					return videoStream;

				} else {
					this.logger.warn("Max broadcast count for application: \"" + this.name + "\" has been reached");
					return null;
				}

			} else if (videoStream == null) {
				if (this.isCreatingBroadcastsAllowed()) {
					videoStream = this.createVideoStream(streamName, (IApplication) this, autoRemovable);
					this.streamList.put(streamName, videoStream);
					this.createdStreamsCount.incrementAndGet();

					return videoStream;

				} else {
					this.logger.warn("Max broadcast count for application: \"" + this.name + "\" has been reached");
					return null;
				}

			}

			return null;

		}

	}

	public long getTotalOutgoingBandwidth() {
		long bandwidth = 0;

		ArrayList<IStreamPipeline> streamList = this.getStreamList();

		for (int i = 0; i < streamList.size(); i++) {
			bandwidth += streamList.get(i).getBWMeter().getCurrentBandwidth();
		}

		return bandwidth;
	}

	public long getTotalIncomingBandwidth() {
		long bandwidth = 0;

		ArrayList<IStreamPipeline> streamList = this.getStreamList();

		for (int i = 0; i < streamList.size(); i++) {
			ITransportPipeline source = streamList.get(i).getSource();
			if (source != null) {
				bandwidth += source.getBWMeter().getCurrentBandwidth();
			}
		}

		return bandwidth;
	}

	/**
	 * Subclasses override this to supply their own pipeline type.
	 */
	public IStreamPipeline createVideoStream(final String streamKey, IApplication application, boolean isAutoRemovable) {

		return new VideoStream(streamKey, (IApplication) this, isAutoRemovable);

	}

	/**
	 * Returns an existing stream under the key in any state. Only a missing key triggers the
	 * license check and a creation.
	 */
	public IStreamPipeline getOrCreateStreamByStreamKey(String streamKey) {

		if (this.isRemoving || this.isRemoved) {
			return null;
		}

		synchronized (this.synchObject) {

			IStreamPipeline videoStream;

			videoStream = this.streamList.get(streamKey);
			if (videoStream == null) {

				/* check if max count reached for new session */
				if (!this.isCreatingBroadcastsAllowed()) {
					this.logger.warn("Max broadcast count for application: \"" + this.name + "\" has been reached");
					return null;
				}

				videoStream = this.createVideoStream(streamKey, (IApplication) this, true);
				this.streamList.put(streamKey, videoStream);

				this.createdStreamsCount.incrementAndGet();

				this.logger.info("No stream with name \"" + streamKey + "\" has been found in application:  \"" + name
						+ "\"  found - creating new one!");
			}

			return videoStream;
		}
	}

	/**
	 * Same as getOrCreateStreamByStreamKey but without the license check, so sub streams can be
	 * created past the broadcast limit.
	 */
	public IStreamPipeline getOrCreateSubStreamByStreamKey(String streamKey) {

		if (this.isRemoving || this.isRemoved) {
			return null;
		}

		synchronized (this.synchObject) {

			IStreamPipeline videoStream;

			videoStream = this.streamList.get(streamKey);
			if (videoStream == null) {

				videoStream = this.createVideoStream(streamKey, (IApplication) this, true);
				this.streamList.put(streamKey, videoStream);

				this.createdStreamsCount.incrementAndGet();

				this.logger.info("No stream with name \"" + streamKey + "\" has been found in application:  \"" + name
						+ "\"  found - creating new one!");
			}

			return videoStream;
		}
	}

	/**
	 * Inserts a pipeline built elsewhere under its own stream key, replacing any entry with that
	 * key, and counts it as a creation.
	 */
	public void addStreamToList(IStreamPipeline subStream) {
		if (this.isRemoving || this.isRemoved) {
			return;
		}

		synchronized (this.synchObject) {

			IStreamPipeline videoStream;

			videoStream = this.streamList.get(subStream.getStreamKey());
			if (videoStream != null) {
				this.streamList.remove(videoStream);
			}

			this.streamList.put(subStream.getStreamKey(), subStream);

			this.createdStreamsCount.incrementAndGet();

		}
	}

	public void onVideoStreamEvent(IStreamEvent event) {

	}

	public void onVideoStreamUpdate(IStreamPipeline stream) {
		// The notification carries the state read at this moment, and listeners receive it later
		// on a worker thread.
		this.notifyStreamChange(new StreamStatusUpdateNotification(stream, stream.getState()));

	}

	/**
	 * Forwards each tick to every stream in a snapshot; with a null map or a removed application
	 * the tick is ignored.
	 */
	public void onStatTimerEvent(StatEventType type) {
		if (this.isRemoving || this.isRemoved) {
			return;
		}

		if (this.streamList == null) {
			return;
		}

		ArrayList<IStreamPipeline> streamList = this.getVideoStreamList();
		for (int i = 0; i < streamList.size(); i++) {
			streamList.get(i).onStatTimerEvent(type);
		}
	}

	public LiveTranscodingSettings getLiveTranscoderSettings() {
		return this.liveTranscodingSettings;
	}

	public void notifyStreamChange(INotification notification) {
		ThreadPoolManager.getWorkerThreads()
				.execute(new NotifyExecutor(this.streamUpdateListenerList, notification));
	}

	public void addStreamUpdateListener(IStreamUpdateListener element) {
		synchronized (this.synchObject) {
			// A listener already in the list is not added again, so it is notified once per
			// change.
			if (this.streamUpdateListenerList != null && !this.streamUpdateListenerList.contains(element)) {
				this.streamUpdateListenerList.add(element);
			}
		}
	}

	public void removeStreamUpdateListener(IStreamUpdateListener element) {
		synchronized (this.synchObject) {
			if (this.streamUpdateListenerList != null) {
				this.streamUpdateListenerList.remove(element);
			}
		}
	}

	/**
	 * getStreamCountWithoutSubs takes synchObject again; Java monitors are reentrant, so calling
	 * this inside a synchronized block does not deadlock. For example, with a limit of 3 and three
	 * main streams, 3 < 3 is false and creation is refused.
	 */
	private boolean isCreatingBroadcastsAllowed() {
		int liveBroadcastCount = this.getStreamCountWithoutSubs();
		int maxBroadcastLimit = LicenseManager.getMaxBroadcastCount();

		if (maxBroadcastLimit == -1) {
			// Unlimited license
			return true;
		} else {
			return liveBroadcastCount < maxBroadcastLimit;
		}
	}

	public ApplicationType getApplicationType() {
		return this.applicationType;
	}
}
