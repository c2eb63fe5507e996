package com.nordara.storm.server.sockets.rtmp;

import com.nordara.sockets.protocols.rtmp.amf.Amf0Object;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPCommandAMF0Frame;

import java.util.ArrayList;
import java.util.List;

/**
 * Static factories for the server's replies in the publish sequence (FCPublish, createStream,
 * publish), built like those in RTMPAuthFrameBuilder: argument list in wire order, then the chunk
 * stream and message stream ids.
 */
public class RTMPFrameBuilder {

    /**
     * Answers FCPublish with an onFCPublish notice (transaction 0), so a client waiting for the
     * _result of createStream does not take this for it.
     */
    public static IRTMPFrame createAMF0FCPublishResult(int chunkStreamID, int streamID){
        List<Object> result = new ArrayList<Object>();
        result.add("onFCPublish");
        result.add(0);
        result.add(null);
        Amf0Object firstObject = new Amf0Object();
        firstObject.addProperty("level", "status");
        firstObject.addProperty("code", "NetStream.Publish.Start");
        firstObject.addProperty("description", "FCPublish accepted.");
        result.add(firstObject);
        // Create AMF0 Command frame
        RTMPCommandAMF0Frame rtmpCommandAMF0Frame = new RTMPCommandAMF0Frame(result, chunkStreamID);
        // Set stream ID
        rtmpCommandAMF0Frame.setStreamID(streamID);
        return rtmpCommandAMF0Frame;
    }

    /**
     * Answers createStream under the client's transaction id with the new message stream id 1,
     * on which publish or play then arrive (and media frames go out by default).
     */
    public static IRTMPFrame createAMF0CreateStreamResult(int transactionID, int chunkStreamID, int streamID){
        List<Object> result = new ArrayList<Object>();
        result.add("_result");
        result.add(transactionID);
        result.add(null);
        result.add(1);
        // Create AMF0 Command frame
        RTMPCommandAMF0Frame rtmpCommandAMF0Frame = new RTMPCommandAMF0Frame(result, chunkStreamID);
        // Set stream ID
        rtmpCommandAMF0Frame.setStreamID(streamID);
        return rtmpCommandAMF0Frame;
    }

    /**
     * onStatus NetStream.Publish.Start on the publishing message stream.
     */
    public static IRTMPFrame createAMF0PublishResult(String streamKey, int chunkStreamID, int streamID, int clientID){
        List<Object> result = new ArrayList<Object>();
        result.add("onStatus");
        result.add(0);
        result.add(null);
        Amf0Object firstObject = new Amf0Object();
        firstObject.addProperty("level", "status");
        firstObject.addProperty("code", "NetStream.Publish.Start");
        firstObject.addProperty("description", streamKey + " is now published.");
        firstObject.addProperty("details", streamKey);
        firstObject.addProperty("clientid", clientID);
        result.add(firstObject);
        // Create AMF0 Command frame
        RTMPCommandAMF0Frame rtmpCommandAMF0Frame = new RTMPCommandAMF0Frame(result, chunkStreamID);
        // Set stream ID
        rtmpCommandAMF0Frame.setStreamID(streamID);
        return rtmpCommandAMF0Frame;
    }
}
