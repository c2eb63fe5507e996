/*
 * A stream pipeline whose title, subtitle, theme, thumbnail, splashscreen, countdown and publish
 * state come from a cloud resource model rather than from local settings. The constructor
 * registers the instance as a listener on the ResourceWrapper, copies the resource's fields into
 * optParameters, and derives the first pipeline state from the resource's published flag. Later
 * change callbacks refresh those same optParameters entries and re-run the publish-state logic
 * when the published flag flips. They also shut the stream down when the account becomes inactive,
 * hits its transfer limit or expires, or when the stream resource is deleted. Recording is
 * attached in initialize(), transcoding substreams are spawned per preset outside passthrough
 * mode, and deletion detaches the listener and reports the resource to CloudService.
 */
package com.nordara.storm.streaming.pipeline.stream;

import com.nordara.storm.Config;
import com.nordara.storm.cloud.CloudService;
import com.nordara.storm.cloud.ResourceWrapper;
import com.nordara.storm.cloud.models.Cloud;
import com.nordara.storm.cloud.models.Countdown;
import com.nordara.storm.cloud.models.ICloudChangeListener;
import com.nordara.storm.cloud.models.Source;
import com.nordara.storm.cloud.models.Stream;
import com.nordara.storm.cloud.models.Target;
import com.nordara.storm.cloud.models.Theme;
import com.nordara.storm.configs.TranscoderPresetItem;
import com.nordara.storm.ffmpeg.FFMPEGManager;
import com.nordara.storm.ffmpeg.FFMPEGUnit;
import com.nordara.storm.server.threads.RedistributeWorker;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.applications.statistics.UsageStatPackage;
import com.nordara.storm.streaming.authorization.AuthData;
import com.nordara.storm.streaming.authorization.AuthMethod;
import com.nordara.storm.streaming.containers.MediaCache;
import com.nordara.storm.streaming.meter.BandwidthMeter;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.ITransportPipeline;
import com.nordara.storm.streaming.pipeline.MP4FileWriter;
import com.nordara.storm.streaming.pipeline.OBSFixPipeline;
import com.nordara.storm.streaming.pipeline.PipelineState;
import com.nordara.storm.streaming.pipeline.harness.RTMPCloudPlaybackHarness;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.json.JSONObject;

/**
 * Implements ICloudChangeListener so the ResourceWrapper can push account, stream, theme, source
 * and target changes into this pipeline.
 */
public final class CloudVideoStream extends AbstractVideoStream implements IStreamPipeline, ICloudChangeListener {

    // Debug-flag
    private final static boolean IS_DEBUG = true;

    // Instance counters
    public static AtomicInteger instanceCount = new AtomicInteger(0);
    /**
     * Both counters are static and belong to this class alone, separate from the counters of the
     * other stream classes; instanceCreated supplies each new instance's id.
     */
    public static AtomicInteger instanceCreated = new AtomicInteger(0);

    // Related resource model
    private ResourceWrapper cloudData;

    /**
     * cloudData must carry a Stream and a Countdown, because both are dereferenced here without
     * checks; the theme is the only part tested for null.
     */
    public CloudVideoStream(String streamKey, IApplication application, boolean isAutoRemovable, ResourceWrapper cloudData) {
        // Setup logger
        logger = LogManager.getLogger(CloudVideoStream.class);
        logger.info("Creating new Cloud Stream: \"" + streamKey + "\" in: \"" + application.getName() + "\" (static: " + !isAutoRemovable + ")");

        // Set creation time
        startTime = System.currentTimeMillis();

        // Assign cloud-stream data
        this.cloudData = cloudData;

        // Assign stream key & parent application
        this.cloudData.addListener(this);
        this.streamKey = streamKey;
        // For an origin stream both keys are the same, whereas a SubVideoStream stores its
        // origin's key here while its own key carries a suffix.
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
        bwMeter = new BandwidthMeter();
        mediaCache = new MediaCache();
        redistributeWorker = new RedistributeWorker(this);

        optParameters = new HashMap<>();
        // optParameters is a HashMap, so subtitle, thumbnail and splashscreen are stored as the
        // resource returns them, null included.
        optParameters.put("title", cloudData.getStream().getName());

        optParameters.put("subtitle", cloudData.getStream().getDescription());

        // With no theme the key is left absent rather than mapped to null, unlike
        // onCloudRemove(Theme), which stores null.
        if (cloudData.getStream().getTheme() != null)
            optParameters.put("theme", cloudData.getStream().getTheme().getTheme());

        optParameters.put("thumbnail", cloudData.getStream().getThumbnail());
        optParameters.put("splashscreen", cloudData.getStream().getSplashscreen());

        // The countdown entry is always present: a JSON object when a countdown is active,
        // otherwise an explicit null.
        if (cloudData.getStream().getCountdown().isCountdown())
            optParameters.put("countdown", createCountdownData(cloudData.getStream().getCountdown()));
        else
            optParameters.put("countdown", null);

        // Update initial published state
        onPublishStateChange(cloudData.getStream().isPublished());

        // Set our ID & increment counters
        this.id = instanceCreated.incrementAndGet();
        instanceCount.incrementAndGet();
    }

    /**
     * Unlike VideoStream, which attaches its recorder in the constructor, this stream creates the
     * MP4FileWriter only when initialize() is called and recording is enabled for the application.
     */
    @Override
    public void initialize() {
        // Prepare MP4FileWriter
        if (application.getRecordingSettings().isEnabled()) {
            mp4fileWriter = new MP4FileWriter(this, application);

            attachTarget(mp4fileWriter);
        }
    }

    @Override
    public void makeError() {
    }

    /**
     * Transcoding is skipped only when the encoder mode is exactly "PASSTHROUGH"; the comparison
     * is case-sensitive.
     */
    @Override
    protected void createSubStreams() {
        // If mode is passthrough
        if (cloudData.getStream().getEncoderMode().equals("PASSTHROUGH"))
            return;

        logger.info("Preparing a transcoding tasks for: \"" + streamKey + "\"");

        // The map is replaced before the FFMPEG check, so when FFMPEG is unavailable the map ends
        // up empty rather than null.
        subStreamsMap = new HashMap<>();

        // Create a ffmpeg unit & sub stream
        if (FFMPEGManager.getIfInitialized() && FFMPEGManager.getIfEnabled()) {
            Vector<TranscoderPresetItem> presets = Config.getTranscoderSettings().getPresets();

            for (int i = 0; i < presets.size(); i++) {
                TranscoderPresetItem presetItem = presets.get(i);

                // A preset is used only when both its dimensions are strictly smaller than the
                // source's, so this needs the media cache metadata to be known. For a 1920x1080
                // source a 1280x720 preset qualifies, but a 1920x1080 preset does not, because
                // equal width fails the check.
                if (presetItem.getVideoWidth() < getMediaCache().getMetaData().getWidth() && presetItem.getVideoHeight() < getMediaCache().getMetaData().getHeight()) {
                    logger.info("Spawning a substream for: \"" + streamKey + "\" called  \"" + streamKey + presetItem.getSuffix() + "\"");

                    // The SubVideoStream constructor registers itself with the application through
                    // addStreamToList, so each spawned substream is listed there as well as in
                    // this map.
                    SubVideoStream subStream = new SubVideoStream(this, application, presetItem);

                    // Assign credentials for the sub stream
                    subStream.setAuthData(new AuthData("admin", "PASSWORD_PLACEHOLDER", AuthMethod.CREDENTIALS));

                    // Create a ffmpeg unit
                    ffmpegUnit = new FFMPEGUnit(this, subStream, presetItem);

                    // The map key is built the same way the substream builds its own key; presets
                    // sharing a suffix overwrite each other's entry.
                    subStreamsMap.put(streamKey + presetItem.getSuffix(), subStream);
                }
            }
        } else
            logger.error("FFMPEG is not initialized or available for CloudVideoStream");
    }

    /**
     * The argument picks the branch, but the stored isPublished flag is read again from the
     * resource. The CLOSING/CLOSED guard is checked outside the lock, so a closing stream ignores
     * publish changes.
     */
    @Override
    public void onPublishStateChange(boolean isPublished) {
        if (state.equals(PipelineState.CLOSING) || state.equals(PipelineState.CLOSED))
            return;

        synchronized (synchObject) {
            this.isPublished = cloudData.getStream().isPublished();
            this.lastState = state;

            // Being published needs both the published flag and a source already in PUBLISHED;
            // otherwise the stream waits in AWAITING until a source arrives. wasPublished stays
            // true for the life of the stream.
            if (isPublished) {
                this.wasPublished = true;

                // Check if there is a source to react on
                if (this.source != null && this.source.getState().equals(PipelineState.PUBLISHED)) {
                    this.state = PipelineState.PUBLISHED;

                    // Set new start time
                    this.startTime = System.currentTimeMillis();

                    // Stats are pushed only on this path, when publishing finds a live source.
                    application.pushStatData(createStatPackage(false).copy());
                    application.pushStatData(new UsageStatPackage(streamKey, calculateTotalGroupUsage()));
                } else
                    this.state = PipelineState.AWAITING;

                logger.info("Stream \"" + streamKey + "\" has been published (new state: " + state + ")");
            } else {
                // A stream that was never published goes to NOT_PUBLISHED; one that was published
                // and is now withdrawn goes to UNPUBLISHED.
                this.state = wasPublished ? PipelineState.UNPUBLISHED : PipelineState.NOT_PUBLISHED;

                if (statPackage != null) {
                    clearStreamStats();
                }

                logger.info("Stream \"" + streamKey + "\" has been unpublished (new state: " + state + ")");
            }

            // Viewers, listeners and substreams are told only on a real change, so two unpublish
            // updates in a row notify them once.
            if (lastState != state) {
                // Update state for all viewers
                updateViewersState(state);
                updateStreamChangeListeners(state);

                // Update state to all substreams
                updateSubStreamState(state);
            }
        }
    }

    /**
     * Both dates are formatted in the JVM's default time zone, and the countdown's own timezone
     * value is passed along unchanged for the client. A new SimpleDateFormat is built per call,
     * because the class is not thread-safe.
     */
    private JSONObject createCountdownData(Countdown countdown) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Get dates
        Date startDate = countdown.getStartDate();
        Date createDate = cloudData.getStream().getCreatedAt();

        // Formatted dates
        String startDateString = dateFormat.format(startDate);
        String createDateString = dateFormat.format(createDate);

        // Prepare JSON object
        JSONObject countDownObject = new JSONObject();

        countDownObject.put("startTime", startDateString);
        countDownObject.put("createTime", createDateString);
        countDownObject.put("timezone", countdown.getTimezone());

        return countDownObject;
    }

    /**
     * The three account checks are independent: any one of them triggers shutdown(), and the
     * method goes on checking the rest after shutting down.
     */
    @Override
    public void onCloudUpdate(Cloud cloud) {
        // Check if user is active
        boolean isUserActive = cloud.isActive();

        if (!isUserActive) {
            logger.warn("User is not active anymore!");
            shutdown();
        }

        // Check if transfer limit has been reached
        boolean isTransferLimitReached = cloud.isTransferLimitReached();

        if (isTransferLimitReached) {
            logger.warn("Transfer limit has been reached!");
            shutdown();
        }

        // Check if user subscription is expired
        boolean isExpired = cloud.isExpired();

        if (isExpired) {
            logger.warn("Subscription has expired!");
            shutdown();
        }
    }

    /**
     * Values are read from cloudData rather than from the argument; only the countdown flag comes
     * from the argument. The theme is refreshed by its own callback, and the publish logic runs
     * only when the stored flag differs from the resource.
     */
    @Override
    public void onCloudUpdate(Stream stream) {
        logger.info("Updating basic data for Cloud Stream: \"" + streamKey + "\" in: \"" + application.getName() + "\"");

        optParameters.put("title", cloudData.getStream().getName());
        optParameters.put("thumbnail", cloudData.getStream().getThumbnail());
        optParameters.put("splashscreen", cloudData.getStream().getSplashscreen());
        optParameters.put("subtitle", cloudData.getStream().getDescription());

        if (stream.getCountdown().isCountdown())
            optParameters.put("countdown", createCountdownData(cloudData.getStream().getCountdown()));
        else
            optParameters.put("countdown", null);

        if (isPublished != cloudData.getStream().isPublished())
            onPublishStateChange(cloudData.getStream().isPublished());
    }

    @Override
    public void onCloudRemove(Stream stream) {
        logger.warn("Deleting Cloud Stream: \"" + streamKey + "\" in: \"" + application.getName() + "\"");
        shutdown();
    }

    /**
     * The source and target callbacks only print a trace line to standard output and change no
     * state.
     */
    @Override
    public void onCloudUpdate(Source source) {
        System.out.println("onCloudStreamUpdate -> Source");
    }

    @Override
    public void onCloudRemove(Source source) {
        System.out.println("onCloudRemove -> Source");
    }

    @Override
    public void onCloudUpdate(ArrayList<Target> targets) {
        System.out.println("onCloudStreamUpdate -> Targets");
    }

    @Override
    public void onCloudUpdate(Target target) {
        System.out.println("onCloudStreamUpdate -> Target");
    }

    @Override
    public void onCloudRemove(Target target) {
        System.out.println("onCloudRemove -> Target");
    }

    @Override
    public void onCloudUpdate(Theme theme) {
        logger.warn("Theme for Cloud Stream: \"" + streamKey + "\" in: \"" + application.getName() + "\" has been updated!");

        if (cloudData.getStream().getTheme() != null)
            optParameters.put("theme", cloudData.getStream().getTheme().getTheme());
    }

    @Override
    public void onCloudRemove(Theme theme) {
        logger.warn("Theme for Cloud Stream: \"" + streamKey + "\" in: \"" + application.getName() + "\" has been removed!");

        optParameters.put("theme", null);
    }

    /**
     * A viewer counts only if it is not an RTMPCloudPlaybackHarness, is not internal, and is
     * PUBLISHED or HIBERNATED. With one published, one hibernated, one internal published viewer
     * and one harness, the result is 2. AtomicInteger serves as a mutable counter the lambda can
     * capture.
     */
    @Override
    public int getViewersOnlineCount() {
        AtomicInteger viewerCount = new AtomicInteger(0);

        if (connectedViewers != null) {
            Iterator<ITransportPipeline> cachedViewers = connectedViewers.iterator();

            cachedViewers.forEachRemaining((s) -> {
                if (!(s instanceof RTMPCloudPlaybackHarness)) {
                    if (!s.isInternal() && (s.getState().equals(PipelineState.PUBLISHED) || s.getState().equals(PipelineState.HIBERNATED))) {
                        viewerCount.getAndIncrement();
                    }
                }
            });
        }

        return viewerCount.get();
    }

    @Override
    public VideoStreamType getVideoStreamType() {
        return VideoStreamType.CLOUD_VIDEO_STREAM;
    }

    /**
     * Detaching the listener first stops further cloud callbacks from reaching a deleted stream
     * before CloudService is told.
     */
    @Override
    protected void additionalDelete() {
        cloudData.removeListener(this);
        CloudService.resourceDeleted(cloudData);
    }
}
