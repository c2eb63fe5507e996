/*
 * A plain stream whose publish state comes from the application's RTMP auto-publish setting rather
 * than from a cloud resource. The constructor builds the same containers as the other stream types
 * plus an empty substream map, applies the auto-publish flag through onPublishStateChange and
 * assigns an id from this class's own counter. It also attaches an MP4FileWriter right away when
 * recording is enabled, so initialize() has nothing left to do.
 */
package com.nordara.storm.streaming.pipeline.stream;

import com.nordara.storm.server.threads.RedistributeWorker;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.containers.MediaCache;
import com.nordara.storm.streaming.meter.BandwidthMeter;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.MP4FileWriter;
import com.nordara.storm.streaming.pipeline.OBSFixPipeline;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;

public final class VideoStream extends AbstractVideoStream implements IStreamPipeline {

    // Debug-flag
    private final static boolean IS_DEBUG = true;

    // Instance counters
    public static AtomicInteger instanceCount = new AtomicInteger(0);
    public static AtomicInteger instanceCreated = new AtomicInteger(0);

    public VideoStream(String streamKey, IApplication application, boolean isAutoRemovable) {
        // Setup logger
        logger = LogManager.getLogger(VideoStream.class);
        logger.info("Creating new stream: \"" + streamKey + "\" in: \"" + application.getName() + "\" (static: " + !isAutoRemovable + ")");

        // Set creation time
        startTime = System.currentTimeMillis();

        // Assign stream key & parent application
        this.streamKey = streamKey;
        this.originalStreamKey = streamKey;
        this.application = application;
        this.isAutoRemovable = isAutoRemovable;

        // Create sync pipeline
        syncPipeline = new OBSFixPipeline(this);

        // Allocate containers
        mediaPackets = new LinkedBlockingQueue<>();

        // Construct containers
        connectedViewers = new CopyOnWriteArrayList<>();
        streamChangeListenerList = new CopyOnWriteArrayList<>();
        // The substream map is created up front here, so it is non-null before any substreams
        // exist.
        subStreamsMap = new HashMap<>();
        bwMeter = new BandwidthMeter();
        mediaCache = new MediaCache();
        redistributeWorker = new RedistributeWorker(this);

        // Set auto-publish state
        isPublished = this.application.getRTMPControllerSettings().getIfAutoPublish();

        // Update initial published state
        onPublishStateChange(isPublished);

        // Set our ID & increment counters
        this.id = instanceCreated.incrementAndGet();
        instanceCount.incrementAndGet();

        // Prepare MP4FileWriter
        if (this.application.getRecordingSettings().isEnabled()) {
            // The recorder is attached only after the initial publish state and id are set.
            mp4fileWriter = new MP4FileWriter(this, this.application);

            attachTarget(mp4fileWriter);
        }
    }

    @Override
    public void initialize() {

    }

    /**
     * Streams built with this constructor are always auto-removable.
     */
    public VideoStream(String streamKey, IApplication application) {
        this(streamKey, application, true);
    }

    @Override
    public VideoStreamType getVideoStreamType() {
        return VideoStreamType.VIDEO_STREAM;
    }

    @Override
    public void makeError() {
    }
}
