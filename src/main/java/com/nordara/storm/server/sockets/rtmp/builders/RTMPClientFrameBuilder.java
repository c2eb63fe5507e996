/*
 * Builds the client-side RTMP play command, which asks for a stream by key on the given chunk and
 * message streams.
 */
package com.nordara.storm.server.sockets.rtmp.builders;

import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPCommandAMF0Frame;

import java.util.ArrayList;
import java.util.List;

public class RTMPClientFrameBuilder {

    public static IRTMPFrame createAMF0Play(int chunkStreamID, int streamID, String streamKey){
        List<Object> result = new ArrayList<Object>();
        result.add("play");
        result.add(4);
        result.add(null);
        result.add(streamKey);
        // Transaction number 4 and a null command object come before the stream key, and this
        // trailing 0 is the start argument.
        result.add(0);
        // Create AMF0 Command frame
        RTMPCommandAMF0Frame rtmpCommandAMF0Frame = new RTMPCommandAMF0Frame(result, chunkStreamID);
        // Set stream ID
        rtmpCommandAMF0Frame.setStreamID(streamID);
        return rtmpCommandAMF0Frame;
    }
}
