/*
 * Holds the shared state of one live stream. A source transport pipeline feeds media packets in:
 * each packet is numbered, cached in a MediaCache and queued, and wakeWriter schedules a
 * RedistributeWorker on the transport thread pool, while getMediaPacketFromBuffer lets a consumer
 * poll that queue. The publish flag and the source's reported state are merged under synchObject
 * into one PipelineState, and each change is passed to the application, the viewers, the update
 * listeners and the transcoded sub-streams. Statistics are gathered across the sub-streams and
 * pushed on timer ticks, on unpublish and on shutdown. shutdown then delete tear the stream down.
 */
package com.nordara.storm.streaming.pipeline.stream;

import com.nordara.sockets.ISocketConnection;
import com.nordara.storm.Config;
import com.nordara.storm.analytics.health.TimeChain;
import com.nordara.storm.configs.TranscoderPresetItem;
import com.nordara.storm.configs.app.LiveTranscodingSettings;
import com.nordara.storm.ffmpeg.FFMPEGManager;
import com.nordara.storm.ffmpeg.FFMPEGUnit;
import com.nordara.storm.licensing.LicenseManager;
import com.nordara.storm.server.ThreadPoolManager;
import com.nordara.storm.server.threads.RedistributeWorker;
import com.nordara.storm.server.threads.executors.NotifyExecutor;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.applications.notification.StreamStatusUpdateNotification;
import com.nordara.storm.streaming.applications.statistics.StatEventType;
import com.nordara.storm.streaming.applications.statistics.StatPackageTypes;
import com.nordara.storm.streaming.applications.statistics.StreamStatPackage;
import com.nordara.storm.streaming.applications.statistics.UsageStatPackage;
import com.nordara.storm.streaming.authorization.AuthData;
import com.nordara.storm.streaming.containers.IAudioPacket;
import com.nordara.storm.streaming.containers.IDatapacket;
import com.nordara.storm.streaming.containers.IMediaPacket;
import com.nordara.storm.streaming.containers.IVideoPacket;
import com.nordara.storm.streaming.containers.MediaCache;
import com.nordara.storm.streaming.containers.StreamMetaData;
import com.nordara.storm.streaming.event.SourceStreamEvent;
import com.nordara.storm.streaming.event.StreamActionEvent;
import com.nordara.storm.streaming.meter.BandwidthMeter;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.ITransportPipeline;
import com.nordara.storm.streaming.pipeline.MP4FileWriter;
import com.nordara.storm.streaming.pipeline.PipelineState;
import com.nordara.storm.streaming.pipeline.PipelineType;
import com.nordara.storm.streaming.pipeline.listeners.IStreamUpdateListener;
import com.nordara.utilities.charset.RandomStringGenerator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.Logger;

/**
 * Abstract video stream class
 */
public class AbstractVideoStream {
    /**
     * Assigned through setID and returned by getID; nothing in this class derives it.
     */
    protected int id;
    protected String streamKey, originalStreamKey;
    protected IApplication application;

    protected ITransportPipeline source;
    /**
     * Volatile because the CLOSING/CLOSED guards and getState read it outside synchObject.
     */
    protected volatile PipelineState state = PipelineState.INITIALIZED;
    /**
     * Snapshot taken at the start of each transition; comparing it with state afterwards decides
     * whether anyone is notified.
     */
    protected volatile PipelineState lastState = PipelineState.INITIALIZED;
    /**
     * Set on every transition attempt, even when the resulting state is unchanged.
     */
    protected long stateUpdateTime = 0;
    /**
     * Copy-on-write, so the loops in updateViewersState and onStatTimerEvent walk a snapshot while
     * viewers attach or detach. delete sets it to null, after which attachTarget and detachTarget
     * do nothing.
     */
    protected volatile CopyOnWriteArrayList<ITransportPipeline> connectedViewers;
    protected volatile CopyOnWriteArrayList<IStreamUpdateListener> streamChangeListenerList;
    /**
     * Every accepted audio and video packet goes both here and into mediaCache; delete clears it
     * and then drops it.
     */
    protected volatile BlockingQueue<IMediaPacket> mediaPackets;
    /**
     * Keyed by this stream's key plus the preset suffix; a plain HashMap.
     */
    protected HashMap<String, SubVideoStream> subStreamsMap;
    protected long startTime;
    /**
     * A stream counts as published until told otherwise. wasPublished records whether it ever was,
     * which chooses UNPUBLISHED over NOT_PUBLISHED.
     */
    protected volatile boolean isPublished = true, wasPublished = false;
    protected long sourceAttachTime;
    /**
     * delete sets isRemoving at its start and isRemoved at its end; packet handlers, listener
     * changes and stat ticks check both.
     */
    protected volatile boolean isRemoved = false, isRemoving = false;
    /**
     * The video and audio counters also number their packets through setOriginalID, starting at 1.
     * The data counter keeps rising even after removal.
     */
    protected volatile int videoPacketCount = 0,  audioPacketCount = 0,  dataPacketCount = 0;
    /**
     * Incremented once per accepted viewer, so the first viewer gets ID 1 and the value is the
     * total ever attached, which the stats report as viewers.
     */
    protected AtomicInteger nextClientID = new AtomicInteger(0);
    protected BandwidthMeter bwMeter;
    protected MediaCache mediaCache;
    protected IStreamPipeline syncPipeline;
    /**
     * Decides whether a TERMINATED or CLOSED source shuts this stream down or resets it to wait
     * for a new source.
     */
    protected boolean isAutoRemovable = true;
    protected Logger logger;
    protected AuthData authData;
    protected MP4FileWriter mp4fileWriter;
    /**
     * Stats for the current session; null means no session is open. createStatPackage creates it
     * lazily, and onMetadata, clearStreamStats and shutdown drop it.
     */
    protected StreamStatPackage statPackage;
    protected HashMap<String, Object> optParameters;
    protected RedistributeWorker redistributeWorker;
    /**
     * Guards only the scheduling check in wakeWriter.
     */
    protected final Lock lock = new ReentrantLock();
    /**
     * Serialises the two state-transition methods.
     */
    protected Object synchObject = new Object();
    /**
     * Overwritten for each preset in createSubStreams, so it holds the unit made last.
     */
    protected FFMPEGUnit ffmpegUnit;
    protected boolean interal = false;
    /**
     * Collects one timing range per accepted audio packet.
     */
    private TimeChain audioTimeChain = new TimeChain();

    /**
     * Records the source and when it arrived, and hands back syncPipeline instead of the source.
     */
    public ITransportPipeline attachSource(ITransportPipeline source) {
        this.source = source;
        sourceAttachTime = System.currentTimeMillis();
        return syncPipeline;
    }

    /**
     * Passes the detach to the source but keeps the reference.
     */
    public void detachSource() {
        if (source != null) {
            source.detachSource();
        }
    }

    public ITransportPipeline getSource() {
        return source;
    }

    /**
     * A viewer is added only while the list exists and the licence limit is not reached. A refused
     * pipe gets no ID and no VIEWER stat event.
     */
    public void attachTarget(ITransportPipeline pipe) {
        if (connectedViewers != null && isConnectionAllowed()) {
            connectedViewers.add(pipe);
            pipe.setID(nextClientID.incrementAndGet());
            pipe.onStatTimerEvent(StatEventType.VIEWER);
        }
    }

    public void detachTarget(ITransportPipeline pipe) {
        if (connectedViewers != null) {
            connectedViewers.remove(pipe);
        }
    }

    /**
     * New metadata opens a new stats session: dropping statPackage makes createStatPackage build a
     * fresh one with a new ESID, whose copy is pushed right away. Sub-streams are then built; a
     * repeated metadata event builds them again, and a new entry replaces one under the same key.
     */
    public void onMetadata(StreamMetaData metaData) {
        mediaCache.addMetaData(metaData);
        statPackage = null;

        if (application != null) {
            StreamStatPackage statPackage = createStatPackage(false);

            if (statPackage != null) {
                application.pushStatData(statPackage.copy());
            }
        }

        createSubStreams();
    }

    /**
     * Ignored once deletion has begun. The packet is counted, numbered, cached and queued before
     * the worker is woken, so a worker run sees it.
     */
    public void onVideoPacket(IVideoPacket videoPacket) {
        if (!isRemoved && !isRemoving) {
            videoPacketCount++;
            videoPacket.setOriginalID(videoPacketCount);
            mediaCache.add(videoPacket);
            mediaPackets.add(videoPacket);
            wakeWriter();
        }
    }

    public void onAudioPacket(IAudioPacket audioPacket) {
        if (!isRemoved && !isRemoving) {
            audioPacketCount++;
            audioPacket.setOriginalID(audioPacketCount);
            mediaCache.add(audioPacket);
            mediaPackets.add(audioPacket);

            // Registers the span from the timestamp to timestamp plus delta, with the duration;
            // for example timestamp 1000 and delta 23 give the range 1000 to 1023.
            audioTimeChain.addTimeRing(audioPacket.getTimestamp().intValue(), audioPacket.getTimestamp().intValue() + audioPacket.getTimestampDelta().intValue(), audioPacket.getDuration());
            wakeWriter();
        }
    }

    /**
     * Data packets are counted but neither cached nor queued; they only wake the writer.
     */
    public void onDataPacket(IDatapacket dataPacket) {
        dataPacketCount++;
        if (!isRemoved && !isRemoving) {
            wakeWriter();
        }
    }

    /**
     * Only one redistribution run is scheduled at a time. Every caller takes the lock: a caller
     * that skipped it could find the worker already finished by the time the holder let go, and
     * its packet would wait for the next one. setRunning comes before execute, so the next caller
     * cannot submit a second run.
     */
    public void wakeWriter() {
        lock.lock();
        try {
            if (!redistributeWorker.isRunning()) {
                redistributeWorker.setRunning();
                ThreadPoolManager.getTransportThreads().execute(redistributeWorker);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * As with any BlockingQueue poll, returns null when nothing arrives before the timeout.
     */
    public IMediaPacket getMediaPacketFromBuffer(long timeout, TimeUnit unit) throws InterruptedException {
        return mediaPackets.poll(timeout, unit);
    }

    /**
     * Ignored while CLOSING or CLOSED. synchObject serialises this with onSourceStateChange so lastState and
     * state are updated as a pair.
     */
    public void onPublishStateChange(boolean isPublished) {
        if (!state.equals(PipelineState.CLOSING) && !state.equals(PipelineState.CLOSED)) {
            synchronized (synchObject) {
                this.isPublished = isPublished;
                lastState = state;
                stateUpdateTime = System.currentTimeMillis();

                if (isPublished) {
                    wasPublished = true;
                    //Check if the source stream was streaming when this stream got published and assign a state
                    if (source != null && source.getState().equals(PipelineState.PUBLISHED)) {
                        state = PipelineState.PUBLISHED;
                        // Restarts the clock that createStatPackage uses for the duration.
                        startTime = System.currentTimeMillis();
                        StreamStatPackage statPackage = createStatPackage(false);

                        if (statPackage != null) {
                            application.pushStatData(statPackage.copy());
                        }

                        application.pushStatData(new UsageStatPackage(streamKey, calculateTotalGroupUsage()));
                    } else {
                        state = PipelineState.AWAITING;
                    }

                    logger.info("Stream \"" + streamKey + "\" has been published (new state: " + state + ")");
                } else {
                    // An unpublish closes any open stats session, which pushes its final figures.
                    state = wasPublished ? PipelineState.UNPUBLISHED : PipelineState.NOT_PUBLISHED;
                    if (statPackage != null) {
                        clearStreamStats();
                    }

                    if (logger != null) {
                        logger.info("Stream \"" + streamKey + "\" has been unpublished (new state: " + state + ")");
                    }
                }

                // Listeners, viewers and sub-streams hear only real changes; a repeated publish
                // while already PUBLISHED notifies no one.
                if (lastState != state) {
                    if (application != null) {
                        application.onVideoStreamUpdate((IStreamPipeline) this);
                    }

                    updateViewersState(state);
                    updateStreamChangeListeners(state);
                    updateSubStreamState(state);
                }
            }
        }
    }

    /**
     * Maps the source's state onto this stream's state. Source states without a case below leave
     * state unchanged, so nothing is notified. Ignored once the stream is closing or closed.
     */
    public void onSourceStateChange(PipelineState newState) {
        if (!state.equals(PipelineState.CLOSING) && !state.equals(PipelineState.CLOSED)) {
            synchronized (synchObject) {
                lastState = state;
                stateUpdateTime = System.currentTimeMillis();

                switch (newState) {
                    case PUBLISHED:
                        // The source is streaming, but the stream becomes PUBLISHED only if the
                        // publish flag allows it.
                        if (isPublished) {
                            state = PipelineState.PUBLISHED;
                            startTime = System.currentTimeMillis();
                            logger.info("Stream \"" + streamKey + "\" is now streaming & published! (new state: " + state + ")");
                        } else {
                            state = wasPublished ? PipelineState.UNPUBLISHED : PipelineState.NOT_PUBLISHED;
                            logger.info("Stream \"" + streamKey + "\" is now streaming, but it's not published! (new state: " + state + ")");
                        }

                        // Only a main stream reports encoder events to the application;
                        // sub-streams stay silent.
                        if (!(this instanceof SubVideoStream)) {
                            application.onVideoStreamEvent(new SourceStreamEvent(StreamActionEvent.ENCODER_CONNECTED, streamKey));
                        }
                        break;
                    case ERROR:
                        logger.info("Shutting down stream \"" + streamKey + "\" due to an error in the source");
                        if (statPackage != null) {
                            clearStreamStats();
                        }

                        // After a source error a published stream waits in AWAITING for a new
                        // source instead of closing.
                        if (isPublished) {
                            state = PipelineState.AWAITING;
                        } else {
                            state = wasPublished ? PipelineState.UNPUBLISHED : PipelineState.NOT_PUBLISHED;
                        }

                        logger.info("Shutting source down stream \"" + streamKey + "\" due to an error source! (new state: " + state + ")");

                        if (!(this instanceof SubVideoStream)) {
                            application.onVideoStreamEvent(new SourceStreamEvent(StreamActionEvent.ENCODER_ERROR, streamKey));
                            killSubStreams();
                        }
                        break;
                    case AUTHORIZATION_FAILED:
                    case NOT_FOUND:
                        if (!(this instanceof SubVideoStream)) {
                            application.onVideoStreamEvent(new SourceStreamEvent(StreamActionEvent.SOURCE_CONNECTION_FAILED, streamKey));
                        }

                        // Set before shutdown, which sets CLOSING again and sends its own
                        // notifications.
                        state = PipelineState.CLOSING;
                        logger.info("Stream \"" + streamKey + "\" is shutting down due to source failure (new state: " + state + ")");
                        shutdown();
                        break;
                    case TERMINATED:
                    case CLOSED:
                        if (!(this instanceof SubVideoStream)) {
                            killSubStreams();
                            if (application != null) {
                                application.onVideoStreamEvent(new SourceStreamEvent(StreamActionEvent.ENCODER_DISCONNECTED, streamKey));
                            }
                        }

                        // An auto-removable stream is torn down with its source. Otherwise it
                        // resets and waits for another source.
                        if (isAutoRemovable) {
                            state = PipelineState.CLOSING;

                            if (statPackage != null) {
                                clearStreamStats();
                            }

                            if (logger != null) {
                                logger.info("Stream \"" + streamKey + "\" was closed or terminated (new state: " + state + ")");
                            }

                            shutdown();
                        } else {
                            if (isPublished) {
                                state = PipelineState.AWAITING;
                            } else {
                                state = wasPublished ? PipelineState.UNPUBLISHED : PipelineState.NOT_PUBLISHED;
                            }

                            if (logger != null) {
                                logger.info("Stream \"" + streamKey + "\" was closed or terminated (new state: " + state + ")");
                            }
                            // Cached media, queued packets and the source reference are dropped so
                            // a later source starts from an empty cache.
                            mediaCache.clear();
                            mediaPackets.clear();
                            source = null;

                            if (statPackage != null) {
                                clearStreamStats();
                            }
                        }

                        break;
                }

                if (lastState != state) {
                    if (application != null) {
                        application.onVideoStreamUpdate((IStreamPipeline) this);
                    }

                    updateViewersState(state);
                    updateStreamChangeListeners(state);
                    updateSubStreamState(state);
                }
            }
        }
    }

    /**
     * The sub-stream's own state is not used: viewers and listeners are sent this stream's current
     * state again.
     */
    public void onSubStreamStateUpdate(IStreamPipeline stream, PipelineState newState) {
        updateViewersState(state);
        updateStreamChangeListeners(state);
    }

    /**
     * Each viewer gets the call inside its own try, so one failing viewer is logged and the others
     * still get it.
     */
    protected void updateViewersState(PipelineState newState) {
        if (connectedViewers != null) {
            Iterator<ITransportPipeline> cachedViewers = connectedViewers.iterator();
            cachedViewers.forEachRemaining((ITransportPipeline s) -> {
                try {
                    s.onSourceStateChange(newState);
                } catch (Exception e) {
                    logger.error("Error on state update: " + e.getMessage(), e);
                }
            });
        }
    }

    protected void updateSubStreamState(PipelineState newState) {
        if (subStreamsMap != null) {
            for (SubVideoStream obj : subStreamsMap.values()) {
                obj.onParentStateChange(newState);
            }
        }
    }

    /**
     * For each enabled preset name, the global transcoder presets are searched by name and the
     * first match spawns a SubVideoStream plus an FFMPEGUnit. The map key is the stream key plus
     * the preset suffix: key "cam1" and suffix "_720p" give "cam1_720p". Names with no match are
     * logged as errors. Sub-streams never create sub-streams.
     */
    protected void createSubStreams() {
        if (this instanceof SubVideoStream) {
            return; //return if sub stream
        }

        LiveTranscodingSettings liveTranscodingSettings = application.getLiveTranscoderSettings();

        if (liveTranscodingSettings.isEnabled()) {
            logger.info("Preparing a transcoding tasks for: \"" + streamKey + "\"");
            if (FFMPEGManager.getIfInitialized() && FFMPEGManager.getIfEnabled()) {
                Vector<TranscoderPresetItem> presets = Config.getTranscoderSettings().getPresets();

                for (int i = 0; i < liveTranscodingSettings.getEnabledPresets().size(); i++) {
                    String presetName = liveTranscodingSettings.getEnabledPresets().get(i);
                    boolean isFound = false;

                    for (int j = 0; j < presets.size(); j++) {
                        if (presets.get(j).getName().equals(presetName)) {
                            logger.info("Spawning a substream for: \"" + streamKey + "\" called  \"" + streamKey + presets.get(j).getSuffix() + "\"");
                            SubVideoStream subStream = new SubVideoStream((IStreamPipeline) this, application, presets.get(j));
                            ffmpegUnit = new FFMPEGUnit((IStreamPipeline) this, subStream, presets.get(j));

                            subStreamsMap.put(streamKey + presets.get(j).getSuffix(), subStream);
                            isFound = true;
                            break;
                        }
                    }

                    if (!isFound) {
                        logger.error("No preset called: \"" + presetName + "\" was defined in Transcoder Settings!!");
                    }
                }
            } else {
                logger.error("FFMPEG is not enabled or not initialized, substreams will not be created!");
            }
        }
    }

    /**
     * Registers a sub-stream made elsewhere under the given key, replacing any entry with that
     * key.
     */
    public void attachSubStream(String streamKey, SubVideoStream subVideoStream) {
        subStreamsMap.put(streamKey, subVideoStream);
    }

    /**
     * Shuts the sub-stream down before taking it out of the map; an unknown key does nothing.
     */
    public void killSubStream(String streamKey) {
        if (subStreamsMap != null) {
            SubVideoStream subVideoStream = subStreamsMap.get(streamKey);

            if (subVideoStream != null) {
                subVideoStream.shutdown();
                subStreamsMap.remove(streamKey);
            }
        }
    }

    public HashMap<String, SubVideoStream> getSubStreamMap() {
        return subStreamsMap;
    }

    /**
     * Shuts each sub-stream down but leaves it in the map; the stats loops skip such entries
     * through their isRemoved check.
     */
    protected void killSubStreams() {
        if (getSubStreamsMap() != null) {
            for (SubVideoStream subStreamUnit : getSubStreamsMap().values()) {
                subStreamUnit.shutdown();
            }
        }
    }

    /**
     * Delivery runs on the worker pool, so listeners are told after this call returns.
     */
    protected void updateStreamChangeListeners(PipelineState newState) {
        ThreadPoolManager.getWorkerThreads().execute(new NotifyExecutor(streamChangeListenerList, new StreamStatusUpdateNotification((IStreamPipeline) this, newState)));
    }

    /**
     * Duplicate subscribers are ignored, and nothing is added once deletion has begun.
     */
    public void addStreamUpdateListener(IStreamUpdateListener subscriber) {
        if (!isRemoved && !isRemoving) {
            if (!streamChangeListenerList.contains(subscriber)) {
                streamChangeListenerList.add(subscriber);
            }
        }
    }

    public void removeStreamUpdateListener(IStreamUpdateListener subscriber) {
        if (!isRemoved && !isRemoving) {
            if (streamChangeListenerList != null) {
                streamChangeListenerList.remove(subscriber);
            }
        }
    }

    /**
     * Returns the shared session package, which later calls keep updating; callers push its
     * copy(). The ESID is made once per session from five random characters, an underscore and a
     * cut timestamp. Figures add up this stream and each sub-stream not yet removed: 3 viewers
     * here plus 2 on one sub-stream report 5. A sub-stream that throws part-way keeps whatever it
     * added before the exception. isFinal stamps an end time and switches the type to STREAM_END.
     */
    protected StreamStatPackage createStatPackage(boolean isFinal) {
        StreamStatPackage statPackage = this.statPackage;

        if (statPackage == null) {
            statPackage = new StreamStatPackage();
            //setting ESID for the given stream session
            statPackage.setEsID(RandomStringGenerator.generateString(5) + "_" + RandomStringGenerator.getCutTimestamp(10));
            statPackage.setStartTime(startTime);
            statPackage.setStreamKey(streamKey);
            statPackage.setType(StatPackageTypes.STREAM_UPDATE);
            this.statPackage = statPackage;
        }

        int viewerCount = nextClientID.get(), viewerOnlineCount = getViewersOnlineCount();
        long averageBandwidth = getBWMeter().getAverageBandwidth(), currentBandwidth = getBWMeter().getCurrentBandwidth(), totalTraffic = getBWMeter().getTotalBytesReceived();

        if (subStreamsMap != null) {
            for (SubVideoStream obj : subStreamsMap.values()) {
                if (!obj.isRemoved) {
                    try {
                        viewerCount += obj.nextClientID.get();
                        viewerOnlineCount += obj.getViewersOnlineCount();
                        averageBandwidth += obj.getBWMeter().getAverageBandwidth();
                        currentBandwidth += obj.getBWMeter().getCurrentBandwidth();
                        totalTraffic += obj.getBWMeter().getTotalBytesReceived();
                    } catch (Exception e) {
                        System.out.println(e);
                        e.printStackTrace();
                    }
                }
            }
        }

        statPackage.setViewers(viewerCount);
        statPackage.setViewersOnline(viewerOnlineCount);
        statPackage.setDuration(System.currentTimeMillis() - startTime);
        statPackage.setAverageBandwidth(averageBandwidth);
        statPackage.setCurrentBandwidth(currentBandwidth);
        statPackage.setTotalTraffic(totalTraffic);

        if (isFinal) {
            statPackage.setEndTime(System.currentTimeMillis());
            statPackage.setType(StatPackageTypes.STREAM_END);
        }

        return statPackage;
    }

    /**
     * Usage is worked out before the meter is cleared, so the final push still holds this
     * session's bytes. Dropping statPackage makes the next createStatPackage start a new session.
     */
    protected void clearStreamStats() {
        StreamStatPackage statPackage = createStatPackage(true);

        if (statPackage != null) {
            application.pushStatData(statPackage.copy());
        }

        application.pushStatData(new UsageStatPackage(streamKey, calculateTotalGroupUsage()));

        this.statPackage = null;
        bwMeter.clear();
    }

    /**
     * Only a PUBLISHED stream pushes stats and forwards the tick to its viewers and source. The
     * meter is told of every tick whenever an application is set, whatever the state. Types
     * without a case here push nothing but are still forwarded.
     */
    public void onStatTimerEvent(StatEventType type) {
        if (!isRemoving && !isRemoved) {
            if (application != null) {
                if (state.equals(PipelineState.PUBLISHED)) {
                    switch (type) {
                        case STREAM:
                        case ALL:
                            StreamStatPackage statPackage = createStatPackage(false);

                            if (statPackage != null) {
                                application.pushStatData(statPackage.copy());
                            }
                            break;
                        case USAGE:
                            UsageStatPackage usagePackage = new UsageStatPackage();
                            usagePackage.setStreamKey(streamKey);
                            long totalUsage = calculateTotalGroupUsage();
                            usagePackage.setDataUsage(totalUsage);
                            application.pushStatData(usagePackage);
                            break;
                    }

                    Iterator<ITransportPipeline> cachedViewers = connectedViewers.iterator();
                    cachedViewers.forEachRemaining((ITransportPipeline s) -> {
                        try {
                            s.onStatTimerEvent(type);
                        } catch (Exception e) {
                            logger.error("Error on state update: " + e.getMessage(), e);
                        }
                    });

                    if (source != null) {
                        source.onStatTimerEvent(type);
                    }
                }

                bwMeter.onTimerNotify(); // move that out of the if statement if you need to have it in every state
            }
        }
    }

    /**
     * Sums the stashed byte deltas of this meter and of each sub-stream not yet removed.
     */
    protected long calculateTotalGroupUsage() {
        long totalUsage = bwMeter.getStashedDeltaBytesCount();

        if (subStreamsMap != null) {
            for (SubVideoStream obj : subStreamsMap.values()) {
                if (!obj.isRemoved) {
                    try {
                        totalUsage += obj.getBWMeter().getStashedDeltaBytesCount();
                    } catch (Exception e) {
                        System.out.println(e);
                        e.printStackTrace();
                    }
                }
            }
        }

        return totalUsage;
    }

    /**
     * Each viewer is shut down in its own try, and failures are swallowed so every viewer gets the
     * call.
     */
    private void terminateViewersConnections() {
        Iterator<ITransportPipeline> cachedViewers = connectedViewers.iterator();
        cachedViewers.forEachRemaining((ITransportPipeline s) -> {
            try {
                s.shutdown();
            } catch (Exception e) {
            }
        });
    }

    /**
     * An iterator over a copy-on-write list walks a snapshot, so later attaches and detaches do
     * not show up in it.
     */
    public Iterator<ITransportPipeline> getCopyOfConnectedViewers() {
        return connectedViewers.iterator();
    }

    /**
     * Linear scan that stops at the first viewer with a matching ID; returns null if none has it.
     */
    public ITransportPipeline getViewerConnectionByID(int id) {
        Iterator<ITransportPipeline> cachedViewers = connectedViewers.iterator();
        ITransportPipeline connection = null;

        while (connection == null && cachedViewers.hasNext()) {
            ITransportPipeline viewer = cachedViewers.next();
            if (viewer.getID() == id) {
                connection = viewer;
            }
        }

        return connection;
    }

    public long getSourceAttachTime() {
        return sourceAttachTime;
    }

    public int getID() {
        return id;
    }

    public String getStreamKey() {
        return streamKey;
    }

    public String getOriginalStreamKey() {
        return originalStreamKey;
    }

    public PipelineState getState() {
        return state;
    }

    /**
     * Counts by walking a snapshot; returns 0 once the list has been dropped.
     */
    public int getViewersOnlineCount() {
        AtomicInteger viewerCount = new AtomicInteger(0);

        if (connectedViewers != null) {
            Iterator<ITransportPipeline> cachedViewers = getCopyOfConnectedViewers();
            cachedViewers.forEachRemaining((ITransportPipeline s) -> {
                viewerCount.getAndIncrement();
            });
        }

        return viewerCount.get();
    }

    public long getStartTime() {
        return startTime;
    }

    public BandwidthMeter getBWMeter() {
        return bwMeter;
    }

    public StreamMetaData getStreamMetaData() {
        if (getMediaCache() != null) {
            return getMediaCache().getMetaData();
        } else {
            return null;
        }
    }

    public int getAudioPacketCount() {
        return audioPacketCount;
    }

    public int getVideoPacketCount() {
        return videoPacketCount;
    }

    public int getDataPacketCount() {
        return dataPacketCount;
    }

    public MediaCache getMediaCache() {
        return mediaCache;
    }

    /**
     * True only for CLOSED; a stream still CLOSING reports false.
     */
    public boolean isClosed() {
        return state == PipelineState.CLOSED;
    }

    public PipelineType getPipelineType() {
        return PipelineType.TRANSPORT;
    }

    /**
     * Sets the state directly, without synchObject and without notifying anyone.
     */
    public void setState(PipelineState state) {
        this.state = state;
    }

    public void setID(int id) {
        this.id = id;
    }

    public AuthData getAuthData() {
        return authData;
    }

    public HashMap<String, SubVideoStream> getSubStreamsMap() {
        return subStreamsMap;
    }

    public IApplication getApplication() {
        return application;
    }

    public void setAuthData(AuthData authData) {
        this.authData = authData;
    }

    /**
     * No socket connection is tied to the stream here, so this returns null.
     */
    public ISocketConnection getSocketConnection() {
        return null;
    }

    public HashMap<String, Object> getOptParameters() {
        return optParameters;
    }

    public TimeChain getAudioTimeChain() {
        return audioTimeChain;
    }

    /**
     * A limit of -1 means unlimited. With a limit of 10 and 10 viewers online the viewer is
     * refused and a warning logged.
     */
    private boolean isConnectionAllowed() {
        int viewerCount = getViewersOnlineCount();
        int viewerLimit = LicenseManager.getMaxViewerCount();

        if (viewerLimit == -1) {
            return true;
        }

        if (viewerCount < viewerLimit) {
            return true;
        } else {
            logger.warn("Max viewer count for \"" + streamKey + "\" has been reached: " + viewerCount + "/" + viewerLimit);
            return false;
        }
    }

    /**
     * The flag is stored even while the stream is closing, although onPublishStateChange then
     * leaves the state alone.
     */
    public void setPublished(boolean published) {
        isPublished = published;
        onPublishStateChange(isPublished);
    }

    public boolean getIfPublished() {
        return isPublished;
    }

    /**
     * Runs only once, before deletion starts. Final stats are pushed only if a session is open.
     * Notifications go out before delete, since delete sets the lists and the application to null.
     * A source already closing is not shut down a second time.
     */
    public void shutdown() {
        if (!isRemoved && !isRemoving) {
            logger.info("Closing down \"" + streamKey + "\" in \"" + application.getName() + "\"");

            if (statPackage != null) {
                StreamStatPackage statPackage = createStatPackage(true);

                application.pushStatData(new UsageStatPackage(streamKey, calculateTotalGroupUsage()));

                if (statPackage != null) {
                    application.pushStatData(statPackage.copy());
                }

                this.statPackage = null;
            }

            state = PipelineState.CLOSING;

            if (application != null) {
                application.onVideoStreamUpdate((IStreamPipeline) this);
                application.removeStreamByStreamKey(streamKey);
            }

            updateViewersState(state);
            updateStreamChangeListeners(state);
            updateSubStreamState(state);

            if (source != null && (!source.getState().equals(PipelineState.CLOSING) && !source.getState().equals(PipelineState.CLOSED))) {
                source.shutdown();
            } else {
                logger.info("Source for \"" + streamKey + "\" in \"" + (application != null ? application.getName() : "Unknown") + "\" is Closed or already Closing");
            }

            additionalDelete();
            delete();
        }
    }

    public boolean isInternal() {
        return interal;
    }

    public long getStateUpdateTime() {
        return stateUpdateTime;
    }

    /**
     * Hook run by shutdown just before delete, while every field is still set.
     */
    protected void additionalDelete() {
    }

    /**
     * isRemoving makes this run once. After it returns, packet handlers, listener changes and stat
     * ticks are ignored, and the dropped fields are null.
     */
    public void delete() {
        if (!isRemoving) {
            isRemoving = true;
            logger.info("Deleting stream \"" + streamKey + "\" from: \"" + application.getName() + "\"");
            state = PipelineState.CLOSED;

            if (bwMeter != null) {
                bwMeter.destroy();
            }

            if (mediaCache != null) {
                mediaCache.delete();
            }

            if (mediaPackets != null) {
                mediaPackets.clear();
            }

            if (connectedViewers != null) {
                connectedViewers.clear();
            }

            if (streamChangeListenerList != null) {
                streamChangeListenerList.clear();
            }

            if (redistributeWorker != null) {
                redistributeWorker.delete();
            }

            redistributeWorker = null;
            connectedViewers = null;
            streamChangeListenerList = null;
            mediaPackets = null;
            mediaCache = null;
            bwMeter = null;
            application = null;
            logger = null;
            source = null;
            ffmpegUnit = null;

            isRemoved = true;
        }
    }
}
