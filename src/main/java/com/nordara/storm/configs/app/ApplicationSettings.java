/*
 * Gathers every setting of one video application: its name, its type, and per-feature blocks for
 * DVR, recording, secure streams, the RTMP controller, MP4 muxing, cloud MQTT, cloud API, live
 * transcoding and the streaming cluster. The XML constructor maps the type attribute to an
 * ApplicationType and passes the same child node list to each settings class, which picks out its
 * own element. Getters expose the blocks, and name, DVR and secure-stream settings can be swapped
 * later.
 */
package com.nordara.storm.configs.app;

import com.nordara.storm.configs.app.rtmp.RTMPControllerSettings;
import com.nordara.storm.streaming.applications.ApplicationType;
import com.nordara.storm.utilities.XMLParser;

import org.w3c.dom.Node;

/**
 * Video application Settings
 */
public class ApplicationSettings {
    private String name;
    private ApplicationType type;
    private DVRSettings dvrSettings;
    private RecordingSettings recordingSettings;
    private SecureStreamSettings secureStreamSettings;
    private RTMPControllerSettings rtmpControllerSettings;
    private MP4MuxerSettings mp4MuxerSettings;
    private CloudMQTTSettings cloudMQTTSettings;
    private CloudAPISettings cloudAPISettings;
    private StreamingClusterSettings streamingClusterSettings;
    private LiveTranscodingSettings liveTranscodingSettings;

    /**
     * Sets the name and five blocks only; type, MP4 muxer, cloud MQTT, cloud API and streaming
     * cluster settings stay null, so their getters return null for objects built this way.
     */
    ApplicationSettings(String nm,
                        RTMPControllerSettings rtmpController,
                        DVRSettings dvrSettings,
                        SecureStreamSettings secureStream,
                        RecordingSettings recordSettings,
                        LiveTranscodingSettings inLiveTranscodingSettings){
        name = nm;
        rtmpControllerSettings = rtmpController;
        this.dvrSettings = dvrSettings;
        secureStreamSettings = secureStream;
        recordingSettings = recordSettings;
        liveTranscodingSettings = inLiveTranscodingSettings;
    }

    public ApplicationSettings(Node node){
        name = XMLParser.getNodeAttr("name", node);
        String applicationType = XMLParser.getNodeAttr("type", node);
        // Matching ignores case, so "CloudEdge" becomes CLOUD_EDGE; any text not listed, such as
        // "vod", becomes UNKNOWN rather than failing.
        switch (applicationType.toLowerCase())
        {
            case "live":
                type = ApplicationType.LIVE;
                break;
            case "edge":
                type = ApplicationType.EDGE;
                break;
            case "origin":
                type = ApplicationType.ORIGIN;
                break;
            case "cloudorigin":
                type =  ApplicationType.CLOUD_ORIGIN;
                break;
            case "cloudedge":
                type =  ApplicationType.CLOUD_EDGE;
                break;
            default:
                type = ApplicationType.UNKNOWN;
                break;
        }
        // All nine blocks receive the same child list and search it for their own element by name.
        // For the two classes shown here, a missing element yields an object holding defaults
        // rather than a null field.
        secureStreamSettings = new SecureStreamSettings(node.getChildNodes());
        rtmpControllerSettings = new RTMPControllerSettings(node.getChildNodes());
        mp4MuxerSettings = new MP4MuxerSettings(node.getChildNodes());
        dvrSettings = new DVRSettings(node.getChildNodes());
        recordingSettings = new RecordingSettings(node.getChildNodes());
        cloudMQTTSettings = new CloudMQTTSettings(node.getChildNodes());
        cloudAPISettings = new CloudAPISettings(node.getChildNodes());
        liveTranscodingSettings = new LiveTranscodingSettings(node.getChildNodes());
        streamingClusterSettings = new StreamingClusterSettings(node.getChildNodes());
    }

    public String getName() {
        return name;
    }

    public ApplicationType getType() {
        return type;
    }

    public DVRSettings getDvrSettings() {
        return dvrSettings;
    }

    public SecureStreamSettings getSecureStreamSettings() {
        return secureStreamSettings;
    }

    public RecordingSettings getRecordingSettings() {
        return recordingSettings;
    }

    public RTMPControllerSettings getRTMPControllerSettings(){
        return rtmpControllerSettings;
    }

    public MP4MuxerSettings getMP4MuxerSettings(){
        return mp4MuxerSettings;
    }

    public CloudMQTTSettings getCloudMQTTSettings() {
        return cloudMQTTSettings;
    }

    public CloudAPISettings getCloudAPISettings() {
        return cloudAPISettings;
    }

    public LiveTranscodingSettings getLiveTranscoderSettings() {
        return liveTranscodingSettings;
    }

    public StreamingClusterSettings getStreamingClusterSettings() {
        return streamingClusterSettings;
    }

    /**
     * Only name, DVR and secure-stream settings have setters; type and the other blocks are fixed
     * once constructed.
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setDvrSettings(DVRSettings dvrSettings) {
        this.dvrSettings = dvrSettings;
    }

    public void setSecureStreamSettings(SecureStreamSettings secureStreamSettings) {
        this.secureStreamSettings = secureStreamSettings;
    }

}
