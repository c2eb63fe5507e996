/*
 * Edge-type streaming application holding its settings, a map of stream pipelines keyed by stream
 * key, and, when built from ApplicationSettings, a cluster manager used to resolve aliases and
 * report stream updates. Viewer tokens are checked with MD5 over a minute-aligned Unix time, the
 * configured password and, optionally, the viewer IP. Publish authorization always returns false,
 * and statistics pushed to it are ignored. delete drops the settings, calls stopTimer and shuts
 * down every pipeline while holding synchObject.
 */
package com.nordara.storm.streaming.applications;

import com.nordara.storm.cluster.ApplicationClusterManager;
import com.nordara.storm.configs.app.ApplicationSettings;
import com.nordara.storm.configs.app.DVRSettings;
import com.nordara.storm.configs.app.LiveTranscodingSettings;
import com.nordara.storm.configs.app.MP4MuxerSettings;
import com.nordara.storm.configs.app.RecordingSettings;
import com.nordara.storm.configs.app.SecureStreamSettings;
import com.nordara.storm.configs.app.StreamingClusterSettings;
import com.nordara.storm.configs.app.rtmp.RTMPAuthSettings;
import com.nordara.storm.configs.app.rtmp.RTMPAuthType;
import com.nordara.storm.configs.app.rtmp.RTMPControllerSettings;
import com.nordara.storm.service.ShowupService;
import com.nordara.storm.streaming.applications.statistics.IStatPackage;
import com.nordara.storm.streaming.authorization.AuthData;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.utilities.bytes.ByteUtilities;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;

public final class EdgeApplication extends AbstractApplication implements IApplication {

    private final boolean SHOULD_LOG = false;
    private SecureStreamSettings securitySettings;
    private DVRSettings dvrSettings;
    private RecordingSettings recordingSettings;
    private RTMPControllerSettings rtmpControllerSettings;
    private StreamingClusterSettings streamingClusterSettings;
    private ApplicationClusterManager applicationClusterManager;
    private MP4MuxerSettings mp4MuxerSettings;
    /**
     * Shared MD5 instance, created only when secure streaming is enabled; it stays null otherwise
     * or if MD5 is unavailable. isTokenValid locks on it because a MessageDigest keeps internal
     * state between calls.
     */
    private MessageDigest md;


    /**
     * Constructor
     *
     * @param applicationSettings
     */

    public EdgeApplication(ApplicationSettings applicationSettings) {

        this.logger = LogManager.getLogger(EdgeApplication.class);
        this.name = applicationSettings.getName();
        this.startDate = System.currentTimeMillis();
        this.applicationType = ApplicationType.EDGE;
        /** Application settings **/
        this.securitySettings = applicationSettings.getSecureStreamSettings();
        // The RTMP controller settings are built here instead of being read from
        // applicationSettings, with RTMP authorization disabled and type UNKNOWN.
        this.rtmpControllerSettings = new RTMPControllerSettings(false, true, true,
                true, false, false, new RTMPAuthSettings(false, RTMPAuthType.UNKNOWN, ""));
        this.mp4MuxerSettings = applicationSettings.getMP4MuxerSettings();
        this.liveTranscodingSettings = new LiveTranscodingSettings();
        this.streamingClusterSettings = applicationSettings.getStreamingClusterSettings();
        // Only this constructor creates the cluster manager; checkForAlias and onVideoStreamUpdate
        // do nothing without it.
        this.applicationClusterManager = new ApplicationClusterManager(streamingClusterSettings, this);
        this.streamUpdateListenerList = new CopyOnWriteArrayList<>();
        this.dvrSettings = applicationSettings.getDvrSettings();
        this.recordingSettings = applicationSettings.getRecordingSettings();
        /** Create digest for Secure Streaming **/
        if (securitySettings.isEnabled()) {
            // If MD5 cannot be created, the failure is only logged and construction succeeds, but
            // isTokenValid then rejects every token while security is enabled.
            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException ex) {
                logger.error("Could not create MD5 digest");
            }
        }

        /** Create Stream List **/
        this.streamList = new HashMap<>();

        /** Create statistic timers **/
        startTimer();

        logger.info("Application: " + name + " has been successfully created!");
    }

    /**
     * Constructor
     *
     * @param name
     * @param securitySettings
     * @param dvrSettings
     * @param rtmpControllerSettings
     * @param recordingSettings
     * @param mp4MuxerSettings
     *
     */

    public EdgeApplication(String name,
                              SecureStreamSettings securitySettings,
                              DVRSettings dvrSettings,
                              RTMPControllerSettings rtmpControllerSettings,
                              RecordingSettings recordingSettings,
                              MP4MuxerSettings mp4MuxerSettings) {

        // Unlike the settings-based constructor, this one creates no cluster manager, listener
        // list or transcoding settings and does not call startTimer, so checkForAlias returns null
        // and onVideoStreamUpdate reports nothing.
        this.logger = LogManager.getLogger(EdgeApplication.class);
        this.name = name;
        this.startDate = System.currentTimeMillis();
        this.applicationType = ApplicationType.EDGE;
        /** Application settings **/
        this.securitySettings = securitySettings;
        this.rtmpControllerSettings = rtmpControllerSettings;
        this.mp4MuxerSettings = mp4MuxerSettings;
        this.dvrSettings = dvrSettings;
        this.recordingSettings = recordingSettings;
        /** Create digest for Secure Streaming **/
        if (this.securitySettings.isEnabled()) {
            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException ex) {
                logger.error("Could not create MD5 digest");
            }
        }

        /** Create Stream List **/
        this.streamList = new HashMap<>();

        logger.info("Application: " + this.name + " has been successfully created!");
    }

    /** If Security Settings is enabled checks whether is Token Valid or not **/
    @Override
    public boolean isTokenValid(String viewerToken, String viewerIP) {

        // With security disabled, every token is accepted, including null.
        if (!securitySettings.isEnabled()) {
            return true;
        }

        if (md == null) {
            logger.error("Message digest is null, cannot validate token!");
            return false;
        }

        boolean result = false;

        Date now = new Date();
        // The current time is taken in Unix seconds at the start of its minute, then moved back
        // 180 seconds; the loop adds 60 before each check, so the first candidate is two minutes
        // before the current minute.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        calendar.set(Calendar.SECOND, 0);
        long unixTime = calendar.getTimeInMillis() / 1000;
        unixTime = unixTime - 180;

        if (viewerToken != null && viewerToken.length() > 0) {
            // Tries tokenLifespan + 4 candidates. With tokenLifespan 2 and the current minute at
            // T, they are T-120, T-60, T, T+60, T+120 and T+180, so in general a token is accepted
            // from two minutes before T up to tokenLifespan + 1 minutes after it.
            for (int i = 0; i < securitySettings.getTokenLifespan() + 4; i++) {
                unixTime += 60;
                String digest = "";
                // The hashed text is the decimal seconds value followed directly by the password
                // and, when IP checking is on, the viewer IP, encoded as UTF-8.
                digest = unixTime +
                        securitySettings.getPassword() +
                        (securitySettings.isCheckViewerIP() ? viewerIP : "");

                byte[] md5;
                // digest() also resets the instance, so each candidate starts from a clean state;
                // the lock stops concurrent validations from mixing their input.
                synchronized (md) {
                    md5 = md.digest(digest.getBytes(StandardCharsets.UTF_8));
                }

                // The token is read as hex and compared byte for byte with the MD5 result; a null
                // or empty token, or a mismatch on every candidate, leaves the result false.
                byte[] token = ByteUtilities.hexStringToByteArray(viewerToken);

                if (Arrays.equals(md5, token)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public boolean makePublishAuthorization(AuthData connectionAuthData, String streamKey, String ipAddress) {
        // Returns false for every call, whatever the auth data, stream key or address; only a
        // warning is logged.
        logger.warn("Authorization for Edge-type application is allowed!");
        return false;
    }

    @Override
    protected IStreamPipeline checkForAlias(String aliasKey) {
        // Looks the alias up in the cluster manager's local alias map first. If that gives no key,
        // or the key has no pipeline in streamList, it asks ShowupService.aliasRequest. It returns
        // null when there is no cluster manager or neither lookup yields a pipeline.
        IStreamPipeline stream = null;
        if (applicationClusterManager != null) {
            String realStreamKey = applicationClusterManager.getLocalAliasMap().get(aliasKey);

            if (realStreamKey != null) {
                stream = streamList.get(realStreamKey);
            }

            if (stream == null) {
                realStreamKey = ShowupService.aliasRequest(aliasKey);

                if (realStreamKey != null) {
                    stream = streamList.get(realStreamKey);
                }
            }

        }
        return stream;
    }

    @Override
    public void onVideoStreamUpdate(IStreamPipeline stream) {
        // The console line is printed on every call; the update is forwarded to the cluster
        // manager only when one exists.
        System.out.println("ORIGIN -> onVideoStreamUpdate");
        if (applicationClusterManager != null) {
            applicationClusterManager.reportStreamUpdate(stream);
        }
    }

    @Override
    public RecordingSettings getRecordingSettings() { return recordingSettings; }

    @Override
    public DVRSettings getDvrSettings() { return dvrSettings; }

    @Override
    public RTMPControllerSettings getRTMPControllerSettings() {
        return rtmpControllerSettings;
    }

    @Override
    public MP4MuxerSettings getMP4MuxerSettings() {
        return mp4MuxerSettings;
    }

    @Override
    public SecureStreamSettings getSecuritySettings() {
        return securitySettings;
    }

    @Override
    public void pushStatData(IStatPackage statPackage) {
    }

    @Override
    public void delete() {
        // isRemoving is set first and isRemoved last. The pipelines are shut down while holding
        // synchObject, so code that locks on the same object cannot change the map during the
        // loop; the shut-down pipelines stay in streamList.
        isRemoving = true;
        securitySettings = null;
        dvrSettings = null;
        recordingSettings = null;
        stopTimer();
        synchronized (synchObject) {
            for (IStreamPipeline value : streamList.values()) {
                value.shutdown();
            }
        }

        isRemoved = true;
    }
}
