/*
 * Holds one transcoding preset: its name, output suffix, video and audio bitrate, resolution,
 * key-frame interval and encoder options. An instance is filled either from an XML preset element
 * read through XMLParser or from explicit values. After construction, only the name can be
 * changed.
 */
package com.nordara.storm.configs;

import com.nordara.storm.utilities.XMLParser;

import org.w3c.dom.Node;

/**
 * Transcoder preset
 */
public class TranscoderPresetItem {
    private String name;
    private String suffix;
    private int videoBitrate = 0;
    private int audioBitrate = 0;
    private int videoWidth = 0;
    private int videoHeight = 0;
    private int keyFrameInterval;
    private String CPUUsagePreset;
    private String encodingProfile;
    private String tune;
    private boolean strictResolution = true;

    /**
     * Reads the name and suffix attributes, then the Resolution and Bitrate child attributes, then
     * the text of the KeyFrameInterval, CPUUsagePreset, Profile and Tune children. Numbers go
     * through Integer.parseInt, so a non-numeric value throws NumberFormatException.
     */
    public TranscoderPresetItem(Node node){
        name = XMLParser.getNodeAttr("name", node);
        suffix = XMLParser.getNodeAttr("suffix", node);

        var resNode  = XMLParser.getNode("Resolution", node.getChildNodes());
        // A missing or empty width leaves width 0 and clears strictResolution, while height is
        // still parsed; for example, a Resolution with only height="720" gives 0 by 720, not
        // strict.
        if((XMLParser.getNodeAttr("width", resNode) != null) &&
                !XMLParser.getNodeAttr("width", resNode).isEmpty()) {
            videoWidth = Integer.parseInt(XMLParser.getNodeAttr("width", resNode));
        }else{
            videoWidth = 0;
            strictResolution = false;
        }
        videoHeight = Integer.parseInt(XMLParser.getNodeAttr("height", resNode));

        var bitNode  = XMLParser.getNode("Bitrate", node.getChildNodes());
        videoBitrate = Integer.parseInt(XMLParser.getNodeAttr("video", bitNode));
        audioBitrate = Integer.parseInt(XMLParser.getNodeAttr("audio", bitNode));

        // Each of these four children must have text content, because its value is taken from the
        // element's first child node.
        keyFrameInterval = Integer.parseInt(XMLParser.getNode("KeyFrameInterval", node.getChildNodes())
                .getFirstChild().getNodeValue());

        CPUUsagePreset = XMLParser.getNode("CPUUsagePreset", node.getChildNodes())
                .getFirstChild().getNodeValue();
        encodingProfile =  XMLParser.getNode("Profile", node.getChildNodes())
                .getFirstChild().getNodeValue();
        tune =  XMLParser.getNode("Tune", node.getChildNodes())
                .getFirstChild().getNodeValue();
    }

    /**
     * Leaves keyFrameInterval at 0, the CPU preset, profile and tune null, and strictResolution
     * true.
     */
    public TranscoderPresetItem(String nm, String sfx ,int vidBR, int audBR, int width, int height){
        name = nm;
        suffix = sfx;
        videoBitrate = vidBR;
        audioBitrate = audBR;
        videoWidth = width;
        videoHeight = height;
    }

    public void setName(String inName){
        name = inName;
    }

    /**
     * All numeric fields stay 0, strings null and strictResolution true until setName or nothing
     * else changes them.
     */
    public TranscoderPresetItem(){

    }

    public String getName() {
        return name;
    }

    public String getSuffix() {
        return suffix;
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public String getCPUUsagePreset() {
        return CPUUsagePreset;
    }

    public String getEncodingProfile() {
        return encodingProfile;
    }


    public String getTune() {
        return tune;
    }

    public boolean isStrictResolution() {
        return strictResolution;
    }
}
