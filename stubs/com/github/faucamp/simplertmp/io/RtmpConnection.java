/*
 * Stand-in for the RTMP play connection of the simplertmp RTMP client library
 * (com.github.faucamp.simplertmp), which no package registry serves in this form. The RTMP work
 * is done by the project's own client, AbstractRTMPSocketClient.
 */
package com.github.faucamp.simplertmp.io;

import com.github.faucamp.simplertmp.amf.AmfArray;
import com.github.faucamp.simplertmp.amf.AmfData;
import com.github.faucamp.simplertmp.amf.AmfNumber;
import com.github.faucamp.simplertmp.amf.AmfObject;
import com.github.faucamp.simplertmp.amf.AmfString;
import com.github.faucamp.simplertmp.packets.Audio;
import com.github.faucamp.simplertmp.packets.Video;
import com.nordara.media.muxer.containers.flv.metadata.RawMetaData;
import com.nordara.sockets.client.AbstractRTMPSocketClient;
import com.nordara.sockets.events.ISocketEventHandler;
import com.nordara.sockets.events.SocketEventType;
import com.nordara.sockets.protocols.rtmp.amf.Amf0Object;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPAudioFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPCommandAMF0Frame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPDataAMF0Frame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPVideoFrame;
import com.nordara.sockets.protocols.websockets.handshake.IServerHandshake;
import com.nordara.storm.server.sockets.rtmp.builders.RTMPAuthFrameBuilder;
import com.nordara.storm.server.sockets.rtmp.builders.RTMPClientFrameBuilder;
import net.midezo.rtmp.ConnectCheckerRtmp;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Plays one stream from an RTMP server: connect, createStream, play, then the stream's metadata,
 * audio and video go to the subclass's callbacks, on the connection's own thread. The connection
 * events go to the ConnectCheckerRtmp.
 */
public abstract class RtmpConnection {

    private final ConnectCheckerRtmp connectChecker;
    private volatile PlayClient client;

    public RtmpConnection(ConnectCheckerRtmp connectChecker) {
        this.connectChecker = connectChecker;
    }

    /**
     * Starts playing streamName from serverUrl (rtmp://host[:port]/application) on a thread of
     * its own and returns at once; the callbacks may fire from then on.
     */
    public void connect2(String serverUrl, String streamName) {
        URI uri;
        try {
            uri = new URI(serverUrl);
        } catch (URISyntaxException e) {
            connectChecker.onConnectionFailedRtmp(e.getMessage());
            return;
        }
        PlayClient newClient = new PlayClient(uri.getHost());
        newClient.create(uri, uri.getPath().replaceFirst("^/", ""), streamName);
        client = newClient;
        Thread thread = new Thread(newClient);
        thread.setName("RtmpConnection");
        thread.start();
    }

    public void close() {
        PlayClient current = client;
        if (current != null) {
            current.close();
        }
    }

    public abstract void onVideoData(Video data, int absoluteTimestamp);

    public abstract void onAudioData(Audio data, int absoluteTimestamp);

    public abstract void onStreamMetadata(RawMetaData rawMetaData);

    /**
     * The code of each onStatus the server sends, e.g. NetStream.Play.Start,
     * NetStream.Play.StreamNotFound or NetStream.Play.UnpublishNotify.
     */
    public abstract void onSourceStatus(String status);

    /**
     * The AMF0 value as the stand-in's AMF value; booleans, dates and nulls have no such type and
     * give null, so they are left out of objects and arrays.
     */
    private static AmfData toAmf(Object value) {
        if (value instanceof Number) {
            return new AmfNumber(((Number) value).doubleValue());
        }
        if (value instanceof String) {
            return new AmfString((String) value);
        }
        if (value instanceof Map) {
            AmfObject object = new AmfObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                AmfData item = toAmf(entry.getValue());
                if (item != null) {
                    object.properties.put(String.valueOf(entry.getKey()), item);
                }
            }
            return object;
        }
        if (value instanceof List) {
            List<AmfData> items = new ArrayList<>();
            for (Object element : (List<?>) value) {
                AmfData item = toAmf(element);
                if (item != null) {
                    items.add(item);
                }
            }
            return new AmfArray(items);
        }
        return null;
    }

    private static byte[] bytesOf(IRTMPFrame frame) {
        ByteBuffer payload = frame.getPayloadData().duplicate();
        payload.rewind();
        byte[] data = new byte[payload.remaining()];
        payload.get(data);
        return data;
    }

    /**
     * The project's RTMP client in the play role: connect (transaction 1), createStream
     * (transaction 2), then play on the stream id the server handed out.
     */
    private class PlayClient extends AbstractRTMPSocketClient {

        private final String host;

        PlayClient(String host) {
            this.host = host;
        }

        /**
         * The connect command's tcUrl names the server as the URL did.
         */
        @Override
        public void onOpen(IServerHandshake handshakedata) {
            sendFrame(RTMPAuthFrameBuilder.createAMF0Connect(applicationName, host, getRemoteSocketAddress().getPort(), 3, 0));
        }

        @Override
        public void onMessage(IRTMPFrame frame) {
            switch (frame.getRTMPFrameType()) {
                case COMMAND_AMF0:
                    onCommand(((RTMPCommandAMF0Frame) frame).getCommand());
                    break;
                case DATA_AMF0:
                    List<Object> data = ((RTMPDataAMF0Frame) frame).getObject();
                    int at = data.indexOf("onMetaData");
                    if (at >= 0 && at + 1 < data.size() && data.get(at + 1) instanceof Map) {
                        onStreamMetadata(new RawMetaData((AmfObject) toAmf(data.get(at + 1))));
                    }
                    break;
                case AUDIO:
                    onAudioData(new Audio(bytesOf(frame)), ((RTMPAudioFrame) frame).getTimestamp());
                    break;
                case VIDEO:
                    onVideoData(new Video(bytesOf(frame)), ((RTMPVideoFrame) frame).getTimestamp());
                    break;
                default:
                    break;
            }
        }

        private void onCommand(List<Object> command) {
            String name = String.valueOf(command.get(0));
            Object transaction = command.size() > 1 ? command.get(1) : null;
            Object info = command.size() > 3 ? command.get(3) : null;
            if (name.equals("_result") && Double.valueOf(1).equals(transaction)) {
                connectChecker.onConnectionSuccessRtmp();
                sendFrame(RTMPAuthFrameBuilder.createAMF0CreateStream(3, 0));
            } else if (name.equals("_result") && Double.valueOf(2).equals(transaction)) {
                sendFrame(RTMPClientFrameBuilder.createAMF0Play(8, ((Number) info).intValue(), streamKey));
            } else if (name.equals("_error")) {
                connectChecker.onConnectionFailedRtmp(info instanceof Amf0Object ? String.valueOf(((Amf0Object) info).get("description")) : name);
                close();
            } else if (name.equals("onStatus") && info instanceof Amf0Object) {
                onSourceStatus(String.valueOf(((Amf0Object) info).get("code")));
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            connectChecker.onDisconnectRtmp();
        }

        @Override
        public void onError(Exception ex) {
            connectChecker.onConnectionFailedRtmp(String.valueOf(ex.getMessage()));
        }

        // Its events go to the ConnectCheckerRtmp; no other handler is added.
        @Override
        public void addEventListener(SocketEventType event, ISocketEventHandler handler) {}

        @Override
        public void dispatchEvent(SocketEventType event) {}
    }
}
