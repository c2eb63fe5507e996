/*
 * A derived stream tied to an origin stream, keyed as the origin key plus a preset suffix, whose
 * state follows both the origin and its own source. Both constructors register the instance with
 * the application and build the same containers as the other stream types. Neither constructor
 * sets startTime or isAutoRemovable. State moves through two entry points: onParentStateChange,
 * driven by the origin, and onSourceStateChange, driven by the substream's own source, which
 * reports each result back to the origin through onSubStreamStateUpdate. Creating further
 * substreams, recording and stat packages are all turned off, so stat timer events only reach
 * viewers and the source and tick the bandwidth meter.
 */
package com.nordara.storm.streaming.pipeline.stream;

import com.nordara.storm.configs.TranscoderPresetItem;
import com.nordara.storm.server.threads.RedistributeWorker;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.applications.statistics.StatEventType;
import com.nordara.storm.streaming.applications.statistics.StreamStatPackage;
import com.nordara.storm.streaming.containers.MediaCache;
import com.nordara.storm.streaming.meter.BandwidthMeter;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.ITransportPipeline;
import com.nordara.storm.streaming.pipeline.OBSFixPipeline;
import com.nordara.storm.streaming.pipeline.PipelineState;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;

public class SubVideoStream extends AbstractVideoStream implements IStreamPipeline {

    // Debug-flag
    private final static boolean IS_DEBUG = true;

    // Instance counters
    public static AtomicInteger instanceCount = new AtomicInteger(0);
    /**
     * These static counters are separate from those of CloudVideoStream and VideoStream;
     * instanceCreated supplies this class's ids.
     */
    public static AtomicInteger instanceCreated = new AtomicInteger(0);

    // Reference to origin stream
    private IStreamPipeline originStream;

    // Stream preset
    private TranscoderPresetItem presetItem;

    /**
     * The key is the origin key with the preset suffix appended, so origin "cam" with suffix
     * "_720p" gives "cam_720p", the same key CloudVideoStream uses in its substream map.
     */
    public SubVideoStream(IStreamPipeline originStream, IApplication application, TranscoderPresetItem presetItem) {
        // Cache origin stream
        this.originStream = originStream;

        // Cache parent application
        this.application = application;

        // Cache preset item
        this.presetItem = presetItem;

        // Adjust stream key
        this.streamKey = this.originStream.getStreamKey() + presetItem.getSuffix();
        // originalStreamKey holds the origin's key, which links this substream back to the stream
        // it derives from.
        this.originalStreamKey = this.originStream.getStreamKey();
        this.application = application;
        this.application.addStreamToList(this);

        // Create sync pipeline
        syncPipeline = new OBSFixPipeline(this);

        // Allocate containers
        mediaPackets = new LinkedBlockingQueue<>();

        // Construct containers
        connectedViewers = new CopyOnWriteArrayList<>();
        streamChangeListenerList = new CopyOnWriteArrayList<>();
        bwMeter = new BandwidthMeter();
        mediaCache = new MediaCache();
        redistributeWorker = new RedistributeWorker(this);

        // Set IDs & increment counters
        this.id = instanceCreated.incrementAndGet();
        instanceCount.incrementAndGet();

        // Debug
        logger = LogManager.getLogger(VideoStream.class);
        // The logger is obtained for VideoStream.class, so substream messages appear under
        // VideoStream's logger name.
        logger.info("Creating new sub-stream: \"" + streamKey + "\" in: \"" + application.getName() + "\" (static: " + !isAutoRemovable + ")");
    }

    /**
     * Builds a substream from its full key. The preset name is the part after the origin key and
     * its underscore, so "my_cam_720p" from "my_cam" gives "720p". A key that does not start so
     * and has no underscore throws ArrayIndexOutOfBoundsException.
     */
    public SubVideoStream(IStreamPipeline originStream, IApplication application, String streamKey) {
        // Cache origin stream
        this.originStream = originStream;

        // Cache parent application
        this.application = application;

        // Create dummy preset
        presetItem = new TranscoderPresetItem();
        // Only the name is set on this preset; suffix and dimensions keep whatever
        // TranscoderPresetItem's constructor gives. With origin "cam" and key "foo_720p_hd", the
        // fallback split gives "720p_hd".
        String originKey = originStream.getStreamKey();
        presetItem.setName(streamKey.startsWith(originKey + "_") ? streamKey.substring(originKey.length() + 1) : streamKey.split("_", 2)[1]);

        // Adjust stream key
        this.streamKey = streamKey;
        this.originalStreamKey = this.originStream.getStreamKey();
        this.application = application;
        this.application.addStreamToList(this);

        // Create sync pipeline
        syncPipeline = new OBSFixPipeline(this);

        // Allocate containers
        mediaPackets = new LinkedBlockingQueue<>();

        // Construct containers
        connectedViewers = new CopyOnWriteArrayList<>();
        streamChangeListenerList = new CopyOnWriteArrayList<>();
        bwMeter = new BandwidthMeter();
        mediaCache = new MediaCache();
        redistributeWorker = new RedistributeWorker(this);

        // Set IDs & increment counters
        this.id = instanceCreated.incrementAndGet();
        instanceCount.incrementAndGet();

        // Debug
        logger = LogManager.getLogger(VideoStream.class);
        logger.info("Creating new sub-stream: \"" + streamKey + "\" in: \"" + application.getName() + "\" (static: " + !isAutoRemovable + ")");
    }

    @Override
    public void initialize() {

    }

    /**
     * A substream spawns no substreams of its own, and it neither records nor builds stat
     * packages.
     */
    @Override
    protected void createSubStreams() {

    }

    @Override
    protected void killSubStreams() {

    }

    @Override
    public void makeError() {
    }

    /**
     * The origin's state maps as follows: PUBLISHED gives PUBLISHED only if this substream's own
     * source is already PUBLISHED, otherwise AWAITING. UNPUBLISHED and NOT_PUBLISHED are copied,
     * TERMINATED and CLOSED shut the substream down, and any other state is ignored.
     */
    public void onParentStateChange(PipelineState newState) {
        if (isRemoved)
            return;

        if (state.equals(PipelineState.CLOSING) || state.equals(PipelineState.CLOSED))
            return;

        logger.info("Stream source state has changed to: " + newState);

        synchronized (synchObject) {
            this.lastState = state;

            switch (newState) {
                case PUBLISHED:
                    if (source != null && source.getState().equals(PipelineState.PUBLISHED))
                        this.state = PipelineState.PUBLISHED;
                    else
                        this.state = PipelineState.AWAITING;
                    break;

                case UNPUBLISHED:
                    this.state = PipelineState.UNPUBLISHED;
                    break;

                case NOT_PUBLISHED:
                    this.state = PipelineState.NOT_PUBLISHED;
                    break;

                case TERMINATED:
                case CLOSED:
                    shutdown();
                    break;

                default:
                    break;
            }

            // On a change the application is told first, then viewers, stream-change listeners and
            // substreams.
            if (lastState != state) {
                if (application != null) {
                    application.onVideoStreamUpdate(this);
                }

                // Update state for all viewers
                updateViewersState(state);
                updateStreamChangeListeners(state);

                // Update state to all substreams
                updateSubStreamState(state);
            }
        }
    }

    /**
     * Left empty because a substream has no children reporting to it.
     */
    @Override
    public void onSubStreamStateUpdate(IStreamPipeline stream, PipelineState newState) {
    }

    /**
     * The source going live publishes the substream only when the origin is PUBLISHED; otherwise
     * the substream copies the origin's state, so an origin in NOT_PUBLISHED makes a live
     * substream NOT_PUBLISHED too.
     */
    @Override
    public void onSourceStateChange(PipelineState newState) {

        if (isRemoved)
            return;

        if (state.equals(PipelineState.CLOSING) || state.equals(PipelineState.CLOSED))
            return;

        synchronized (synchObject) {
            this.lastState = state;

            switch (newState) {
                case PUBLISHED:
                    if (originStream.getState().equals(PipelineState.PUBLISHED)) {
                        this.state = PipelineState.PUBLISHED;

                        // Set new start time
                        this.startTime = System.currentTimeMillis();

                        logger.info("Stream \"" + streamKey + "\" is now streaming & published! (new state: " + state + ")");
                    } else {
                        this.state = originStream.getState();
                        logger.info("Stream \"" + streamKey + "\" is now streaming, but it's not published! (new state: " + state + ")");
                    }
                    break;

                case TERMINATED:
                case CLOSED:
                    // Which branch runs depends on isAutoRemovable, which neither constructor
                    // assigns.
                    if (isAutoRemovable) {
                        this.state = PipelineState.CLOSING;

                        if (statPackage != null) {
                            clearStreamStats();
                        }

                        logger.info("Stream \"" + streamKey + "\" was closed or terminated (new state: " + state + ")");

                        shutdown();
                    } else {
                        // A kept stream falls back to a waiting state, for example UNPUBLISHED
                        // when isPublished is false and wasPublished is true. Its cache and queue
                        // are emptied and the source is dropped, so a new source starts clean.
                        this.state = isPublished ? PipelineState.AWAITING : (wasPublished ? PipelineState.UNPUBLISHED : PipelineState.NOT_PUBLISHED);

                        logger.info("Stream \"" + streamKey + "\" was closed or terminated (new state: " + state + ")");

                        mediaCache.clear();
                        mediaPackets.clear();
                        source = null;

                        if (statPackage != null) {
                            clearStreamStats();
                        }
                    }
                    break;

                case ERROR:
                    logger.info("Shutting down stream \"" + streamKey + "\" due to an error in the source");

                    if (statPackage != null) {
                        clearStreamStats();
                    }

                    // After a source error the substream stays alive: it waits in AWAITING if the
                    // origin is published, or otherwise takes the origin's state.
                    this.state = originStream.getState().equals(PipelineState.PUBLISHED) ? PipelineState.AWAITING : originStream.getState();

                    logger.info("Shutting source down stream \"" + streamKey + "\" due to an error source! (new state: " + state + ")");
                    break;

                case AUTHORIZATION_FAILED:
                case NOT_FOUND:
                    // Authorization failure and an unknown source are final, so the substream
                    // closes instead of waiting.
                    this.state = PipelineState.CLOSING;

                    logger.info("Stream \"" + streamKey + "\" is shutting down due to source failure (new state: " + state + ")");

                    shutdown();
                    break;

                default:
                    break;
            }

            // Unlike onParentStateChange, this path does not forward the state to substreams.
            if (lastState != state) {
                if (application != null) {
                    application.onVideoStreamUpdate(this);
                }

                // Update state for all viewers
                updateViewersState(state);
                updateStreamChangeListeners(state);
            }

            // The origin is told on every call that passes the guards, even when the state did not
            // change.
            originStream.onSubStreamStateUpdate(this, state);
        }
    }

    /**
     * Viewer errors are caught and logged one by one so a single failing viewer does not stop the
     * rest, while the bandwidth meter ticks in every state.
     */
    @Override
    public void onStatTimerEvent(StatEventType type) {
        if (isRemoved)
            return;

        if (application == null)
            return;

        if (state.equals(PipelineState.PUBLISHED)) {
            Iterator<ITransportPipeline> cachedViewers = connectedViewers.iterator();

            cachedViewers.forEachRemaining((s) -> {
                try {
                    s.onStatTimerEvent(type);
                } catch (Exception e) {
                    logger.error("Error on state update: " + e.getMessage(), e);
                }
            });

            if (source != null)
                source.onStatTimerEvent(type);
        }

        bwMeter.onTimerNotify();
    }

    /**
     * Substreams produce no stat package, so none of their stats are built here.
     */
    @Override
    protected StreamStatPackage createStatPackage(boolean isFinal) {
        return null;
    }

    /**
     * For a substream, clearing stats only resets the bandwidth meter.
     */
    @Override
    protected void clearStreamStats() {
        bwMeter.clear();
    }

    @Override
    public VideoStreamType getVideoStreamType() {
        return VideoStreamType.SUB_STREAM;
    }

    public TranscoderPresetItem getPresetItem() {
        return presetItem;
    }
}
