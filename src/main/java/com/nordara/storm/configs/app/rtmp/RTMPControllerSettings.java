/*
 * Holds the flags that govern RTMP publishing and playback for an application, together with its
 * RTMP authentication settings. An instance is built either from an RTMPController element found
 * in a node list or from explicit values, and isAvailable records whether settings were actually
 * supplied. Two setters let callers change auto-publish and publish permission later.
 */
package com.nordara.storm.configs.app.rtmp;

import com.nordara.storm.utilities.XMLParser;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * RTMP Controller settings
 */
public class RTMPControllerSettings {
    /**
     * Defaults used when no RTMPController element exists: publishing off, overwrite on, playback
     * on, keep-alive off, playback auth not required, auto-publish on.
     */
    private boolean isAvailable = false,
            allowStreamPublish = false,
            allowStreamOverwrite = true,
            allowClientPlayback = true,
            keepClientStreamsAlive = false,
            playbackAuthRequired = false,
            autoPublish = true;
    private RTMPAuthSettings authSettings;
    public RTMPControllerSettings(NodeList controllerSettingsNodeList){
        // Extract RTMP Controller Settings
        Node rtmpControllerNode = XMLParser.getNode("RTMPController", controllerSettingsNodeList);
        if(rtmpControllerNode != null){
            NodeList rtmpSettings = rtmpControllerNode.getChildNodes();
            // Once the element exists, each flag is true only for the text "true" in any case; any
            // other value yields false, overriding a true default, so AllowStreamOverwrite set to
            // "yes" disables overwrite.
            allowStreamPublish = XMLParser.getNodeValue("AllowStreamPublish", rtmpSettings)
                    .equalsIgnoreCase("true");
            allowStreamOverwrite = XMLParser.getNodeValue("AllowStreamOverwrite", rtmpSettings)
                    .equalsIgnoreCase("true");
            allowClientPlayback = XMLParser.getNodeValue("AllowClientPlayback", rtmpSettings)
                    .equalsIgnoreCase("true");
            keepClientStreamsAlive = XMLParser.getNodeValue("KeepClientStreamsAlive", rtmpSettings)
                    .equalsIgnoreCase("true");
            playbackAuthRequired = XMLParser.getNodeValue("PlaybackAuthRequired", rtmpSettings)
                    .equalsIgnoreCase("true");
            autoPublish = XMLParser.getNodeValue("AutoPublishStream", rtmpSettings)
                    .equalsIgnoreCase("true");
            // Authentication is parsed from the same child list as the flags, and isAvailable is
            // set only on this path of the XML constructor.
            authSettings = new RTMPAuthSettings(rtmpSettings);
            isAvailable = true;
        }else{
            // Auth settings are still created here, so objects built from XML always return a
            // non-null getAuthSettings.
            authSettings = new RTMPAuthSettings(false, RTMPAuthType.UNKNOWN,"");
        }
    }

    /**
     * Always marks the settings available and stores authSettings exactly as passed, null
     * included.
     */
    public RTMPControllerSettings(boolean allowStreamPublish,
                                  boolean allowStreamOverwrite,
                                  boolean allowClientPlayback,
                                  boolean keepClientStreamsAlive,
                                  boolean playbackAuthRequired,
                                  boolean autoPublish,
                                  RTMPAuthSettings authSettings){
        this.allowStreamPublish = allowStreamPublish;
        this.allowStreamOverwrite = allowStreamOverwrite;
        this.allowClientPlayback = allowClientPlayback;
        this.keepClientStreamsAlive = keepClientStreamsAlive;
        this.playbackAuthRequired = playbackAuthRequired;
        this.authSettings = authSettings;
        this.autoPublish = autoPublish;
        this.isAvailable = true;
    }

    public boolean getIfAllowStreamPublish(){ return allowStreamPublish; }
    public boolean getIfAllowStreamOverwrite(){ return allowStreamOverwrite; }
    public boolean getIfAllowClientPlayback(){
        return allowClientPlayback;
    }
    public boolean getIfKeepClientStreamsAlive(){ return keepClientStreamsAlive; }
    public RTMPAuthSettings getAuthSettings(){ return authSettings; }
    public boolean getIfPlaybackAuthRequired(){ return playbackAuthRequired; }
    public boolean getIfAutoPublish() { return  autoPublish; }
    /**
     * Only auto-publish and publish permission can change after construction; the other flags stay
     * fixed.
     */
    public void setIfAutoPublish(boolean inAutoPublish) {
        autoPublish = inAutoPublish;
    }
    public void setIfPublishAllowed(boolean inPublishAllowed) { allowStreamPublish = inPublishAllowed; }
}
