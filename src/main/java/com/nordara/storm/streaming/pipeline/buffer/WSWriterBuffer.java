/*
 * Turns strings, JSON objects and raw bytes into masked WebSocket frames and queues the encoded
 * bytes for a consumer to take one at a time. Each add builds a text or binary frame, encodes it
 * through the draft of the wrapper's current socket connection, and appends the result to a shared
 * queue that pool drains in FIFO order.
 */
package com.nordara.storm.streaming.pipeline.buffer;

import com.nordara.sockets.ISocketWrapper;
import com.nordara.sockets.protocols.websockets.framing.BinaryFrame;
import com.nordara.sockets.protocols.websockets.framing.TextFrame;
import com.nordara.sockets.util.Charsetfunctions;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

/**
 * WebSocket buffer
 * 
 * 
 */
public class WSWriterBuffer {
 
    private ISocketWrapper harness;
    
	 /**
	  * Encoded frames wait here in arrival order, and the queue is created with no capacity bound.
	  */
	 BlockingQueue<ByteBuffer> packetCache;

    public WSWriterBuffer(ISocketWrapper harness) {
        this.harness = harness;
        packetCache = new LinkedBlockingQueue<ByteBuffer>();
    }

    public boolean add(String buffer) {
        TextFrame framedata = new TextFrame();
        framedata.setPayloadData(ByteBuffer.wrap(Charsetfunctions.utf8Bytes( buffer ))); ;
        framedata.setTransferemasked(true);

        // The connection and its draft are looked up on every call, so the wrapper must already
        // have a connection when add is called.
        ByteBuffer mes = harness.getSocketConnection().getDraft().createBinaryFrame(framedata);
        return packetCache.add(mes);
    }
    
    public boolean add(JSONObject buffer) {
        TextFrame framedata = new TextFrame();
        framedata.setPayloadData(ByteBuffer.wrap(Charsetfunctions.utf8Bytes( buffer.toString() ))); ;
        framedata.setTransferemasked(true);

        ByteBuffer mes = harness.getSocketConnection().getDraft().createBinaryFrame(framedata);
        return packetCache.add(mes);
    }

    public boolean add(ByteBuffer buffer) {
        BinaryFrame framedata = new BinaryFrame();
        framedata.setPayloadData(buffer);
        framedata.setTransferemasked(true);

        ByteBuffer mes = harness.getSocketConnection().getDraft().createBinaryFrame(framedata);
        return packetCache.add(mes);
    }

    /**
     * Returns null instead of blocking when no frame is queued.
     */
    public ByteBuffer pool() {
        return packetCache.poll();
    }
}
