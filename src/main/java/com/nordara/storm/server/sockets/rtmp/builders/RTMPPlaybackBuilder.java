/*
 * Each call builds a new frame, and the class holds no state. All four public notice factories
 * delegate to createPlayOnStatus and differ only in level, code and description. The data messages
 * are RTMPDataAMF0Frame objects that take the message stream id in their constructor, while the
 * command frames get it through setStreamID after construction.
 */
package com.nordara.storm.server.sockets.rtmp.builders;

import com.nordara.sockets.protocols.rtmp.amf.Amf0Object;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPCommandAMF0Frame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPDataAMF0Frame;
import com.nordara.storm.streaming.containers.StreamMetaData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Static factories for the messages a player receives after play: the onStatus notices, the
 * |RtmpSampleAccess and NetStream.Data.Start data messages and the stream's onMetaData.
 */
public class RTMPPlaybackBuilder {

    public static IRTMPFrame createPlayOnStatusReset(String streamKey, int chunkStreamID, int streamID, int clientID){
        return createPlayOnStatus("status", "NetStream.Play.Reset", "Playing and resetting " + streamKey + ".", streamKey, chunkStreamID, streamID, clientID);
    }

    public static IRTMPFrame createPlayOnStatusStart(String streamKey, int chunkStreamID, int streamID, int clientID){
        return createPlayOnStatus("status", "NetStream.Play.Start", "Started playing " + streamKey + ".", streamKey, chunkStreamID, streamID, clientID);
    }

    /**
     * Built with the same play notice helper as the others, so only its code and description mark
     * the unpublish.
     */
    public static IRTMPFrame createUnpublishOnStatus(String streamKey, int chunkStreamID, int streamID, int clientID){
        return createPlayOnStatus("status", "NetStream.Play.UnpublishNotify", streamKey + " is now unpublished.", streamKey, chunkStreamID, streamID, clientID);
    }

    public static IRTMPFrame createStreamNotFound(String streamKey, int chunkStreamID, int streamID, int clientID){
        // The only notice built at level error; the other three use status.
        return createPlayOnStatus("error", "NetStream.Play.StreamNotFound", "Failed to play " + streamKey + "; stream not found.", streamKey, chunkStreamID, streamID, clientID);
    }

    /**
     * Tells the player that it may not read the raw audio and video (both false). It goes out on
     * the play stream 1.
     */
    public static IRTMPFrame createSampleAccess(int chunkStreamID){
        List<Object> result = new ArrayList<Object>();
        result.add("|RtmpSampleAccess");
        result.add(false);
        result.add(false);
        // The fixed 1 matches the stream id that RTMPFrameBuilder.createAMF0CreateStreamResult
        // hands out, so callers pass no stream id here.
        return new RTMPDataAMF0Frame(result, chunkStreamID, 1);
    }

    /**
     * The onStatus data message NetStream.Data.Start, which comes before the first metadata.
     */
    public static IRTMPFrame createDataStart(String streamKey, int chunkStreamID, int streamID, int clientID){
        // As a data message it has no transaction id, null command object, level or description,
        // so the info object follows the name directly, unlike createPlayOnStatus.
        List<Object> result = new ArrayList<Object>();
        result.add("onStatus");
        Amf0Object firstObject = new Amf0Object();
        firstObject.addProperty("code", "NetStream.Data.Start");
        firstObject.addProperty("details", streamKey);
        firstObject.addProperty("clientid", clientID);
        result.add(firstObject);
        return new RTMPDataAMF0Frame(result, chunkStreamID, streamID);
    }

    /**
     * onMetaData with an ECMA array of the stream's properties. The frame rate is sent only when
     * the source gave one.
     */
    public static IRTMPFrame createMetaData(StreamMetaData metaData, int chunkStreamID, int streamID){
        // A LinkedHashMap iterates in insertion order, so the properties come out in the order
        // they are put below.
        LinkedHashMap<String, Object> properties = new LinkedHashMap<String, Object>();
        // Duration is always 0, whatever the metadata holds.
        properties.put("duration", 0);
        properties.put("width", metaData.getWidth());
        properties.put("height", metaData.getHeight());
        properties.put("videodatarate", metaData.getVideoDataRate());
        if (metaData.isFrameRateSpecified()) {
            properties.put("framerate", metaData.getFrameRate());
        }
        properties.put("videocodecid", metaData.getVideoCodecID());
        properties.put("audiodatarate", metaData.getAudioDataRate());
        properties.put("audiosamplerate", metaData.getAudioSampleRate());
        properties.put("audiosamplesize", metaData.getAudioSampleSize());
        // Derived from the channel count and true only for exactly two: 1 gives false, 2 gives
        // true and 6 gives false.
        properties.put("stereo", metaData.getAudioChannels() == 2);
        properties.put("audiochannels", metaData.getAudioChannels());
        properties.put("audiocodecid", metaData.getAudioCodecID());
        // The encoder name is optional, and a null one is left out instead of being put as a null
        // value.
        if (metaData.getEncoderName() != null) {
            properties.put("encoder", metaData.getEncoderName());
        }
        List<Object> result = new ArrayList<Object>();
        result.add("onMetaData");
        result.add(properties);
        return new RTMPDataAMF0Frame(result, chunkStreamID, streamID);
    }

    /**
     * onStatus command with transaction id 0, a null command object and the info object.
     */
    private static IRTMPFrame createPlayOnStatus(String level, String code, String description, String streamKey, int chunkStreamID, int streamID, int clientID){
        List<Object> result = new ArrayList<Object>();
        result.add("onStatus");
        result.add(0);
        result.add(null);
        Amf0Object firstObject = new Amf0Object();
        firstObject.addProperty("level", level);
        firstObject.addProperty("code", code);
        firstObject.addProperty("description", description);
        firstObject.addProperty("details", streamKey);
        firstObject.addProperty("clientid", clientID);
        result.add(firstObject);
        // Create AMF0 Command frame
        RTMPCommandAMF0Frame rtmpCommandAMF0Frame = new RTMPCommandAMF0Frame(result, chunkStreamID);
        // Set stream ID
        rtmpCommandAMF0Frame.setStreamID(streamID);
        // The stream id was set after construction because the command frame constructor takes
        // only the argument list and the chunk stream id.
        return rtmpCommandAMF0Frame;
    }
}
