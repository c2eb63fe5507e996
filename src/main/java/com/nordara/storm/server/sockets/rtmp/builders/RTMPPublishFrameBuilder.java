package com.nordara.storm.server.sockets.rtmp.builders;

import com.nordara.sockets.protocols.rtmp.amf.Amf0Object;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPCommandAMF0Frame;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the onStatus notices the server sends on a publishing or playing message stream.
 */
public class RTMPPublishFrameBuilder {

    /**
     * onStatus with transaction id 0 and a null command object, then the info object with the
     * given level ("status" or "error"), code and description.
     */
    public static IRTMPFrame createAMF0OnStatus(int chunkStreamID, int streamID, int clientID, String level, String code, String description){
        List<Object> result = new ArrayList<Object>();
        result.add("onStatus");
        result.add(0);
        result.add(null);
        Amf0Object firstObject = new Amf0Object();
        firstObject.addProperty("level", level);
        firstObject.addProperty("code", code);
        firstObject.addProperty("description", description);
        firstObject.addProperty("clientid", clientID);
        result.add(firstObject);
        // Create AMF0 Command frame
        RTMPCommandAMF0Frame rtmpCommandAMF0Frame = new RTMPCommandAMF0Frame(result, chunkStreamID);
        // Set stream ID
        rtmpCommandAMF0Frame.setStreamID(streamID);
        return rtmpCommandAMF0Frame;
    }
}
