/*
 * Serves one remote viewer of a video stream over two sockets. The user socket gets JSON control
 * messages: server data, stream status, the remote address, metadata, timestamps and events. The
 * m3u8 socket gets MP4 chunks framed as an HTTP chunked response. pushPacket hands incoming FLV
 * packets to a lazily started MuxerTask, and synthesize takes them from that task's raw buffer
 * into an MP4Muxer, which returns finished chunks through onChunkCreation. JSON messages and
 * chunks share one outgoing queue, which sendPackets drains one packet at a time, routing each by
 * whether it is a string. delete sets isRemoved, and the play and seek client messages tear this
 * buffer down and re-attach the user connection elsewhere.
 */
package com.nordara.storm.server.sockets.buffer;

import com.nordara.media.muxer.IDataPipeline;
import com.nordara.media.muxer.MP4Muxer;
import com.nordara.media.muxer.containers.flv.iso.AbstractFLVPacket;
import com.nordara.media.muxer.containers.mp4.metadata.MP4Metadata;
import com.nordara.sockets.ISocketApplication;
import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.SocketConnectionImpl;
import com.nordara.sockets.protocols.http.builders.ResponseHeaderBuilder;
import com.nordara.sockets.events.ISocketEventHandler;
import com.nordara.sockets.events.SocketEventType;
import com.nordara.storm.server.StreamingServerCore;
import com.nordara.storm.server.sockets.TaskThreadPoolManager;
import com.nordara.storm.server.sockets.VideoStream;
import com.nordara.storm.server.sockets.packet.WSSimplePacket;
import com.nordara.storm.server.sockets.threads.DVRTask;
import com.nordara.storm.server.sockets.threads.MuxerTask;
import com.nordara.storm.server.sockets.threads.SenderTask;
import com.nordara.utilities.charset.RandomStringGenerator;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class WSRemoteVideoBuffer implements IDataPipeline, ISocketEventHandler, IVideoBuffer, ISocketApplication {

    /**
     * Period for timeData messages: after each send, a count that is a multiple of 20 triggers
     * one. JSON packets count too, because senderPacketCount grows for every successful send.
     */
    private final int TIME_TIMESTAMP_ITERATIONS = 20;

    /**
     * Receives every string packet (JSON) in sendPackets.
     */
    private final ISocketConnection userConnection;
    /**
     * Receives every non-string packet (MP4 chunks). It stays null until attachM3U8Connection is
     * called.
     */
    private ISocketConnection m3u8Connection;
    /**
     * Shared outgoing queue for JSON and chunk packets. delete clears it and sets it to null, and
     * onChunkCreation checks for that null.
     */
    private BlockingQueue<WSSimplePacket> mp4PacketBuffer;
    private VideoStream videoStream;
    private MP4Muxer muxer;
    /**
     * Incremented once per media packet handed to the mux task in pushPacket. Notification packets
     * are not counted.
     */
    private final AtomicInteger muxerPacketCount = new AtomicInteger(0);
    /**
     * Incremented only when packet.send reports success.
     */
    private final AtomicInteger senderPacketCount = new AtomicInteger(0);
    /**
     * Once true, pushPacket, grabDVRPackage, sendPackets and the synthesize loop do no further
     * work. delete is the only place that sets it.
     */
    private boolean isRemoved = false;
    private final long startTime;
    /**
     * Wall-clock time of the first media packet, and 0 until then. lastPacketDeltaTime is measured
     * from it.
     */
    private long firstPacketTime = 0;
    private long lastPacketDeltaTime = 0;
    private int lastPacketID = 0;

    private MuxerTask muxThread = null;
    private DVRTask dvrThread = null;
    private SenderTask senderThread = null;

    /**
     * Ends the synthesize loop. It is set by close or disconnect events and by a type-0 packet, or
     * a null muxer, seen in the loop.
     */
    private Boolean isPoisoned = false;
    /**
     * In seek mode this is the packet time of the starting DVR item. Otherwise it is the wall
     * clock when the muxer is built. It is reported as streamStartTime in timeData.
     */
    private long streamStartTime = 0;
    private long absoluteStartTime = 0;
    private long seekTime = 0;
    /**
     * Ten random characters, regenerated by sendInitPackages and embedded as channelID in the m3u8
     * URL.
     */
    private String channelUniq = "";
    private boolean seekMode = false;
    /**
     * Cursor into the source DVR buffer that grabDVRPackage walks forward.
     */
    private DVRItem startBufferItem = null;
    /**
     * Last DVR item pushed, so that an item at the tail is not pushed again on repeated calls.
     */
    private DVRItem lastPushedItem = null;
    private CopyOnWriteArrayList<IVideoBuffer> connectedViewers;
    /**
     * Only the first chunk is prefixed with the HTTP response header.
     */
    private boolean isFirstPackage = true;
    private BWUnit bwUnit;

    /**
     * Live-mode constructor. The init JSON packages go out on the user socket before this object
     * registers as the socket application and disconnect listener.
     */
    public WSRemoteVideoBuffer(ISocketConnection connection, VideoStream videoStream, CopyOnWriteArrayList<IVideoBuffer> connectedViewers) {
        this.startTime = System.currentTimeMillis();
        this.userConnection = connection;
        this.connectedViewers = connectedViewers;
        this.videoStream = videoStream;
        this.mp4PacketBuffer = new LinkedBlockingQueue<>();
        this.seekMode = false;
        this.bwUnit = new BWUnit();
        sendInitPackages();
        connection.setSocketApplication(this);
        connection.addEventListener(SocketEventType.ON_DISCONNECT, this);
    }

    /**
     * Seek-mode constructor. A nonzero seekTime looks up the starting DVR element. If that lookup
     * throws, the object falls back to live mode with seekTime 0, so the URL sent in
     * sendInitPackages then carries seekStart=0. A seekTime of 0 behaves like the live
     * constructor.
     */
    public WSRemoteVideoBuffer(ISocketConnection connection, VideoStream videoStream, CopyOnWriteArrayList<IVideoBuffer> connectedViewers, long seekTime) {
        this.startTime = System.currentTimeMillis();
        this.seekTime = seekTime;
        this.connectedViewers = connectedViewers;
        this.userConnection = connection;
        this.videoStream = videoStream;
        this.mp4PacketBuffer = new LinkedBlockingQueue<>();
        this.bwUnit = new BWUnit();
        this.absoluteStartTime = System.currentTimeMillis();
        if (seekTime != 0) {
            this.seekMode = true;
            try {
                this.startBufferItem = this.videoStream.getSourceConnection().getDVRBuffer().findStartingElement(seekTime);
                this.streamStartTime = this.startBufferItem.getPacketTime();
            } catch (Exception exception) {
                this.seekMode = false;
                this.seekTime = 0;
            }
        }
        sendInitPackages();
        connection.addEventListener(SocketEventType.ON_DISCONNECT, this);
        connection.setSocketApplication(this);
    }

    /**
     * Besides storing the chunk socket, this adds this buffer to the shared viewer list passed in
     * at construction.
     */
    public void attachM3U8Connection(ISocketConnection m3u8Connection) {
        this.m3u8Connection = m3u8Connection;
        this.connectedViewers.add(this);
    }

    @Override
    public void pushPacket(AbstractFLVPacket packet) {
        if (isRemoved) {
            return;
        }
        // Packets of type 0x04 are cast to RawQueueNotification, and their text is forwarded as a
        // JSON event instead of being muxed.
        if (packet.getPacketType() == 0x04) {
            String message = ((RawQueueNotification) packet).getMessage();
            sendMessage(message);

        } else {
            // The mux task is created on the first media packet and submitted to the sender thread
            // pool.
            if (this.muxThread == null) {
                this.muxThread = new MuxerTask(this);
                TaskThreadPoolManager.getSenderThreads().execute(this.muxThread);
            }
            if (this.firstPacketTime == 0) {
                this.firstPacketTime = System.currentTimeMillis();
            }
            // Milliseconds since the first media packet, refreshed on each push. For example, a
            // packet 1500 ms after the first stores 1500.
            this.lastPacketDeltaTime = System.currentTimeMillis() - this.firstPacketTime;
            this.lastPacketID = packet.getID();
            this.muxerPacketCount.incrementAndGet();

            muxThread.add(packet);
        }
    }

    @Override
    public void grabDVRPackage() throws InterruptedException {
        if (!isRemoved) {
            if (startBufferItem != null && startBufferItem != lastPushedItem) {
                pushPacket(startBufferItem.getFlvPacket());
                lastPushedItem = startBufferItem;
            }
            if (startBufferItem.getNextElement() != null) {
                startBufferItem = startBufferItem.getNextElement();
            }
        }
    }

    @Override
    public void synthesize() throws InterruptedException {
        while (!isPoisoned && !isRemoved) {
            AbstractFLVPacket packet;
            // First pass: build the muxer from the source's metadata and frame-rate controller,
            // and queue the metadata JSON before any chunk exists.
            if (this.muxer == null) {
                this.muxer = new MP4Muxer(new MP4Metadata(this.videoStream.getSourceConnection().getMetaData()), this, this.videoStream.getSourceConnection().getEncoder().getFrameRateController(), this.videoStream.getVideoApplication().isVariableFPS(), getVideoStream().getVideoApplication().isKeyFrameCompensation());
                sendMetadataPackage();

                // Cached sequence headers are queued to the mux task ahead of any cached media
                // packets.
                if (this.videoStream.getSourceConnection().getCachedPackets().getVideoSequenceHeader() != null) {
                    this.muxThread.add(this.videoStream.getSourceConnection().getCachedPackets().getVideoSequenceHeader());
                }
                if (this.videoStream.getSourceConnection().getCachedPackets().getAudioSequenceHeader() != null) {
                    this.muxThread.add(this.videoStream.getSourceConnection().getCachedPackets().getAudioSequenceHeader());
                }

                // outside seek mode, replay the cached packets and let the muxer skip them
                if (!seekMode) {
                    Iterator<AbstractFLVPacket> cachedPackets = this.videoStream.getSourceConnection().getCachedPackets().iterator();
                    cachedPackets.forEachRemaining((s) -> {
                        if (this.muxThread != null) {
                            this.muxThread.add(s);
                        }
                    });
                    // The skip count is the raw buffer size right after queuing. It includes the
                    // sequence headers, the cached packets and any packets pushPacket had already
                    // queued. For example, 2 headers plus 30 cached packets give 32.
                    this.muxer.setFramesToSkip(this.muxThread.getRawPacketsBuffer().size());
                }
                // In seek mode this was already set from the DVR item.
                if (this.streamStartTime == 0) {
                    this.streamStartTime = System.currentTimeMillis();
                }
                // Re-enters with the muxer now set, so the loop continues in the branch that takes
                // packets.
                synthesize();
            } else {
                // Blocks until the mux task's raw buffer has a packet. delete queues a
                // RawQueuePoision through the task and sets muxer to null, and the check below
                // ends the loop on either condition.
                packet = (AbstractFLVPacket) muxThread.getRawPacketsBuffer().take();

                if (packet.getPacketType() == 0 || this.muxer == null) {
                    this.isPoisoned = true;
                    continue;
                }

                this.muxer.pushPacket(packet);
            }
        }
    }

    @Override
    public void onChunkCreation(ByteBuffer buffer) {
        if (mp4PacketBuffer != null) {
            ByteBuffer header = null;
            if (isFirstPackage) {
                isFirstPackage = false;
                ResponseHeaderBuilder builder = new ResponseHeaderBuilder();
                builder.addHeader("Content-Type", "video/mp4");
                builder.addHeader("status", "ok");
                builder.addHeader("accept-ranges", "none");
                builder.addHeader("Transfer-Encoding", "chunked");
                builder.addHeader("Cache-Control", "no-cache, no-store, must-revalidate");
                builder.addHeader("Content-Encoding", "none");
                builder.addHeader("Connection", "close");
                builder.addHeader("access-control-allow-origin", "*");
                header = ByteBuffer.wrap(builder.getHeader());
            }
            // Rewinds so that put(buffer) in the header branch copies from the start. The other
            // branch copies the array directly.
            buffer.position(0);

            final ByteBuffer finalPackage;
            if (header != null) {
                final ByteBuffer front = ByteBuffer.wrap(new String(Integer.toHexString(buffer.array().length) + "\r\n").getBytes());
                final ByteBuffer end = ByteBuffer.wrap(new String("\r\n").getBytes());
                finalPackage = ByteBuffer.allocate(buffer.array().length + header.array().length + front.array().length + end.array().length).put(header).put(front.array()).put(buffer).put(end.array()).position(0);
            } else {
                final ByteBuffer front = ByteBuffer.wrap(new String(Integer.toHexString(buffer.array().length) + "\r\n").getBytes());
                final ByteBuffer end = ByteBuffer.wrap(new String("\r\n").getBytes());
                finalPackage = ByteBuffer.allocate(buffer.array().length + front.array().length + end.array().length).put(front.array()).put(buffer.array()).put(end.array()).position(0);
            }
            mp4PacketBuffer.add(new WSSimplePacket(finalPackage));

            sendPackets();

            // The count > 0 test stops a timestamp from going out before anything has been sent.
            // Since sendPackets just ran, the muxer already exists here.
            if (!isRemoved && senderPacketCount.get() > 0 && senderPacketCount.get() % TIME_TIMESTAMP_ITERATIONS == 0) {
                sendTimestamp();
            }
        }
    }

    @Override
    public void transportPacket(AbstractFLVPacket flvPacket) {

    }

    /**
     * Sends at most one queued packet per call. The dequeue does not block when the queue is empty.
     */
    public void sendPackets() {

        // Routes by packet kind: strings go to the user socket and everything else to the m3u8
        // socket. Bytes are added to bwUnit before sending, so a failed send is still counted, and
        // a failed send deletes this whole buffer.
        if (!mp4PacketBuffer.isEmpty() && !isRemoved) {

            try {
                WSSimplePacket packet = mp4PacketBuffer.poll(0, TimeUnit.MILLISECONDS);

                ISocketConnection rightConnection;
                if (packet != null && packet.isString()) {
                    rightConnection = this.userConnection;
                } else {
                    rightConnection = this.m3u8Connection;
                }
                if (packet != null) {

                    bwUnit.addReceivedByteSum(packet.getMessageSize());

                    if (packet.send(rightConnection)) {
                        senderPacketCount.incrementAndGet();
                    } else {
                        delete();
                    }

                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void delete() {
        if (this.muxThread != null) {
            this.muxThread.add(new RawQueuePoision());
        }
        if (this.muxer != null) {
            this.muxer.closeMuxer();
        }

        if (!isRemoved) {
            isRemoved = true;

            if (mp4PacketBuffer != null) {
                mp4PacketBuffer.clear();
                mp4PacketBuffer = null;
            }

            muxThread = null;
            senderThread = null;
            muxer = null;
            videoStream = null;
        }
    }

    /**
     * Sends three JSON messages straight to the user socket without queuing, in this order:
     * serverData, streamStatus, remoteAddress. The remote URL has the form
     * app/stream.m3u8?splitStream=1&channelID=id&url=encoded source URL&seekStart=seekTime.
     */
    public void sendInitPackages() {
        JSONObject serverData = new JSONObject();
        serverData.put("serverName", "StormStreamingServer");
        serverData.put("serverVersion", "1.2.3");
        serverData.put("playerProtocol", 1);

        JSONObject serverPacket = new JSONObject();
        serverPacket.put("packetType", "serverData");
        serverPacket.put("data", serverData);

        JSONObject streamData = new JSONObject();
        streamData.put("streamName", this.videoStream.getStreamName());
        streamData.put("streamState", this.videoStream.getSourceConnection().getVideoState());

        JSONObject streamPacket = new JSONObject();
        streamPacket.put("packetType", "streamStatus");
        streamPacket.put("data", streamData);

        channelUniq = RandomStringGenerator.generateString(10);

        JSONObject remoteStreamData = new JSONObject();
        // The source stream URL is UTF-8 URL-encoded so that it fits as one query parameter.
        String rtmpURL = "&url=" + URLEncoder.encode(this.videoStream.getStreamURL(), StandardCharsets.UTF_8);
        String seek = "&seekStart=" + this.seekTime;
        remoteStreamData.put("streamURL", this.videoStream.getVideoApplication().getApplicationName() + "/" + this.videoStream.getStreamName() + ".m3u8?splitStream=1&channelID=" + channelUniq + rtmpURL + seek);

        JSONObject remoteStreamPacket = new JSONObject();
        remoteStreamPacket.put("packetType", "remoteAddress");
        remoteStreamPacket.put("data", remoteStreamData);

        WSSimplePacket serverPack = new WSSimplePacket(serverPacket.toString());
        WSSimplePacket strPack = new WSSimplePacket(streamPacket.toString());
        WSSimplePacket remPack = new WSSimplePacket(remoteStreamPacket.toString());

        serverPack.send(userConnection);
        strPack.send(userConnection);
        remPack.send(userConnection);
    }

    /**
     * Called once, when the muxer is created. The metadata is queued, so it is sent in order with
     * the chunks that follow.
     */
    public void sendMetadataPackage() {
        JSONObject metaData = new JSONObject();
        metaData.put("videoWidth", this.videoStream.getSourceConnection().getMetaData().getWidth());
        metaData.put("videoHeight", this.videoStream.getSourceConnection().getMetaData().getHeight());
        metaData.put("audioCodec", this.videoStream.getSourceConnection().getMetaData().getSoundCodecType().name());
        metaData.put("videoCodec", this.videoStream.getSourceConnection().getMetaData().getVideoCodecType().name());
        metaData.put("variableFPS", this.videoStream.getSourceConnection().getMetaData().isVariableFrameRate());
        metaData.put("audioChannels", this.videoStream.getSourceConnection().getMetaData().getAudioChannels());
        metaData.put("videoTimeScale", this.videoStream.getSourceConnection().getMetaData().getVideoTimeScale());
        metaData.put("audioDataRate", this.videoStream.getSourceConnection().getMetaData().getAudioDataRate());
        metaData.put("audioSampleRate", this.videoStream.getSourceConnection().getMetaData().getAudioSampleRate());
        metaData.put("audioSampleSize", this.videoStream.getSourceConnection().getMetaData().getAudioSampleSize());
        metaData.put("nominalFPS", this.videoStream.getSourceConnection().getMetaData().getFrameRate());
        metaData.put("encoder", this.videoStream.getSourceConnection().getMetaData().getEncoder());

        JSONObject metaPacket = new JSONObject();
        metaPacket.put("packetType", "metaData");
        metaPacket.put("data", metaData);

        mp4PacketBuffer.add(new WSSimplePacket(metaPacket.toString()));
        sendPackets();
    }

    public void sendTimestamp() {
        JSONObject timeData = new JSONObject();
        // The video duration is multiplied by 1000 and rounded up. For example, 12.3401 gives
        // ceil(12340.1) = 12341.
        timeData.put("streamDuration", Math.ceil(this.muxer.getMuxerStats().getTotalVideoDuration() * 1000.0));
        timeData.put("streamStartTime", this.streamStartTime);
        timeData.put("sourceStartTime", this.videoStream.getSourceConnection().getConnectionStartTime());
        timeData.put("sourceDuration", this.videoStream.getSourceConnection().getLastAbsoluteTimestamp());
        timeData.put("dvrCacheSize", this.videoStream.getSourceConnection().getDVRBuffer().getCacheTime());

        JSONObject timePacket = new JSONObject();
        timePacket.put("packetType", "timeData");
        timePacket.put("data", timeData);

        mp4PacketBuffer.add(new WSSimplePacket(timePacket.toString()));
        sendPackets();
    }

    /**
     * Only two notification texts are mapped to event names. Any other text yields an event whose
     * data object is empty.
     */
    public void sendMessage(String message) {
        JSONObject eventPacket = new JSONObject();
        JSONObject eventData = new JSONObject();
        switch (message) {
            case "NetStream.Play.UnpublishNotify": {
                eventData.put("eventName", "StreamUnpublished");
                break;
            }
            case "NetStream.Play.StreamNotFound": {
                eventData.put("eventName", "StreamNotFound");
                break;
            }
        }
        eventPacket.put("packetType", "event");
        eventPacket.put("data", eventData);

        mp4PacketBuffer.add(new WSSimplePacket(eventPacket.toString()));

        sendPackets();
    }

    /**
     * Static helper that sends directly on the given connection, bypassing any queue.
     */
    public static void sendEventMessage(ISocketConnection connection, String message) {
        JSONObject eventPacket = new JSONObject();
        JSONObject eventData = new JSONObject();
        eventData.put("eventName", message);
        eventPacket.put("packetType", "event");
        eventPacket.put("data", eventData);

        connection.send(eventPacket.toString());
    }

    @Override
    public void onSocketMessage(ISocketConnection conn, String message) {
        JSONObject eventData = new JSONObject();
        JSONObject paketData = new JSONObject();
        VideoStream videoStream = null;
        try {
            JSONObject packet = new JSONObject(message);
            switch (packet.get("packetType").toString()) {
                case "play": {
                    String newStreamName = packet.getJSONObject("data").getString("streamName");
                    // The stream reference is saved first because delete sets this.videoStream to
                    // null.
                    videoStream = this.videoStream;
                    this.videoStream.removeClient(this);
                    this.delete();
                    eventData.put("eventName", "newVideo");
                    paketData.put("packetType", "event");
                    paketData.put("data", eventData);
                    new WSSimplePacket(paketData.toString()).send(userConnection);

                    // The saved stream's application looks up, or creates, the stream named by the
                    // client.
                    videoStream = videoStream.getVideoApplication().getOrCreateStreamByName(newStreamName, null, StreamingServerCore.ref);
                    videoStream.addConnection(conn);
                    // m3u8Connection is used unchecked here, so this path expects
                    // attachM3U8Connection to have run.
                    m3u8Connection.close();
                    break;
                }
                case "seek": {
                    long seekTime = packet.getJSONObject("data").getLong("seekTime");
                    videoStream = this.videoStream;
                    this.videoStream.removeClient(this);
                    this.delete();
                    eventData.put("eventName", "newVideo");
                    paketData.put("packetType", "event");
                    paketData.put("data", eventData);
                    new WSSimplePacket(paketData.toString()).send(userConnection);
                    // Seek reuses the same stream, starting a remote connection at the requested
                    // seek time.
                    videoStream.addRemoteConnection(conn, seekTime);
                    m3u8Connection.close();
                    break;
                }
                case "pause": {
                    System.out.println("pause!!");
                    break;
                }
                case "resume": {
                    System.out.println("resume!!");
                    break;
                }
            }
        } catch (JSONException exception) {
            System.out.println("ill-formatedd: " + exception.getMessage());
        } catch (Exception exception) {
            System.out.println(exception.toString());
            exception.printStackTrace();
        }
    }

    @Override
    public void onSocketMessage(ISocketConnection conn, ByteBuffer blob) {

    }

    @Override
    public void onSocketClose(ISocketConnection ws, int code, String reason, boolean remote) {
        // Decrements the server-wide user count once for a counted socket.
        StreamingServerCore.ref.releaseUserCount(ws);
        this.isPoisoned = true;
        if (videoStream != null) {
            videoStream.removeClient(this);
        }
    }

    @Override
    public void onSocketClosing(ISocketConnection ws, int code, String reason, boolean remote) {

    }

    @Override
    public void onSocketError(SocketConnectionImpl socketConnection, Exception e) {
    }

    @Override
    public ISocketConnection getConnection() {
        return this.userConnection;
    }

    public VideoStream getVideoStream() {
        return this.videoStream;
    }

    @Override
    public boolean isInSeekMode() {
        return this.seekMode;
    }

    @Override
    public void onSocketEvent(SocketEventType event, ISocketConnection conn) {
        this.isPoisoned = true;
        if (videoStream != null) {
            videoStream.removeClient(this);
        }
    }

    @Override
    public String getChannelUniq() {
        return channelUniq;
    }

    @Override
    public BWUnit getBWUnit() {
        return this.bwUnit;
    }

    @Override
    public long getFirstPacketTime() {
        // Returns 0 until the first media packet arrives.
        return this.firstPacketTime;
    }

    @Override
    public long getLastPacketDeltaTime() {
        // Milliseconds from the first media packet to the latest one.
        return this.lastPacketDeltaTime;
    }

    @Override
    public int getMuxerPacketCount() {
        // Counts media packets passed to the mux task, not chunks produced.
        return this.muxerPacketCount.get();
    }

    @Override
    public int getSenderPacketCount() {
        // Counts both JSON and chunk packets sent successfully.
        return this.senderPacketCount.get();
    }
}
