/*
 * Runs a cloud-origin streaming application whose streams, credentials and account status come
 * from CloudService rather than from local configuration. The constructor fixes most settings
 * itself, then schedules run() on a worker thread to initialize CloudService and
 * StatisticsManager, so the cloud link comes up after construction returns. Publishers go through
 * makePublishAuthorization, which finds or builds the stream pipeline and checks token, plain
 * credential or Adobe-style hashed credentials against the stream's AuthData. onVideoStreamEvent
 * turns encoder, source and target events, including authorization failures raised here, into
 * stream log entries on the cloud API. streamList, guarded by synchObject, and the isRemoving and
 * isRemoved flags set by delete are the state shared between lookup and teardown.
 */
package com.nordara.storm.streaming.applications;

import com.nordara.storm.Config;
import com.nordara.storm.cloud.CloudService;
import com.nordara.storm.cloud.ResourceWrapper;
import com.nordara.storm.cloud.api.models.LogStatus;
import com.nordara.storm.cloud.api.models.PerformedAction;
import com.nordara.storm.cloud.models.IPullListener;
import com.nordara.storm.cloud.statistics.StatisticsManager;
import com.nordara.storm.configs.app.ApplicationSettings;
import com.nordara.storm.configs.app.CloudAPISettings;
import com.nordara.storm.configs.app.CloudMQTTSettings;
import com.nordara.storm.configs.app.DVRSettings;
import com.nordara.storm.configs.app.MP4MuxerSettings;
import com.nordara.storm.configs.app.RecordingSettings;
import com.nordara.storm.configs.app.SecureStreamSettings;
import com.nordara.storm.configs.app.rtmp.RTMPAuthSettings;
import com.nordara.storm.configs.app.rtmp.RTMPAuthType;
import com.nordara.storm.configs.app.rtmp.RTMPControllerSettings;
import com.nordara.storm.server.ThreadPoolManager;
import com.nordara.storm.streaming.applications.statistics.IStatPackage;
import com.nordara.storm.streaming.authorization.AuthData;
import com.nordara.storm.streaming.authorization.AuthMethod;
import com.nordara.storm.streaming.event.IStreamEvent;
import com.nordara.storm.streaming.event.SourceStreamEvent;
import com.nordara.storm.streaming.event.StreamActionEvent;
import com.nordara.storm.streaming.event.StreamEventType;
import com.nordara.storm.streaming.event.TargetStreamEvent;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.PipelineState;
import com.nordara.storm.streaming.pipeline.stream.CloudVideoStream;
import com.nordara.utilities.StringUtilities;
import com.nordara.utilities.strings.MD5Utilities;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.json.JSONObject;

/**
 * Application type CLOUD_ORIGIN; besides the application contract it is a Runnable whose run
 * method performs the cloud startup that the constructor schedules, and it passes itself to
 * CloudService during that startup.
 */
public class CloudOriginApplication extends AbstractApplication implements ICloudApplication, IPullListener, Runnable {

    /**
     * Gates the informational log lines of publish authorization; because it is a final true
     * constant, every one of those messages is written.
     */
    private final boolean SHOULD_LOG = true;

    private CloudMQTTSettings cloudMQTTSettings;
    private CloudAPISettings cloudAPISettings;
    /**
     * Built in the constructor with fixed values rather than read from the ApplicationSettings,
     * and returned as is by getRTMPControllerSettings.
     */
    private RTMPControllerSettings rtmpControllerSettings;
    private RecordingSettings recordingSettings;
    /**
     * Receives every stat package passed to pushStatData and is shut down by delete; it is created
     * with a reference to this application.
     */
    private CloudStatisticsController statController;
    private MP4MuxerSettings mp4MuxerSettings;
    private SecureStreamSettings securitySettings;
    private DVRSettings dvrSettings;


    public CloudOriginApplication(ApplicationSettings applicationSettings) {
        logger = LogManager.getLogger(CloudOriginApplication.class);
        this.name = applicationSettings.getName();
        this.startDate = System.currentTimeMillis();
        this.applicationType = ApplicationType.CLOUD_ORIGIN;
        // Muxer, security and DVR settings are fixed defaults built here; none of them is read
        // from applicationSettings, so changing them means changing these constructor arguments.
        this.mp4MuxerSettings = new MP4MuxerSettings(false, false);
        this.securitySettings = new SecureStreamSettings(false, false,"",0);
        this.dvrSettings = new DVRSettings(false, 0);

        // MQTT, API and recording settings, by contrast, come straight from the supplied
        // ApplicationSettings; run later hands the MQTT and API settings to
        // CloudService.initialize.
        this.cloudMQTTSettings = applicationSettings.getCloudMQTTSettings();
        this.cloudAPISettings = applicationSettings.getCloudAPISettings();
        this.recordingSettings = applicationSettings.getRecordingSettings();
        // RTMP controller settings are also fixed, with authentication of type
        // RTMPAuthType.MANAGED and null as the last auth argument.
        this.rtmpControllerSettings = new RTMPControllerSettings(true, true, true, false, false, false, new RTMPAuthSettings(true, RTMPAuthType.MANAGED,null));

        logger.info("Application (Cloud-Origin): " + this.name + " has been successfully created!");
        // The stream map, listener list and statistics controller are created before the worker is
        // scheduled, because run passes this object to CloudService and any later lookup or stat
        // push relies on them being non-null.
        this.streamList = new HashMap<>();
        this.streamUpdateListenerList = new CopyOnWriteArrayList<>();
        this.statController = new CloudStatisticsController(CloudOriginApplication.this);

        // The timer starts first; the cloud initialization in run then executes asynchronously on
        // a pooled worker thread, so callers must not assume CloudService is ready once the
        // constructor returns.
        this.startTimer();
        ThreadPoolManager.getWorkerThreads().execute(this);
    }


    /**
     * Function responsible for publish stream authorization
     *
     * @param connectionAuthData - Authentication information provided by encoder/publisher
     * @return flag indicating whether publishing is permitted
     */
    @Override
    public boolean makePublishAuthorization(AuthData connectionAuthData, String streamKey, String ipAddress) {
        // Each log call in this method is guarded by SHOULD_LOG; the decision itself never depends
        // on it.
        if (SHOULD_LOG)
            logger.info("Publish Auth :: Checking if publishing for \"" + streamKey + "\" is allowed...");

        // getStreamByStreamKey already returns a live stream or builds one from cloud data, so a
        // null here means the application is being removed or the cloud had no usable record for
        // this key.
        IStreamPipeline videoStream = getStreamByStreamKey(streamKey);
        ResourceWrapper streamData = null;

        if (videoStream == null) {
            try {
                // Second cloud lookup; the record is needed both to check the account state and to
                // take the credentials for the new stream.
                streamData = CloudService.getStream(streamKey);

                if (streamData == null) {
                    if (SHOULD_LOG)
                        logger.info("Publish Auth :: No data for \"" + streamKey + "\" were found!");
                    return false;
                } else {
                    // Account checks run in this order: expired, inactive, transfer limit reached;
                    // the first that holds refuses publishing without firing an
                    // authorization-failed event.
                    if (streamData.getCloud().isExpired()) {
                        if (SHOULD_LOG)
                            logger.info("CloudClient \"" + streamData.getCloud().getCloudId() + " \" Subscriptions has expired!");
                        return false;
                    }
                    if (!streamData.getCloud().isActive()) {
                        if (SHOULD_LOG)
                            logger.info("CloudClient \"" + streamData.getCloud().getCloudId() + " \" Subscriptions is not active!");
                        return false;
                    }
                    if (streamData.getCloud().isTransferLimitReached()) {
                        if (SHOULD_LOG)
                            logger.info("CloudClient \"" + streamData.getCloud().getCloudId() + " \" Transfer limit has been reached!");
                        return false;
                    }

                    if (SHOULD_LOG)
                        logger.info("Publish Auth :: Data for \"" + streamKey + "\" were found!");

                    // Builds a non-auto-removable pipeline; a null result denies publishing before
                    // any auth data is attached.
                    videoStream = createStreamByStreamKey(streamKey, false);

                    if (videoStream == null) {
                        return false;
                    }
                    // The stream's expected credentials are taken from the cloud record and always
                    // tagged CREDENTIALS, then initialize is called on the pipeline.
                    videoStream.setAuthData(new AuthData(streamData.getStream().getCredentials().getUsername(), streamData.getStream().getCredentials().getPassword(), AuthMethod.CREDENTIALS));
                    videoStream.initialize();
                }
            } catch (Exception e) {
                // Any exception from the cloud lookup or stream setup denies publishing; it is
                // logged with its stack trace.
                if (SHOULD_LOG)
                    logger.info("Publish Auth :: Error while grabbing data from CloudService for: \"" + streamKey + "\"", e);
                return false;
            }
        }
        // From here on, the connection's AuthData is compared with the AuthData attached to the
        // stream, whether that stream was already live or just prepared above.
        AuthData streamAuthData = videoStream.getAuthData();

        if (streamAuthData != null) {
            // Branches on how the publisher authenticated; every path inside the handled cases
            // returns, so falling out of the switch happens only for a connection auth method with
            // no case here.
            switch (connectionAuthData.getAuthMethod()) {
                case TOKEN:
                    if (SHOULD_LOG)
                        logger.info("Publish Auth :: Publisher for Stream: " + "\"" + streamKey + "\" was authorized with a token");
                    // A token publisher succeeds only when the stream itself holds TOKEN auth data
                    // with an equal token; streams given auth data in this class hold CREDENTIALS,
                    // so this branch returns false for them.
                    if (streamAuthData.getAuthMethod().equals(AuthMethod.TOKEN)) {
                        if (connectionAuthData.getToken().equals(streamAuthData.getToken())) {
                            if (SHOULD_LOG)
                                logger.info("Publish Auth :: Publisher's token matches stream: \"" + streamKey + "\" token");
                            return true;
                        } else {
                            if (SHOULD_LOG)
                                logger.warn("Publish Auth :: Publisher's token does not match with stream: \"" + streamKey + "\" token");
                            onVideoStreamEvent(new SourceStreamEvent(StreamActionEvent.ENCODER_AUTHORIZATION_FAILED, streamKey));
                            return false;
                        }
                    }
                    // A token publisher against a stream without token auth is refused without
                    // firing an authorization-failed event.
                    if (SHOULD_LOG)
                        logger.warn("Publish Auth :: ... but Stream: \"" + streamKey + "\" has no token assigned!");
                    return false;
                // ADOBE and CREDENTIALS connections share one branch; the stream may hold either
                // method, and the inner checks pick the comparison by the connection's method.
                case ADOBE:
                case CREDENTIALS:
                    if (SHOULD_LOG)
                        logger.info("Publish Auth :: Publisher for Stream: " + "\"" + streamKey + "\" was authorized with a username & password");
                    if (streamAuthData.getAuthMethod().equals(AuthMethod.CREDENTIALS) || streamAuthData.getAuthMethod().equals(AuthMethod.ADOBE)) {
                        if (connectionAuthData.getAuthMethod().equals(AuthMethod.CREDENTIALS)) {
                            // Plain credentials must match both username and password exactly;
                            // unlike the token and Adobe mismatches, this refusal fires no
                            // authorization-failed event.
                            if (connectionAuthData.getUsername().equals(streamAuthData.getUsername()) && connectionAuthData.getPassword().equals(streamAuthData.getPassword())) {
                                if (SHOULD_LOG)
                                    logger.info("Publish Auth :: Credentials :: Publisher's username & password matches stream: \"" + streamKey + "\" credentials");
                                return true;
                            } else {
                                if (SHOULD_LOG)
                                    logger.warn("Publish Auth :: Credentials :: Publisher's username & password doesn't match stream: \"" + streamKey + "\" credentials");
                                return false;
                            }
                        } else if (connectionAuthData.getAuthMethod().equals(AuthMethod.ADOBE)) {
                            try {
                                // Adobe-style challenge check: part1 hashes username, salt and
                                // password concatenated in that order, part2 hashes part1, opaque
                                // and challenge, and the publisher's response must equal part2.
                                // For username "u", salt "s" and password "p", part1 is the MD5
                                // string of "usp".
                                String part1 = MD5Utilities.MD5ToString(streamAuthData.getUsername() + connectionAuthData.getSalt() + streamAuthData.getPassword());
                                String part2 = MD5Utilities.MD5ToString(part1 + connectionAuthData.getOpaque() + connectionAuthData.getChallenge());
                                // Only the hash is compared, so the stored password itself never
                                // has to match anything the publisher sends in clear.
                                if (connectionAuthData.getPureResponse().equals(part2)) {
                                    if (SHOULD_LOG)
                                        logger.info("Publish Auth :: Adobe :: Publisher's username & password matches stream: \"" + streamKey + "\" credentials");
                                    return true;
                                } else {
                                    if (SHOULD_LOG)
                                        logger.warn("Publish Auth :: Adobe :: Publisher's username & password doesn't match stream: \"" + streamKey + "\" credentials");
                                    onVideoStreamEvent(new SourceStreamEvent(StreamActionEvent.ENCODER_AUTHORIZATION_FAILED, streamKey));
                                    return false;
                                }
                            } catch (Exception e) {
                                // A hashing failure is logged and denies publishing; no event is
                                // fired for it.
                                logger.warn("Error while hashing authentication data: " + e.getMessage());
                                return false;
                            }
                        }
                    } else {
                        if (SHOULD_LOG)
                            logger.warn("Publish Auth :: ... but Stream: \"" + streamKey + "\" has no username/password assigned!");
                        return false;
                    }
            }
        } else {
            // The stream exists but carries no AuthData, which cannot be checked, so publishing is
            // refused and an authorization-failed event is raised.
            if (SHOULD_LOG)
                logger.warn("Stream \"" + streamKey + "\" was prepared, but has no Authentication data");
            onVideoStreamEvent(new SourceStreamEvent(StreamActionEvent.ENCODER_AUTHORIZATION_FAILED, streamKey));
            return false;
        }
        // Fallback for connection auth methods the switch does not handle: refuse and raise an
        // authorization-failed event.
        onVideoStreamEvent(new SourceStreamEvent(StreamActionEvent.ENCODER_AUTHORIZATION_FAILED, streamKey));
        return false;
    }

    /**
     * Function returns streams with specified streamKey
     *
     * @param streamKey - stream key
     * @return streams with specified streamKey
     */
    @Override
    public IStreamPipeline getStreamByStreamKey(String streamKey) {
        // Returns null once delete has begun; otherwise returns a usable pipeline for the key,
        // building and registering one from cloud data when needed.
        IStreamPipeline stream = null;

        // The whole lookup, including the remote CloudService call, runs under synchObject, so
        // concurrent lookups for any key wait for it and two callers cannot both register a new
        // stream for the same key.
        synchronized (synchObject) {
            if (!(isRemoving || isRemoved)) {
                stream = streamList.get(streamKey);

                // A registered stream is reused only while it is neither CLOSING nor CLOSED; a
                // closing stream is treated as absent and is replaced below.
                if (stream != null && (!stream.getState().equals(PipelineState.CLOSING) && !stream.getState().equals(PipelineState.CLOSED))) {
                    return stream;
                }
                // Reset so that a closing stream is never returned if the cloud lookup yields
                // nothing.
                stream = null;

                ResourceWrapper cloudData = null;

                // A new pipeline is built only when the cloud record includes stream data; it gets
                // CREDENTIALS auth data from that record and is initialized before being stored.
                try {
                    cloudData = CloudService.getStream(streamKey);
                    if (cloudData != null && cloudData.getStream() != null) {
                        stream = new CloudVideoStream(streamKey, this, false, cloudData);
                        stream.setAuthData(new AuthData(cloudData.getStream().getCredentials().getUsername(), cloudData.getStream().getCredentials().getPassword(), AuthMethod.CREDENTIALS));
                        stream.initialize();
                    }

                    // Storing overwrites any closed entry for the same key; when nothing was
                    // built, the old entry stays in the map and null is returned.
                    if (stream != null) {
                        this.streamList.put(streamKey, stream);
                    }
                } catch (Exception e) {
                    // Cloud or setup errors are logged and the method returns whatever stream
                    // value it reached instead of throwing.
                    logger.error("Error on createVideoStream in getStreamByStreamKey method: " + e.getMessage(), e);
                }
            }
        }
        return stream;
    }


    /**
     * Function for creating stream
     */
    @Override
    public IStreamPipeline createVideoStream(String streamKey, IApplication application, boolean isAutoRemovable) {

        // Builds a pipeline from cloud data without setting auth data, initializing it or storing
        // it in streamList; the caller is responsible for those steps.
        ResourceWrapper cloudData = null;
        CloudVideoStream stream = null;

        try {
            cloudData = CloudService.getStream(streamKey);
            if (cloudData != null && cloudData.getStream() != null) {
                stream = new CloudVideoStream(streamKey, this, isAutoRemovable, cloudData);
            }
        } catch (Exception e) {
            // Errors are logged and null is returned, the same result as a key the cloud does not
            // know.
            logger.error("Error on createVideoStream " + e.getMessage(), e);
        }
        return stream;
    }

    /**
     * Function to execute when new stream is added
     *
     * @param resourceWrapper Stream whitch is added
     */
    @Override
    public void onAdd(final ResourceWrapper resourceWrapper) {
        // Only prints the new stream's key to standard output; no pipeline is created or
        // registered here.
        System.out.println("nowy stream czeka!: " + resourceWrapper.getStreamKey());
    }


    /**
     * Function to notify when stream event fired (i.e. startup of source connection, source disconnect, etc.
     */
    @Override
    public void onVideoStreamEvent(IStreamEvent streamEvent) {

        // Every exception raised while building or sending a log entry is caught below and
        // printed, so an event that fails is dropped without a log entry and the caller never sees
        // the error.
        try {
            // Source events carry SourceStreamEvent and target events TargetStreamEvent; the cast
            // relies on the event type matching its class, and other event types are ignored.
            if (streamEvent.getStreamEventType().equals(StreamEventType.SOURCE_EVENT)) {

                SourceStreamEvent sourceStreamEvent = (SourceStreamEvent) streamEvent;
                ResourceWrapper cloudStreamData;
                String shortStreamName;
                JSONObject payload;
                // The cloud data is read once here and again inside each case; every source case
                // skips the event when it is null.
                cloudStreamData = sourceStreamEvent.getCloudStreamData();

                switch (sourceStreamEvent.getStreamActionType()) {
                    case ENCODER_CONNECTED:
                        // Events whose stream key the cloud does not know have no cloud stream
                        // data and are skipped.
                        if (sourceStreamEvent.getCloudStreamData() != null) {
                            cloudStreamData = sourceStreamEvent.getCloudStreamData();
                            // Encoder cases log under PerformedAction.PUSH using the stream's own
                            // id and name; the name is passed through cutToSizeWidthDots with a
                            // limit of 170 before use in the payload.
                            shortStreamName = StringUtilities.cutToSizeWidthDots(cloudStreamData.getStream().getName(), 170, true);
                            payload = new JSONObject();
                            payload.put("id", cloudStreamData.getStream().getId());
                            payload.put("name", shortStreamName);
                            CloudService.getCloudApiService().addStreamLog(sourceStreamEvent.getStreamKey(), PerformedAction.PUSH, LogStatus.SUCCESS, "The encoder has successfully connected to the stream", payload);
                        }
                        break;
                    case ENCODER_DISCONNECTED:
                        if (sourceStreamEvent.getCloudStreamData() != null) {
                            cloudStreamData = sourceStreamEvent.getCloudStreamData();
                            shortStreamName = StringUtilities.cutToSizeWidthDots(cloudStreamData.getStream().getName(), 170, true);
                            payload = new JSONObject();
                            payload.put("id", cloudStreamData.getStream().getId());
                            payload.put("name", shortStreamName);
                            CloudService.getCloudApiService().addStreamLog(sourceStreamEvent.getStreamKey(), PerformedAction.PUSH, LogStatus.SUCCESS, "The encoder has successfully disconnected from the stream", payload);
                        }
                        break;
                    case ENCODER_TERMINATED:
                        if (sourceStreamEvent.getCloudStreamData() != null) {
                            cloudStreamData = sourceStreamEvent.getCloudStreamData();
                            shortStreamName = StringUtilities.cutToSizeWidthDots(cloudStreamData.getStream().getName(), 170, true);
                            payload = new JSONObject();
                            payload.put("id", cloudStreamData.getStream().getId());
                            payload.put("name", shortStreamName);
                            CloudService.getCloudApiService().addStreamLog(sourceStreamEvent.getStreamKey(), PerformedAction.PUSH, LogStatus.ERROR, "The encoder has been disconnected from the stream", payload);
                        }
                        break;
                    case ENCODER_ERROR:
                        if (sourceStreamEvent.getCloudStreamData() != null) {
                            cloudStreamData = sourceStreamEvent.getCloudStreamData();
                            shortStreamName = StringUtilities.cutToSizeWidthDots(cloudStreamData.getStream().getName(), 170, true);
                            payload = new JSONObject();
                            payload.put("id", cloudStreamData.getStream().getId());
                            payload.put("name", shortStreamName);
                            CloudService.getCloudApiService().addStreamLog(sourceStreamEvent.getStreamKey(), PerformedAction.PUSH, LogStatus.ERROR, "The encoder was disconnected from the stream due to a fatal error", payload);
                        }
                        break;

                    // Authorization failures are logged as PUSH errors; the payload id comes from
                    // the stream's source while the name comes from the stream.
                    case ENCODER_AUTHORIZATION_FAILED:
                        if (sourceStreamEvent.getCloudStreamData() != null) {
                            cloudStreamData = sourceStreamEvent.getCloudStreamData();
                            shortStreamName = StringUtilities.cutToSizeWidthDots(cloudStreamData.getStream().getName(), 170, true);
                            payload = new JSONObject();
                            payload.put("id", cloudStreamData.getStream().getSource().getId());
                            payload.put("name", shortStreamName);
                            CloudService.getCloudApiService().addStreamLog(sourceStreamEvent.getStreamKey(), PerformedAction.PUSH, LogStatus.ERROR, "The server could not establish a connection with source " + shortStreamName, payload);
                        }
                        break;
                    // Source cases log under PerformedAction.PULL and use the source's id and name
                    // instead of the stream's.
                    case SOURCE_CONNECTED:
                        if (sourceStreamEvent.getCloudStreamData() != null) {
                            cloudStreamData = sourceStreamEvent.getCloudStreamData();
                            shortStreamName = StringUtilities.cutToSizeWidthDots(cloudStreamData.getStream().getSource().getName(), 170, true);
                            payload = new JSONObject();
                            payload.put("id", cloudStreamData.getStream().getSource().getId());
                            payload.put("name", shortStreamName);
                            CloudService.getCloudApiService().addStreamLog(sourceStreamEvent.getStreamKey(), PerformedAction.PULL, LogStatus.SUCCESS, "A connection with source " + shortStreamName + " stream has been established", payload);
                        }
                        break;
                    case SOURCE_CONNECTION_FAILED:
                        if (sourceStreamEvent.getCloudStreamData() != null) {
                            cloudStreamData = sourceStreamEvent.getCloudStreamData();
                            shortStreamName = StringUtilities.cutToSizeWidthDots(cloudStreamData.getStream().getSource().getName(), 170, true);
                            payload = new JSONObject();
                            payload.put("id", cloudStreamData.getStream().getSource().getId());
                            payload.put("name", shortStreamName);
                            CloudService.getCloudApiService().addStreamLog(sourceStreamEvent.getStreamKey(), PerformedAction.PULL, LogStatus.ERROR, "The server could not establish a connection with source " + shortStreamName, payload);
                        }
                        break;
                    case SOURCE_CONNECTION_TERMINATED:
                        if (sourceStreamEvent.getCloudStreamData() != null) {
                            cloudStreamData = sourceStreamEvent.getCloudStreamData();
                            shortStreamName = StringUtilities.cutToSizeWidthDots(cloudStreamData.getStream().getSource().getName(), 170, true);
                            payload = new JSONObject();
                            payload.put("id", cloudStreamData.getStream().getSource().getId());
                            payload.put("name", shortStreamName);
                            CloudService.getCloudApiService().addStreamLog(sourceStreamEvent.getStreamKey(), PerformedAction.PULL, LogStatus.ERROR, "The connection with source " + shortStreamName + " has been lost ", payload);
                        }
                        break;
                    case SOURCE_ERROR:
                        if (sourceStreamEvent.getCloudStreamData() != null) {
                            cloudStreamData = sourceStreamEvent.getCloudStreamData();
                            shortStreamName = StringUtilities.cutToSizeWidthDots(cloudStreamData.getStream().getSource().getName(), 170, true);
                            payload = new JSONObject();
                            payload.put("id", cloudStreamData.getStream().getSource().getId());
                            payload.put("name", shortStreamName);
                            CloudService.getCloudApiService().addStreamLog(sourceStreamEvent.getStreamKey(), PerformedAction.PULL, LogStatus.ERROR, "The connection with source " + shortStreamName + " has been lost due to fatal error", payload);
                        }
                        break;
                    default:
                        break;
                }
            } else if (streamEvent.getStreamEventType().equals(StreamEventType.TARGET_EVENT)) {
                String shortTargetName;
                ResourceWrapper cloudStreamData;
                JSONObject payload;
                TargetStreamEvent sourceStreamEvent = (TargetStreamEvent) streamEvent;
                switch (sourceStreamEvent.getStreamActionType()) {
                    case TARGET_CONNECTED:
                        cloudStreamData = sourceStreamEvent.getCloudStreamData();
                        // Each target case reports only the first entry of the stream's target
                        // list, so with several targets the log names the first one regardless of
                        // which target raised the event.
                        shortTargetName = StringUtilities.cutToSizeWidthDots(cloudStreamData.getStream().getTargets().get(0).getName(), 170, true);
                        payload = new JSONObject();
                        payload.put("id", cloudStreamData.getStream().getTargets().get(0).getId());
                        payload.put("name", shortTargetName);
                        CloudService.getCloudApiService().addStreamLog(sourceStreamEvent.getStreamKey(), PerformedAction.TARGET, LogStatus.SUCCESS, "A connection with target " + shortTargetName + " stream has been established", payload);

                        break;
                    case TARGET_CONNECTION_FAILED:
                        cloudStreamData = sourceStreamEvent.getCloudStreamData();
                        shortTargetName = StringUtilities.cutToSizeWidthDots(cloudStreamData.getStream().getTargets().get(0).getName(), 170, true);
                        payload = new JSONObject();
                        payload.put("id", cloudStreamData.getStream().getTargets().get(0).getId());
                        payload.put("name", shortTargetName);
                        CloudService.getCloudApiService().addStreamLog(sourceStreamEvent.getStreamKey(), PerformedAction.TARGET, LogStatus.ERROR, " The server could not establish a connection with the target " + shortTargetName, payload);

                        break;
                    case TARGET_CONNECTION_TERMINATED:
                        cloudStreamData = sourceStreamEvent.getCloudStreamData();
                        shortTargetName = StringUtilities.cutToSizeWidthDots(cloudStreamData.getStream().getTargets().get(0).getName(), 170, true);
                        payload = new JSONObject();
                        payload.put("id", cloudStreamData.getStream().getTargets().get(0).getId());
                        payload.put("name", shortTargetName);
                        CloudService.getCloudApiService().addStreamLog(sourceStreamEvent.getStreamKey(), PerformedAction.TARGET, LogStatus.ERROR, "The connection with the target " + shortTargetName + " has been lost", payload);

                        break;
                    case TARGET_ERROR:
                        cloudStreamData = sourceStreamEvent.getCloudStreamData();
                        shortTargetName = StringUtilities.cutToSizeWidthDots(cloudStreamData.getStream().getTargets().get(0).getName(), 170, true);
                        payload = new JSONObject();
                        payload.put("id", cloudStreamData.getStream().getTargets().get(0).getId());
                        payload.put("name", shortTargetName);
                        CloudService.getCloudApiService().addStreamLog(sourceStreamEvent.getStreamKey(), PerformedAction.TARGET, LogStatus.ERROR, "The connection with the target " + shortTargetName + " has been lost due to a fatal error.", payload);

                        break;
                    case TARGET_AUTHENTICATION_FAILED:
                        cloudStreamData = sourceStreamEvent.getCloudStreamData();
                        shortTargetName = StringUtilities.cutToSizeWidthDots(cloudStreamData.getStream().getTargets().get(0).getName(), 170, true);
                        payload = new JSONObject();
                        payload.put("id", cloudStreamData.getStream().getTargets().get(0).getId());
                        payload.put("name", shortTargetName);
                        CloudService.getCloudApiService().addStreamLog(sourceStreamEvent.getStreamKey(), PerformedAction.TARGET, LogStatus.ERROR, "Target " + shortTargetName + " authentication failed", payload);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRemove(String streamKey) {
    }

    @Override
    public RTMPControllerSettings getRTMPControllerSettings() {
        return rtmpControllerSettings;
    }

    @Override
    public SecureStreamSettings getSecuritySettings() {
        return securitySettings;
    }

    @Override
    public MP4MuxerSettings getMP4MuxerSettings() {
        return mp4MuxerSettings;
    }

    @Override
    public DVRSettings getDvrSettings() {
        return dvrSettings;
    }

    @Override
    public RecordingSettings getRecordingSettings() {
        return recordingSettings;
    }

    /**
     * Viewer tokens are never accepted here: every token and address yields false.
     */
    @Override
    public boolean isTokenValid(String viewerToken, String viewerIP) {
        return false;
    }

    @Override
    public void run() {
        // The worker counter is incremented on entry and decremented in finally, so it stays
        // balanced whether initialization succeeds or throws.
        ThreadPoolManager.getWorkerThreads().increment();
        boolean isComplete = false;

        try {
            logger.info("Initializing Storm Cloud Service");
            // CloudService must be initialized before StatisticsManager, since the server name
            // used for statistics is read from the identity settings after the cloud step.
            CloudService.initialize(cloudAPISettings, cloudMQTTSettings, this);
            logger.info("Cloud assigned name: " + Config.getIdentitySettings().getServerName());
            StatisticsManager.initialize(Config.getIdentitySettings().getServerName());
            // Set only after both initializations return, so a failure in either leaves it false
            // and the finally block reports an initialization error.
            isComplete = true;
        } catch (Exception e) {
            // The failure is logged without a stack trace and is not retried by this method.
            logger.error("Critical error while connecting to Rabbit: " + e.getMessage());
        } finally {
            if (isComplete) {
                logger.info("Storm Cloud Service initialization complete");
            } else {
                logger.error("Storm Cloud Service initialization error");
            }
            ThreadPoolManager.getWorkerThreads().decrement();
        }
    }

    @Override
    public CloudAPISettings getCloudAPISettings() {
        return this.cloudAPISettings;
    }

    @Override
    public CloudMQTTSettings getCloudMQTTSettings() {
        return this.cloudMQTTSettings;
    }

    @Override
    public void pushStatData(IStatPackage statPackage) {
        // Stat packages are forwarded unchanged to the statistics controller created in the
        // constructor.
        statController.pushStatPackage(statPackage);
    }

    @Override
    public void delete() {
        // isRemoving is raised first so getStreamByStreamKey returns null during teardown; the
        // statistics controller and timer are then stopped before isRemoved is set.
        isRemoving = true;
        statController.delete();
        stopTimer();
        isRemoved = true;
    }
}
