/*
 * Implements an origin-type application, which carries the same settings and access checks as the
 * live application and also reports stream changes to a streaming cluster. The settings-based
 * constructor builds an ApplicationClusterManager bound to this instance, and onVideoStreamUpdate
 * passes each updated stream pipeline to it. Viewer tokens are verified in isTokenValid by hashing
 * a minute-aligned timestamp, the shared password and optionally the viewer IP for each minute of
 * a window. Publishers are verified in makePublishAuthorization either against credentials fetched
 * per stream key from ShowupService (REQUEST) or against the auth data of a stream prepared under
 * the key (MANAGED). delete marks removal, stops the timer and shuts down every stream.
 */
package com.nordara.storm.streaming.applications;

import com.nordara.storm.cluster.ApplicationClusterManager;
import com.nordara.storm.configs.app.ApplicationSettings;
import com.nordara.storm.configs.app.DVRSettings;
import com.nordara.storm.configs.app.MP4MuxerSettings;
import com.nordara.storm.configs.app.RecordingSettings;
import com.nordara.storm.configs.app.SecureStreamSettings;
import com.nordara.storm.configs.app.StreamingClusterSettings;
import com.nordara.storm.configs.app.rtmp.RTMPControllerSettings;
import com.nordara.storm.service.ShowupService;
import com.nordara.storm.streaming.applications.statistics.IStatPackage;
import com.nordara.storm.streaming.authorization.AuthData;
import com.nordara.storm.streaming.authorization.AuthMethod;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.utilities.bytes.ByteUtilities;
import com.nordara.utilities.strings.MD5Utilities;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;

/**
 * Origin application that reports its stream updates to the streaming cluster
 */
public final class OriginApplication extends AbstractApplication implements IApplication {

    private final boolean SHOULD_LOG = false;

    /**
     * Supplies the on/off switch, password, lifespan and IP flag used by isTokenValid; cleared to
     * null by delete.
     */
    private SecureStreamSettings securitySettings;

    private DVRSettings dvrSettings;
    private RecordingSettings recordingSettings;

    private RTMPControllerSettings rtmpControllerSettings;
    private StreamingClusterSettings streamingClusterSettings;
    /**
     * Created only by the settings-based constructor; while it is null, onVideoStreamUpdate skips
     * reporting.
     */
    private ApplicationClusterManager applicationClusterManager;
    private MP4MuxerSettings mp4MuxerSettings;

    /**
     * Used for viewer token validation
     **/
    private MessageDigest md;

    /**
     * Reads all settings from ApplicationSettings; the cluster settings are assigned before the
     * cluster manager is built from them, and the timer is started only after the stream map
     * exists.
     */
    public OriginApplication(ApplicationSettings applicationSettings) {
        logger = LogManager.getLogger(OriginApplication.class);

        this.name = applicationSettings.getName();
        this.startDate = System.currentTimeMillis();

        this.applicationType = ApplicationType.ORIGIN;
        this.securitySettings = applicationSettings.getSecureStreamSettings();
        this.rtmpControllerSettings = applicationSettings.getRTMPControllerSettings();

        this.mp4MuxerSettings = applicationSettings.getMP4MuxerSettings();
        this.liveTranscodingSettings = applicationSettings.getLiveTranscoderSettings();
        this.streamingClusterSettings = applicationSettings.getStreamingClusterSettings();

        // The manager receives both the cluster settings and this application, so it can report
        // streams on this application's behalf.
        this.applicationClusterManager = new ApplicationClusterManager(streamingClusterSettings, this);
        streamUpdateListenerList = new CopyOnWriteArrayList<>();

        this.dvrSettings = applicationSettings.getDvrSettings();
        this.recordingSettings = applicationSettings.getRecordingSettings();

        // md stays null when security is off or MD5 cannot be created, and isTokenValid then
        // rejects every token.
        if (securitySettings.isEnabled()) {
            try {
                this.md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                logger.error("Could not create MD5 digest");
            }
        }

        streamList = new HashMap<>();
        startTimer();
        logger.info("Application: " + this.name + " has been successfully created!");
    }

    /**
     * Takes the settings objects directly; no cluster settings are passed, so no cluster manager
     * is created and stream updates are not reported.
     */
    public OriginApplication(String name, SecureStreamSettings ss, DVRSettings dvr, RTMPControllerSettings rcs, RecordingSettings rec, MP4MuxerSettings mp4MuxerSettings) {
        logger = LogManager.getLogger(OriginApplication.class);

        this.name = name;
        this.startDate = System.currentTimeMillis();

        this.applicationType = ApplicationType.ORIGIN;
        this.securitySettings = ss;
        this.rtmpControllerSettings = rcs;
        this.mp4MuxerSettings = mp4MuxerSettings;

        this.dvrSettings = dvr;
        this.recordingSettings = rec;

        if (this.securitySettings.isEnabled()) {
            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                logger.error("Could not create MD5 digest");
            }
        }

        streamList = new HashMap<>();
        logger.info("Application: " + this.name + " has been successfully created!");
    }

    /**
     * With security off any token passes; otherwise the token must match, byte for byte, the MD5
     * of one minute-aligned candidate time plus the password and optional viewer IP. A null or
     * empty token returns false.
     */
    @Override
    public boolean isTokenValid(String viewerToken, String viewerIP) {
        if (!securitySettings.isEnabled()) {
            return true;
        }

        if (md == null) {
            logger.error("Message digest is null, cannot validate token!");
            return false;
        }

        boolean result = false;

        Date d = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        // Setting seconds to zero and dividing by 1000 gives the start of the current minute in
        // whole seconds.
        calendar.set(Calendar.SECOND, 0);
        String output;
        long unixTime = calendar.getTimeInMillis() / 1000L;
        // timestamp is first rounded to minutes, then moved 3 minutes back
        unixTime -= 180;
        // check every minute of the token lifespan plus a few minutes of margin
        if (viewerToken != null && viewerToken.length() > 0) {
            // Candidates start 2 minutes before the current minute because 60 is added before each
            // hash; with a lifespan of 10 the loop runs 14 times and ends 11 minutes after the
            // current minute.
            for (int i = 0; i < (securitySettings.getTokenLifespan() + 4); i++) {
                unixTime += 60;
                // Decimal seconds, password and optional IP are concatenated without separators;
                // with IP checking off the IP part is an empty string.
                output = unixTime + securitySettings.getPassword() + (securitySettings.isCheckViewerIP() ? viewerIP : "");

                byte[] myByte;
                // The shared digest is not thread-safe, so concurrent validations serialise on it;
                // digest() resets it after each call.
                synchronized (md) {
                    myByte = md.digest(output.getBytes(StandardCharsets.UTF_8));
                }
                byte[] viewer = ByteUtilities.hexStringToByteArray(viewerToken);
                // Besides content, Arrays.equals requires equal lengths, so only a token decoding
                // to the 16 MD5 bytes can match.
                if (Arrays.equals(myByte, viewer)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * @param connectionAuthData - authentication data sent by the publishing host
     * @param streamKey          - requested stream key
     * @param ipAddress          - IP address of the host requesting the publish action
     * @return whether publishing is allowed
     */
    @Override
    public boolean makePublishAuthorization(AuthData connectionAuthData, String streamKey, String ipAddress) {
        // if application level authentication is enabled
        if (getRTMPControllerSettings().getAuthSettings().getIfEnabled()) {
            // Only evaluated with application-level auth on. REQUEST checks against externally
            // fetched credentials, MANAGED against a prepared stream, and a type with no case here
            // falls through to the final return true.
            switch (getRTMPControllerSettings().getAuthSettings().getType()) {
                case REQUEST:
                    // The expected credentials are fetched for this key on every attempt; this
                    // call sits outside the try, so anything it throws reaches the caller, while a
                    // null result fails inside the try and is logged as a hashing error.
                    AuthData externalAuth = ShowupService.authRequest(streamKey);
                    try {
                        // Only the challenge-response form is checked here, whatever method the
                        // connection reported: MD5 hex of username+salt+password, then MD5 hex of
                        // that value plus opaque and challenge.
                        String part1 = MD5Utilities.MD5ToString(externalAuth.getUsername() + connectionAuthData.getSalt() + externalAuth.getPassword());
                        String part2 = MD5Utilities.MD5ToString(part1 + connectionAuthData.getOpaque() + connectionAuthData.getChallenge());

                        if (connectionAuthData.getPureResponse().equals(part2)) {
                            logger.info("Publish Auth :: Publisher's username & password matches stream: \"" + streamKey + "\" credentials");
                            return true;
                        } else {
                            logger.warn("Publish Auth :: Publisher's username & password doesn't match stream: \"" + streamKey + "\" credentials");
                        }
                    } catch (Exception e) {
                        logger.warn("Error while hashing authentication data: " + e.getMessage());
                    }

                    // Both a mismatched response and a hashing failure end in refusal.
                    return false;
                case MANAGED:
                    logger.info("Publish Auth :: Checking if publishing for \"" + streamKey + "\" is allowed...");

                    // The stream must already be prepared under exactly this key; otherwise
                    // publishing is refused.
                    IStreamPipeline videoStream = getStreamByStreamKey(streamKey);

                    // no stream was prepared for given streamKey
                    // reject auth
                    if (videoStream == null) {
                        logger.info("No stream with streamKey: \"" + streamKey + "\" was prepared, shutting down!");
                        return false;
                    }

                    // stream is available - check credentials
                    AuthData streamAuthData = videoStream.getAuthData();
                    // With no auth data on the prepared stream, control leaves the switch and the
                    // final return true allows the publish.
                    if (streamAuthData != null) {
                        // Selected by the method the publisher used; mismatches, stored data of
                        // another kind and methods with no case all break to the return false
                        // below.
                        switch (connectionAuthData.getAuthMethod()) {
                            case TOKEN:
                                logger.info("Publish Auth :: Publisher for Stream: \"" + streamKey + "\" was authorized with a token");

                                if (streamAuthData.getAuthMethod().equals(AuthMethod.TOKEN)) {
                                    if (connectionAuthData.getToken().equals(streamAuthData.getToken())) {
                                        logger.info("Publish Auth :: Publisher's token matches stream: \"" + streamKey + "\" token");
                                        return true;
                                    } else {
                                        logger.warn("Publish Auth :: Publisher's token does not match with stream: \"" + streamKey + "\" token");
                                    }
                                } else {
                                    logger.warn("Publish Auth :: ... but Stream: \"" + streamKey + "\" has no token assigned!");
                                }
                                break;
                            case CREDENTIALS:
                            case ADOBE: // Treat like CREDENTIALS
                                logger.info("Publish Auth :: Publisher for Stream: \"" + streamKey + "\" was authorized with a username & password");

                                // Either stored kind is accepted, since both publisher methods
                                // only need the stored username and password.
                                if (streamAuthData.getAuthMethod().equals(AuthMethod.CREDENTIALS) || streamAuthData.getAuthMethod().equals(AuthMethod.ADOBE)) {

                                    // CREDENTIALS compares username and password directly; ADOBE
                                    // recomputes the hashed response below.
                                    if (connectionAuthData.getAuthMethod().equals(AuthMethod.CREDENTIALS)) {
                                        if (connectionAuthData.getUsername().equals(streamAuthData.getUsername()) && connectionAuthData.getPassword().equals(streamAuthData.getPassword())) {
                                            logger.info("Publish Auth :: Publisher's username & password matches stream: \"" + streamKey + "\" credentials");
                                            return true;
                                        } else {
                                            logger.warn("Publish Auth :: Publisher's username & password doesn't match stream: \"" + streamKey + "\" credentials");
                                        }
                                    } else if (connectionAuthData.getAuthMethod().equals(AuthMethod.ADOBE)) {
                                        try {
                                            // Same two-step hash as in REQUEST mode, but built
                                            // from the stream's stored username and password; an
                                            // exception is logged and treated as a mismatch.
                                            String part1 = MD5Utilities.MD5ToString(streamAuthData.getUsername() + connectionAuthData.getSalt() + streamAuthData.getPassword());
                                            String part2 = MD5Utilities.MD5ToString(part1 + connectionAuthData.getOpaque() + connectionAuthData.getChallenge());

                                            if (connectionAuthData.getPureResponse().equals(part2)) {
                                                logger.info("Publish Auth :: Publisher's username & password matches stream: \"" + streamKey + "\" credentials");
                                                return true;
                                            } else {
                                                logger.warn("Publish Auth :: Publisher's username & password doesn't match stream: \"" + streamKey + "\" credentials");
                                            }
                                        } catch (Exception e) {
                                            logger.warn("Error while hashing authentication data: " + e.getMessage());
                                        }
                                    }
                                } else {
                                    logger.warn("Publish Auth :: ... but Stream: \"" + streamKey + "\" has no username/password assigned!");
                                }
                                break;
                        }

                        return false;
                    } else {
                        logger.warn("Stream \"" + streamKey + "\" was prepared, but has no Authentication data");
                    }
            }
        }
        // Reached when auth is off, the type has no case above, or the prepared stream has no auth
        // data.
        return true;
    }

    /**
     * Forwards each stream update to the cluster manager; with the directly-configured constructor
     * there is no manager, so the update is only printed.
     */
    @Override
    public void onVideoStreamUpdate(IStreamPipeline stream) {
        System.out.println("ORIGIN -> onVideoStreamUpdate");
        if (applicationClusterManager != null) {
            applicationClusterManager.reportStreamUpdate(stream);
        }
    }

    @Override
    public RecordingSettings getRecordingSettings() {
        return recordingSettings;
    }

    @Override
    public DVRSettings getDvrSettings() {
        return dvrSettings;
    }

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

    /**
     * Sets isRemoving before anything is torn down, clears three settings, stops the timer and
     * shuts down every stream under synchObject; isRemoved becomes true only after the loop
     * completes.
     */
    @Override
    public void delete() {
        isRemoving = true;
        securitySettings = null;
        dvrSettings = null;
        recordingSettings = null;

        stopTimer();

        synchronized (synchObject) {
            for (IStreamPipeline stream : streamList.values()) {
                stream.shutdown();
            }
        }

        isRemoved = true;
    }
}
