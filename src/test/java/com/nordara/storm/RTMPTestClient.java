package com.nordara.storm;

import com.nordara.sockets.client.AbstractRTMPSocketClient;
import com.nordara.sockets.events.ISocketEventHandler;
import com.nordara.sockets.events.SocketEventType;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPAudioFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPCommandAMF0Frame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPDataAMF0Frame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPSetChunkFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPVideoFrame;
import com.nordara.sockets.protocols.websockets.handshake.IServerHandshake;
import com.nordara.storm.server.sockets.rtmp.builders.RTMPAuthFrameBuilder;
import com.nordara.storm.server.sockets.rtmp.builders.RTMPClientFrameBuilder;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A publisher or player on the project's RTMP client, talking to the server ServerTestSupport
 * started. It sends what an encoder or a player sends and describes every frame it receives as a
 * short text: "name code" for commands and data ("_result NetConnection.Connect.Success",
 * "onMetaData"), with ": description" after an error, "video:id@timestamp" and "audio:id@timestamp" for media, whose last payload byte
 * is the id.
 */
public class RTMPTestClient extends AbstractRTMPSocketClient {
    public final BlockingQueue<IRTMPFrame> frames = new LinkedBlockingQueue<>();
    private final CountDownLatch closed = new CountDownLatch(1);
    private final CountDownLatch opened = new CountDownLatch(1);

    public static RTMPTestClient open() throws Exception {
        RTMPTestClient client = new RTMPTestClient();
        client.create(URI.create("rtmp://127.0.0.1:" + ServerTestSupport.rtmpPort), "", "");
        new Thread(client, "RTMP test client").start();
        if (!client.opened.await(5, TimeUnit.SECONDS)) {
            throw new IllegalStateException("no RTMP handshake");
        }
        return client;
    }

    /** Connects as encoders do, with a Set Chunk Size first; the answer. */
    public String connectAsPublisher(String application) throws InterruptedException {
        sendFrame(new RTMPSetChunkFrame(4096));
        sendFrame(RTMPAuthFrameBuilder.createAMF0PushConnect(application, "127.0.0.1", ServerTestSupport.rtmpPort, 3, 0));
        return next();
    }

    /** Connects as a cluster peer does, bringing the given cluster secret; the answer. */
    public String connectAsClusterPeer(String application, String secret) throws InterruptedException {
        sendFrame(new RTMPSetChunkFrame(4096));
        sendFrame(RTMPAuthFrameBuilder.createClusterAMF0Connect(application, "127.0.0.1", ServerTestSupport.rtmpPort, secret, 3, 0));
        return next();
    }

    public String connectAsPlayer(String application) throws InterruptedException {
        sendFrame(RTMPAuthFrameBuilder.createAMF0Connect(application, "127.0.0.1", ServerTestSupport.rtmpPort, 3, 0));
        return next();
    }

    /** releaseStream, FCPublish, createStream and publish as encoders send them; the answer to publish. */
    public String publish(String streamKey) throws InterruptedException {
        sendFrame(RTMPAuthFrameBuilder.releasesStreamFrame(streamKey, 3, 0));
        sendFrame(RTMPAuthFrameBuilder.fcPublishFrame(streamKey, 3, 0));
        sendFrame(RTMPAuthFrameBuilder.createStreamFrame(3, 0));
        String answer = nextBut("onFCPublish");
        if (!answer.equals("_result")) {
            return answer;
        }
        sendFrame(RTMPAuthFrameBuilder.publishFrame(streamKey, "", 4, 1));
        return nextBut("onFCPublish");
    }

    /** The next frame whose description does not start with the prefix: the server sends its answers on a pool, so they may come in any order. */
    private String nextBut(String prefix) throws InterruptedException {
        String answer;
        do {
            answer = next();
        } while (answer.startsWith(prefix));
        return answer;
    }

    /** createStream and play; the answer to createStream. */
    public String play(String streamKey) throws InterruptedException {
        sendFrame(RTMPAuthFrameBuilder.createAMF0CreateStream(3, 0));
        String answer = next();
        sendFrame(RTMPClientFrameBuilder.createAMF0Play(8, 1, streamKey));
        return answer;
    }

    public void sendMetaData() {
        sendMetaData("test encoder");
    }

    /** The metadata above under another encoder name; a null name leaves the field out. */
    public void sendMetaData(String encoder) {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("width", 320.0);
        properties.put("height", 240.0);
        properties.put("framerate", 25.0);
        properties.put("videocodecid", 7.0);
        properties.put("audiocodecid", 10.0);
        properties.put("audiosamplerate", 44100.0);
        properties.put("audiochannels", 2.0);
        if (encoder != null) {
            properties.put("encoder", encoder);
        }
        sendFrame(new RTMPDataAMF0Frame(Arrays.asList("@setDataFrame", "onMetaData", properties), 4, 1));
    }

    /** An H.264 message: 0x17 0 is the sequence header, 0x17 1 a key frame, 0x27 1 another frame. */
    public void sendVideo(int first, int type, int id, int timestamp) {
        sendFrame(new RTMPVideoFrame(ByteBuffer.wrap(payload(new byte[]{(byte) first, (byte) type, 0, 0, 0, 0, 0, 0, 1, 0x65}, id)), 6, timestamp, 0, 40));
    }

    /** An AAC message: type 0 is the sequence header, 1 a frame. */
    public void sendAudio(int type, int id, int timestamp) {
        sendFrame(new RTMPAudioFrame(ByteBuffer.wrap(payload(new byte[]{(byte) 0xAF, (byte) type, 0x12, 0x10}, id)), 4, timestamp, 0, 23));
    }

    /** The header, then id filler bytes and the id, so that messages differ in length too. */
    private static byte[] payload(byte[] header, int id) {
        byte[] payload = Arrays.copyOf(header, header.length + id + 1);
        payload[payload.length - 1] = (byte) id;
        return payload;
    }

    /**
     * The next frame other than user control, described; "closed" when the connection has ended
     * and "timeout" when none comes in 5 seconds.
     */
    public String next() throws InterruptedException {
        return nextWithin(5000);
    }

    public String nextWithin(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            IRTMPFrame frame = frames.poll(20, TimeUnit.MILLISECONDS);
            if (frame == null) {
                if (closed.getCount() == 0) {
                    return "closed";
                }
                if (System.currentTimeMillis() > end) {
                    return "timeout";
                }
                continue;
            }
            switch (frame.getRTMPFrameType()) {
                case COMMAND_AMF0:
                    return describe(((RTMPCommandAMF0Frame) frame).getCommand(), 3);
                case DATA_AMF0:
                    return describe(((RTMPDataAMF0Frame) frame).getObject(), 1);
                case VIDEO:
                case AUDIO:
                    byte[] payload = frame.getPayloadData().array();
                    return frame.getRTMPFrameType().name().toLowerCase() + ":" + payload[payload.length - 1] + "@" + frame.getHeader().getTimestamp();
                default:
                    break;
            }
        }
    }

    /** The next n frames. */
    public List<String> next(int n) throws InterruptedException {
        List<String> described = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            described.add(next());
        }
        return described;
    }

    /** The name and the info object's code; an error's description follows a colon. */
    private static String describe(List<Object> values, int infoIndex) {
        String text = String.valueOf(values.get(0));
        if (values.size() > infoIndex && values.get(infoIndex) instanceof Map) {
            Map<?, ?> info = (Map<?, ?>) values.get(infoIndex);
            if (info.get("code") != null) {
                text += " " + info.get("code");
            }
            if ("error".equals(info.get("level"))) {
                text += ": " + info.get("description");
            }
        }
        return text;
    }

    @Override
    public void onOpen(IServerHandshake handshakedata) {
        opened.countDown();
    }

    @Override
    public void onMessage(IRTMPFrame frame) {
        frames.add(frame);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        closed.countDown();
    }

    @Override
    public void onError(Exception ex) {
    }

    @Override
    public void addEventListener(SocketEventType event, ISocketEventHandler handler) {
    }

    @Override
    public void dispatchEvent(SocketEventType event) {
    }
}
