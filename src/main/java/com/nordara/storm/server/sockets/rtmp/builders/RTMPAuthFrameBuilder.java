/*
 * Builds the AMF0 command frames that an RTMP connection exchanges during setup. Client-side
 * connect requests come in plain, cluster and push (publisher) variants, and the server-side
 * replies are a connect success or one of several rejections, including a two-step adobe auth
 * challenge. A final group covers the publish sequence: releaseStream, FCPublish, createStream and
 * publish. Every method fills a new List in the order command name, transaction number, command
 * object, then arguments. It wraps that list in an RTMPCommandAMF0Frame on the given chunk stream
 * and then sets the message stream ID. The class holds no state, so call order is the caller's
 * choice, but the hard-coded transaction numbers 1 to 5 follow that publish sequence.
 */
package com.nordara.storm.server.sockets.rtmp.builders;

import com.nordara.sockets.protocols.rtmp.amf.Amf0Object;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPCommandAMF0Frame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Only static factories and no fields, so callers never need an instance.
 */
public class RTMPAuthFrameBuilder {

    /**
     * Sends createStream with transaction number 2 and a null command object; createStreamFrame
     * sends the same command with number 4 instead.
     */
    public static IRTMPFrame createAMF0CreateStream(int chunkStreamID, int streamID){
        List<Object> result = new ArrayList<Object>();
        result.add("createStream");
        result.add(2);
        result.add(null);
        // Create AMF0 Command frame
        RTMPCommandAMF0Frame rtmpCommandAMF0Frame = new RTMPCommandAMF0Frame(result, chunkStreamID);
        // Set stream ID
        rtmpCommandAMF0Frame.setStreamID(streamID);
        return rtmpCommandAMF0Frame;
    }

    /**
     * The property values are fixed except app and tcUrl, which are built from appName, hostName
     * and port.
     */
    public static IRTMPFrame createAMF0Connect(String appName, String hostName, int port, int chunkStreamID, int streamID){
        List<Object> result = new ArrayList<Object>();
        Amf0Object firstObject = new Amf0Object();
        firstObject.addProperty("app", appName);
        firstObject.addProperty("flashVer", "LNX 9,0,124,2");
        // tcUrl joins the host, port and app name after the rtmp scheme; a null appName becomes
        // the text "null" through Java string concatenation.
        firstObject.addProperty("tcUrl", "rtmp://"+hostName+":"+port+"/"+appName);
        firstObject.addProperty("fpad", false);
        // These four bit flags OR to 15.
        firstObject.addProperty("capabilities", (0x01 | 0x02 | 0x04 | 0x08));
        // These bits OR to 0xFE7, which is 4071.
        firstObject.addProperty("audioCodecs", (0x001 | 0x002 | 0x004 | 0x020 | 0x040 | 0x080 | 0x100 | 0x200 | 0x400 | 0x800));
        // These bits OR to 0xFC, which is 252.
        firstObject.addProperty("videoCodecs", (0x04 | 0x08 | 0x10 | 0x20 | 0x40 | 0x80));
        firstObject.addProperty("videoFunction", 1);
        result.add("connect");
        // Transaction number 1 matches the number that both the success and the reject replies
        // below send back.
        result.add(1);
        result.add(firstObject);
        // Create AMF0 Command frame
        RTMPCommandAMF0Frame rtmpCommandAMF0Frame = new RTMPCommandAMF0Frame(result, chunkStreamID);
        // Set stream ID
        rtmpCommandAMF0Frame.setStreamID(streamID);
        return rtmpCommandAMF0Frame;
    }

    /**
     * The properties are the same as in createAMF0Connect, plus "cluster" and "secret" entries. When
     * one list changes, keep the other in step.
     */
    public static IRTMPFrame createClusterAMF0Connect(String appName, String hostName, int port, String secret, int chunkStreamID, int streamID){
        List<Object> result = new ArrayList<Object>();
        Amf0Object firstObject = new Amf0Object();
        firstObject.addProperty("app", appName);
        firstObject.addProperty("flashVer", "LNX 9,0,124,2");
        firstObject.addProperty("tcUrl", "rtmp://"+hostName+":"+port+"/"+appName);
        firstObject.addProperty("fpad", false);
        firstObject.addProperty("capabilities", (0x01 | 0x02 | 0x04 | 0x08));
        firstObject.addProperty("audioCodecs", (0x001 | 0x002 | 0x004 | 0x020 | 0x040 | 0x080 | 0x100 | 0x200 | 0x400 | 0x800));
        firstObject.addProperty("videoCodecs", (0x04 | 0x08 | 0x10 | 0x20 | 0x40 | 0x80));
        firstObject.addProperty("videoFunction", 1);
        // The cluster and secret properties are added after the shared ones, so the rest of the
        // object keeps the same property order as createAMF0Connect.
        firstObject.addProperty("cluster", "storm");
        firstObject.addProperty("secret", secret);
        result.add("connect");
        result.add(1);
        result.add(firstObject);
        // Create AMF0 Command frame
        RTMPCommandAMF0Frame rtmpCommandAMF0Frame = new RTMPCommandAMF0Frame(result, chunkStreamID);
        // Set stream ID
        rtmpCommandAMF0Frame.setStreamID(streamID);
        return rtmpCommandAMF0Frame;
    }

    /**
     * Publisher-style connect: it uses a different flashVer and sends swfUrl, type and
     * supportsGoAway instead of the codec and capability fields.
     */
    public static IRTMPFrame createAMF0PushConnect(String appName, String hostName, int port, int chunkStreamID, int streamID){
        List<Object> result = new ArrayList<Object>();
        Amf0Object firstObject = new Amf0Object();
        firstObject.addProperty("app", appName);
        firstObject.addProperty("flashVer", "FMLE/3.0 (compatible; FMSc/1.0)");
        firstObject.addProperty("tcUrl", "rtmp://"+hostName+":"+port+"/"+appName);
        // swfUrl is built from exactly the same string as tcUrl.
        firstObject.addProperty("swfUrl", "rtmp://"+hostName+":"+port+"/"+appName);
        firstObject.addProperty("type", "nonprivate");
        firstObject.addProperty("supportsGoAway", true);
        result.add("connect");
        result.add(1);
        result.add(firstObject);
        // Create AMF0 Command frame
        RTMPCommandAMF0Frame rtmpCommandAMF0Frame = new RTMPCommandAMF0Frame(result, chunkStreamID);
        // Set stream ID
        rtmpCommandAMF0Frame.setStreamID(streamID);
        return rtmpCommandAMF0Frame;
    }

    /**
     * The reply has four elements: "_result", transaction 1, a server properties object and a
     * status info object.
     */
    public static IRTMPFrame createAMF0ConnectSuccessResult(int chunkStreamID, int streamID){
        List<Object> result = new ArrayList<Object>();
        result.add("_result");
        result.add(1);
        Amf0Object firstObject = new Amf0Object();
        firstObject.addProperty("fmsVer", "FMS/3,5,7,7009");
        // Adds a fifth bit to the client's four, so the flags OR to 31.
        firstObject.addProperty("capabilities", (0x01 | 0x02 | 0x04 | 0x08 | 0x10));
        firstObject.addProperty("mode", 1);
        result.add(firstObject);
        Amf0Object secondObject = new Amf0Object();
        secondObject.addProperty("level", "status");
        secondObject.addProperty("code", "NetConnection.Connect.Success");
        secondObject.addProperty("description", "Connection succeeded.");
        // The nested data map carries the same version digits as fmsVer, so a change to one should
        // be made to the other.
        HashMap<String, String> hashmap = new HashMap<String, String>();
        hashmap.put("version", "3,5,7,7009");
        secondObject.addProperty("data", hashmap );
        // This fixed clientId is the same for every connection that gets this reply.
        secondObject.addProperty("clientId", 0x32e3bdcb);
        secondObject.addProperty("objectEncoding", 0);
        result.add(secondObject);
        // Create AMF0 Command frame
        RTMPCommandAMF0Frame rtmpCommandAMF0Frame = new RTMPCommandAMF0Frame(result, chunkStreamID);
        // Set stream ID
        rtmpCommandAMF0Frame.setStreamID(streamID);
        return rtmpCommandAMF0Frame;
    }

    /**
     * The caller supplies the rejection text, while the level and code stay fixed.
     */
    public static IRTMPFrame createAMF0ConnectRejectResult(int chunkStreamID, int streamID, String description){
        List<Object> result = new ArrayList<Object>();
        result.add("_error");
        result.add(1);
        // Unlike the success reply, the command-object slot is null, and the info object goes in
        // the fourth position.
        result.add(null);
        Amf0Object firstObject = new Amf0Object();
        firstObject.addProperty("level", "error");
        firstObject.addProperty("code", "NetConnection.Connect.Rejected");
        firstObject.addProperty("description", description);
        result.add(firstObject);
        // Create AMF0 Command frame
        RTMPCommandAMF0Frame rtmpCommandAMF0Frame = new RTMPCommandAMF0Frame(result, chunkStreamID);
        // Set stream ID
        rtmpCommandAMF0Frame.setStreamID(streamID);
        return rtmpCommandAMF0Frame;
    }

    /**
     * Sends the same rejection as createAMF0ConnectRejectResult, with a fixed description for a
     * bad token.
     */
    public static IRTMPFrame createAMF0ConnectTokenReject1Frame(int chunkStreamID, int streamID){
        List<Object> result = new ArrayList<Object>();
        result.add("_error");
        result.add(1);
        result.add(null);
        Amf0Object firstObject = new Amf0Object();
        firstObject.addProperty("level", "error");
        firstObject.addProperty("code", "NetConnection.Connect.Rejected");
        firstObject.addProperty("description", "[ AccessManager.Reject ] : [ code=403 incorrect token;] : ");
        result.add(firstObject);
        // Create AMF0 Command frame
        RTMPCommandAMF0Frame rtmpCommandAMF0Frame = new RTMPCommandAMF0Frame(result, chunkStreamID);
        // Set stream ID
        rtmpCommandAMF0Frame.setStreamID(streamID);
        return rtmpCommandAMF0Frame;
    }

    /**
     * Sends the same rejection as the token variant, with a fixed description for bad credentials.
     */
    public static IRTMPFrame createAMF0ConnectCredentialsReject1Frame(int chunkStreamID, int streamID){
        List<Object> result = new ArrayList<Object>();
        result.add("_error");
        result.add(1);
        result.add(null);
        Amf0Object firstObject = new Amf0Object();
        firstObject.addProperty("level", "error");
        firstObject.addProperty("code", "NetConnection.Connect.Rejected");
        firstObject.addProperty("description", "[ AccessManager.Reject ] : [ code=403 incorrect credentials;] : ");
        result.add(firstObject);
        // Create AMF0 Command frame
        RTMPCommandAMF0Frame rtmpCommandAMF0Frame = new RTMPCommandAMF0Frame(result, chunkStreamID);
        // Set stream ID
        rtmpCommandAMF0Frame.setStreamID(streamID);
        return rtmpCommandAMF0Frame;
    }

    /**
     * First step of the adobe auth exchange: the description carries only "need auth" and
     * authmod=adobe, with no challenge values yet.
     */
    public static IRTMPFrame createAMF0ConnectAdobeReject1Frame(int chunkStreamID, int streamID){
        List<Object> result = new ArrayList<Object>();
        result.add("_error");
        result.add(1);
        result.add(null);
        Amf0Object firstObject = new Amf0Object();
        firstObject.addProperty("level", "error");
        firstObject.addProperty("code", "NetConnection.Connect.Rejected");
        firstObject.addProperty("description", "[ AccessManager.Reject ] : [ code=403 need auth; authmod=adobe ] : ");
        result.add(firstObject);
        // Create AMF0 Command frame
        RTMPCommandAMF0Frame rtmpCommandAMF0Frame = new RTMPCommandAMF0Frame(result, chunkStreamID);
        // Set stream ID
        rtmpCommandAMF0Frame.setStreamID(streamID);
        return rtmpCommandAMF0Frame;
    }

    /**
     * Second step of the adobe auth exchange: the description ends in a query string that carries
     * the challenge values.
     */
    public static IRTMPFrame createAMF0ConnectAdobeReject2Frame(int chunkStreamID, int streamID, String username, String salt, String challenge, String opaque){
        List<Object> result = new ArrayList<Object>();
        result.add("_error");
        result.add(1);
        result.add(null);
        Amf0Object firstObject = new Amf0Object();
        firstObject.addProperty("level", "error");
        firstObject.addProperty("code", "NetConnection.Connect.Rejected");
        // The pairs are appended in the order user, salt, challenge, opaque, exactly as passed; a
        // null argument appears as the text "null".
        firstObject.addProperty("description", "[ AccessManager.Reject ] : [ authmod=adobe ] : ?reason=needauth&user="+username+"&salt="+salt+"&challenge="+challenge+"&opaque="+opaque);
        result.add(firstObject);
        // Create AMF0 Command frame
        RTMPCommandAMF0Frame rtmpCommandAMF0Frame = new RTMPCommandAMF0Frame(result, chunkStreamID);
        // Set stream ID
        rtmpCommandAMF0Frame.setStreamID(streamID);
        return rtmpCommandAMF0Frame;
    }

    /**
     * The stream name is the single argument after the null command object, sent with transaction
     * 2.
     */
    public static IRTMPFrame releasesStreamFrame(String streamName, int chunkStreamID, int streamID){
        List<Object> result = new ArrayList<Object>();
        result.add("releaseStream");
        result.add(2);
        result.add(null);
        result.add(streamName);
        // Create AMF0 Command frame
        RTMPCommandAMF0Frame rtmpCommandAMF0Frame = new RTMPCommandAMF0Frame(result, chunkStreamID);
        // Set stream ID
        rtmpCommandAMF0Frame.setStreamID(streamID);
        return rtmpCommandAMF0Frame;
    }

    /**
     * Has the same layout as releasesStreamFrame, with transaction 3.
     */
    public static IRTMPFrame fcPublishFrame(String streamName, int chunkStreamID, int streamID){
        List<Object> result = new ArrayList<Object>();
        result.add("FCPublish");
        result.add(3);
        result.add(null);
        result.add(streamName);
        // Create AMF0 Command frame
        RTMPCommandAMF0Frame rtmpCommandAMF0Frame = new RTMPCommandAMF0Frame(result, chunkStreamID);
        // Set stream ID
        rtmpCommandAMF0Frame.setStreamID(streamID);
        return rtmpCommandAMF0Frame;
    }

    /**
     * Transaction 4 fits between FCPublish (3) and publish (5) in the push sequence.
     */
    public static IRTMPFrame createStreamFrame(int chunkStreamID, int streamID){
        List<Object> result = new ArrayList<Object>();
        result.add("createStream");
        result.add(4);
        result.add(null);
        // Create AMF0 Command frame
        RTMPCommandAMF0Frame rtmpCommandAMF0Frame = new RTMPCommandAMF0Frame(result, chunkStreamID);
        // Set stream ID
        rtmpCommandAMF0Frame.setStreamID(streamID);
        return rtmpCommandAMF0Frame;
    }

    public static IRTMPFrame publishFrame(String streamName, String applicationName, int chunkStreamID, int streamID){
        List<Object> result = new ArrayList<Object>();
        result.add("publish");
        result.add(5);
        result.add(null);
        result.add(streamName);
        // "live" is passed as the publishing type argument after the stream name.
        result.add("live");
        // Create AMF0 Command frame
        RTMPCommandAMF0Frame rtmpCommandAMF0Frame = new RTMPCommandAMF0Frame(result, chunkStreamID);
        // Set stream ID
        rtmpCommandAMF0Frame.setStreamID(streamID);
        return rtmpCommandAMF0Frame;
    }
}
