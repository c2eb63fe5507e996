/*
 * Contract shared by application types: name and start date, viewer and bandwidth totals, stream
 * pipelines looked up, created and removed by stream key, settings accessors, viewer token and
 * publish checks, stream event and update callbacks with listener registration, statistics hooks,
 * and delete.
 */
package com.nordara.storm.streaming.applications;

import com.nordara.storm.configs.app.DVRSettings;
import com.nordara.storm.configs.app.LiveTranscodingSettings;
import com.nordara.storm.configs.app.MP4MuxerSettings;
import com.nordara.storm.configs.app.RecordingSettings;
import com.nordara.storm.configs.app.SecureStreamSettings;
import com.nordara.storm.configs.app.rtmp.RTMPControllerSettings;
import com.nordara.storm.streaming.applications.notification.INotification;
import com.nordara.storm.streaming.applications.statistics.IStatPackage;
import com.nordara.storm.streaming.applications.statistics.StatEventType;
import com.nordara.storm.streaming.authorization.AuthData;
import com.nordara.storm.streaming.event.IStreamEvent;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.listeners.IStreamUpdateListener;

import java.util.ArrayList;

public interface IApplication {

    String getName();

    long getStartDate();

    int getViewerConnectionCount();

    long getTotalOutgoingBandwidth();

    long getTotalIncomingBandwidth();

    IStreamPipeline getStreamByStreamKey(String streamKey);

    IStreamPipeline getOrCreateStreamByStreamKey(String streamKey);

    IStreamPipeline createStreamByStreamKey(String streamKey);

    IStreamPipeline createStreamByStreamKey(String streamKey, boolean statPushEnabled);

    boolean removeStreamByStreamKey(String streamKey);

    /**
     * EdgeApplication returns false for every call.
     */
    boolean makePublishAuthorization(AuthData authData, String streamKey, String ipAddress);

    RTMPControllerSettings getRTMPControllerSettings();

    SecureStreamSettings getSecuritySettings();

    MP4MuxerSettings getMP4MuxerSettings();

    LiveTranscodingSettings getLiveTranscoderSettings();

    ArrayList<IStreamPipeline> getStreamList();

    DVRSettings getDvrSettings();

    RecordingSettings getRecordingSettings();

    /**
     * EdgeApplication returns true when security is off; otherwise it matches an MD5 token against
     * a window of minute timestamps.
     */
    boolean isTokenValid(String viewerToken, String viewerIP);

    void onVideoStreamEvent(IStreamEvent videoStreamEvent);

    /**
     * EdgeApplication forwards the pipeline to its cluster manager when it has one.
     */
    void onVideoStreamUpdate(IStreamPipeline stream);

    void notifyStreamChange(INotification notification);

    void addStreamUpdateListener(IStreamUpdateListener streamUpdateListener);

    void removeStreamUpdateListener(IStreamUpdateListener streamUpdateListener);

    int getCreatedStreamsCount();

    ApplicationType getApplicationType();

    ArrayList<IStreamPipeline> getVideoStreamList();

    int getStreamCount();

    /**
     * EdgeApplication's version sets isRemoving first and isRemoved last, and shuts its pipelines
     * down under synchObject.
     */
    void delete();

    /**
     * CloudStatisticsController's timers call this with STREAM or USAGE at the periods set in the
     * cloud MQTT settings.
     */
    void onStatTimerEvent(StatEventType eventType);

    /**
     * EdgeApplication ignores the package.
     */
    void pushStatData(IStatPackage statPackage);

    void addStreamToList(IStreamPipeline stream);
}
