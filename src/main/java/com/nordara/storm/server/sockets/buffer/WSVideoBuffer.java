/*
 * Serves one viewer's socket connection by turning FLV packets from a live stream, or from its DVR
 * list when seeking, into MP4 chunks and sending them along with JSON control messages. Packets
 * enter through pushPacket, which grabDVRPackage also feeds, and go to a MuxerTask queue that is
 * started on the first media packet. synthesize drains that queue into an MP4Muxer, which hands
 * each finished chunk back through onChunkCreation. Chunks and JSON messages share
 * mp4PacketBuffer, which the synchronized sendPackets drains one entry per call while counting
 * sends and adding timing messages. Client "seek" and "play" messages tear this instance down with
 * delete and re-add the connection to a stream, while delete and the disconnect callbacks stop the
 * muxing loop.
 */
package com.nordara.storm.server.sockets.buffer;

import com.nordara.media.muxer.IDataPipeline;
import com.nordara.media.muxer.MP4Muxer;
import com.nordara.media.muxer.containers.flv.iso.AbstractFLVPacket;
import com.nordara.media.muxer.containers.mp4.metadata.MP4Metadata;
import com.nordara.sockets.ISocketApplication;
import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.SocketConnectionImpl;
import com.nordara.sockets.events.ISocketEventHandler;
import com.nordara.sockets.events.SocketEventType;
import com.nordara.storm.server.StreamingServerCore;
import com.nordara.storm.server.sockets.TaskThreadPoolManager;
import com.nordara.storm.server.sockets.VideoStream;
import com.nordara.storm.server.sockets.packet.WSSimplePacket;
import com.nordara.storm.server.sockets.threads.DVRTask;
import com.nordara.storm.server.sockets.threads.MuxerTask;
import com.nordara.storm.server.sockets.threads.SenderTask;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class WSVideoBuffer implements IDataPipeline, ISocketEventHandler, IVideoBuffer, ISocketApplication {
    /**
     * A timeData message is sent each time the sent-packet count lands on a multiple of this
     * value, which is checked after each MP4 chunk.
     */
    private final int TIME_TIMESTAMP_ITERATIONS = 20;
    private final ISocketConnection userConnection;
    private BlockingQueue<WSSimplePacket> mp4PacketBuffer;
    private VideoStream videoStream;
    private MP4Muxer muxer;
    /**
     * Counts the media packets handed to the mux task; senderPacketCount below counts only entries
     * that sendPackets delivered successfully.
     */
    private final AtomicInteger muxerPacketCount = new AtomicInteger(0);
    private final AtomicInteger senderPacketCount = new AtomicInteger(0);
    private boolean isRemoved = false;
    private final long startTime;
    /**
     * Zero means no media packet has arrived yet, and pushPacket uses that to stamp the first
     * arrival only once.
     */
    private long firstPacketTime = 0;
    private long lastPacketDeltaTime = 0;
    private int lastPacketID = 0;
    private MuxerTask muxThread = null;
    private DVRTask dvrThread = null;
    private SenderTask senderThread = null;
    /**
     * Read by the loop condition in synthesize, so setting it from a socket callback stops muxing
     * only when the loop next checks it, after its current take returns.
     */
    private Boolean isPoisoned = false;
    private long streamStartTime = 0;
    private long absoluteStartTime = 0;
    private long seekTime = 0;
    private boolean seekMode = false;
    /**
     * Cursor into the source's DVR list in seek mode, and lastPushedDVRItem records which item was
     * already pushed so that a cursor stuck at the tail is not pushed twice.
     */
    private DVRItem startBufferItem = null;
    private DVRItem lastPushedDVRItem = null;
    private BWUnit bwUnit;

    /**
     * Live-mode constructor: init messages go out immediately, before this instance is registered
     * as the connection's application and disconnect listener.
     */
    public WSVideoBuffer(ISocketConnection connection, VideoStream videoStream) {
        startTime = System.currentTimeMillis();
        this.userConnection = connection;
        this.videoStream = videoStream;
        this.mp4PacketBuffer = new LinkedBlockingQueue<WSSimplePacket>();
        this.seekMode = false;
        this.bwUnit = new BWUnit();


        this.sendInitPackages();
        connection.setSocketApplication(this);
        connection.addEventListener(SocketEventType.ON_DISCONNECT, this);
    }

    /**
     * A non-zero seekTime turns on seek mode, starting from the DVR item that findStartingElement
     * returns, and the stream start time becomes that item's packet time.
     */
    public WSVideoBuffer(ISocketConnection connection, VideoStream videoStream, long seekTime) {
        startTime = System.currentTimeMillis();
        this.seekTime = seekTime;
        this.bwUnit = new BWUnit();
        this.userConnection = connection;
        this.videoStream = videoStream;
        this.mp4PacketBuffer = new LinkedBlockingQueue<WSSimplePacket>();
        this.absoluteStartTime = System.currentTimeMillis();

        if (this.seekTime != 0) {
            this.seekMode = true;
            try {
                this.startBufferItem = this.videoStream.getSourceConnection().getDVRBuffer().findStartingElement(seekTime);

                this.streamStartTime = this.startBufferItem.getPacketTime();
            } catch (Exception e) {
                this.seekMode = false;
                this.seekTime = 0;
            }
        }

        this.sendInitPackages();
        connection.addEventListener(SocketEventType.ON_DISCONNECT, this);
        connection.setSocketApplication(this);

    }

    @Override
    public void pushPacket(AbstractFLVPacket packet) {
        if (this.isRemoved)
            return;

        // Notifications are not muxed but are turned into a JSON event for the client.
        if (packet.getPacketType() == 4)  // RAW_QUEUE_NOTIFICATION
        {
            String message = ((RawQueueNotification) packet).getMessage();


            this.sendMessage(message);
        } else {
            // The mux task is created lazily on the first media packet and runs on the shared
            // sender thread pool, so a buffer that only ever gets notifications starts no task.
            if (this.muxThread == null) {
                this.muxThread = new MuxerTask(this);
                TaskThreadPoolManager.getSenderThreads().execute(this.muxThread);
            }

            if (this.firstPacketTime == 0) {
                this.firstPacketTime = System.currentTimeMillis();
            }


            // Elapsed milliseconds since the first media packet, for example 1500 when a packet
            // arrives 1.5 s after the first one.
            this.lastPacketDeltaTime = (System.currentTimeMillis() - this.firstPacketTime);
            this.lastPacketID = packet.getID();

            this.muxerPacketCount.incrementAndGet();

            this.muxThread.add(packet);
        }
    }

    @Override
    public void grabDVRPackage() throws InterruptedException {
        if (this.isRemoved)
            return;

        // Pushes the current DVR item once. The cursor advances only when a next element exists.
        if (this.startBufferItem != null && this.startBufferItem != this.lastPushedDVRItem) {
            this.lastPushedDVRItem = this.startBufferItem;
            this.pushPacket(this.startBufferItem.getFlvPacket());
        }

        // Example with DVR items A→B: the first call pushes A and moves to B, the second pushes B
        // and stays, the third does nothing, and once C is appended the next call moves to C and
        // the one after that pushes it.
        if (this.startBufferItem.getNextElement() != null) {
            this.startBufferItem = this.startBufferItem.getNextElement();
        }
    }

    @Override
    public void synthesize() throws InterruptedException {
        AbstractFLVPacket packet;


        while (this.isPoisoned == false && this.isRemoved == false) {
            // First pass: build the muxer and queue the startup data, then fall through to the
            // blocking take loop.
            if (this.muxer == null) {

                this.muxer = new MP4Muxer(
                        new MP4Metadata(this.videoStream.getSourceConnection().getMetaData()),
                        this,
                        this.videoStream.getSourceConnection().getEncoder().getFrameRateController(),
                        this.videoStream.getVideoApplication().isVariableFPS(),
                        this.getVideoStream().getVideoApplication().isKeyFrameCompensation());

                // The metadata message is queued before any chunk can exist, so the client
                // receives it ahead of media.
                this.sendMetadataPackage();


                // Sequence headers go onto the raw queue ahead of the cached packets so that the
                // muxer sees decoder configuration first.
                if (this.videoStream.getSourceConnection().getCachedPackets().getVideoSequenceHeader() != null)
                    this.muxThread.add(this.videoStream.getSourceConnection().getCachedPackets().getVideoSequenceHeader());

                if (this.videoStream.getSourceConnection().getCachedPackets().getAudioSequenceHeader() != null)
                    this.muxThread.add(this.videoStream.getSourceConnection().getCachedPackets().getAudioSequenceHeader());

                if (this.seekMode == false) {
                    Iterator<AbstractFLVPacket> cachedPackets = this.videoStream.getSourceConnection().getCachedPackets().iterator();
                    cachedPackets.forEachRemaining(s -> {
                        if (this.muxThread != null) {
                            this.muxThread.add(s);
                        }
                    });

                    // The skip count is the raw queue size at this moment; for example 2 headers
                    // plus 30 cached packets and nothing else pending gives 32.
                    this.muxer.setFramesToSkip(this.muxThread.getRawPacketsBuffer().size());
                }

                // In seek mode the constructor already set this from the DVR item; otherwise it is
                // the wall-clock time muxing began.
                if (this.streamStartTime == 0)
                    this.streamStartTime = System.currentTimeMillis();


                // With the muxer now set, the nested call runs the take loop, and after it returns
                // the continue re-checks the flags, which are then poisoned or removed, so the
                // outer loop ends too.
                this.synthesize();
                continue;
            }

            // Blocks until a packet arrives; the poison that delete queues is what unblocks this
            // once the stream is torn down.
            packet = this.muxThread.getRawPacketsBuffer().take();

            // a packet of type 0 (poison) or a closed muxer ends the loop
            if (packet.getPacketType() == 0 || this.muxer == null) {
                this.isPoisoned = true;
                break;
            } else
                this.muxer.pushPacket(packet);
        }
    }


    @Override
    public void onChunkCreation(ByteBuffer buffer) {
        // The buffer is null after delete, so chunks the muxer still produces during teardown are
        // dropped.
        if (this.mp4PacketBuffer != null) {
            this.mp4PacketBuffer.add(new WSSimplePacket(buffer));
            this.sendPackets();

            // This fires only when the count equals a multiple of 20 right after this chunk is
            // sent; a count that passes a multiple through a JSON send skips that timestamp.
            if (this.senderPacketCount.get() > 0 && this.senderPacketCount.get() % this.TIME_TIMESTAMP_ITERATIONS == 0) {
                sendTimestamp();
            }
        }
    }


    @Override
    public void transportPacket(AbstractFLVPacket flvPacket) {

    }


    /**
     * Sends at most the head entry per call, and since every enqueue is followed by one call, the
     * queue drains about one for one.
     */
    public synchronized void sendPackets() {
        if (this.mp4PacketBuffer.isEmpty() != true && this.isRemoved == false) {
            try {
                // Bytes are counted from the head before take, so they are recorded even if the
                // send then fails.
                this.bwUnit.addReceivedByteSum(this.mp4PacketBuffer.peek().getMessageSize());

                if (this.mp4PacketBuffer.take().send(this.userConnection)) {
                    this.senderPacketCount.incrementAndGet();

                    // The first and second successful sends are each followed by a 50 ms pause;
                    // init packages bypass this queue and are not counted.
                    if (this.senderPacketCount.get() == 1 || this.senderPacketCount.get() == 2) {
                        Thread.sleep(50);
                    }


                    // The second counted send triggers an early timestamp; this re-enters
                    // sendPackets, which the reentrant lock allows.
                    if (this.senderPacketCount.get() == 2) {
                        this.sendTimestamp();
                    }
                } else
                    this.delete();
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

        if (this.muxer != null)
            this.muxer.closeMuxer();

        if (this.isRemoved == false) {
            this.isRemoved = true;

            if (this.mp4PacketBuffer != null) {
                this.mp4PacketBuffer.clear();
                this.mp4PacketBuffer = null;
            }

            this.muxThread = null;
            this.senderThread = null;
            this.muxer = null;
            this.videoStream = null;
        }
    }


    /**
     * Sends serverData and streamStatus directly on the connection, bypassing mp4PacketBuffer, so
     * they neither count as sends nor wait behind queued data.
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

        new WSSimplePacket(serverPacket.toString()).send(this.userConnection);
        new WSSimplePacket(streamPacket.toString()).send(this.userConnection);
    }


    /**
     * Every value comes from the source connection's metadata, so the source must already have
     * metadata when the muxer is created.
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


        this.mp4PacketBuffer.add(new WSSimplePacket(metaPacket.toString()));
        this.sendPackets();
    }


    public void sendTimestamp() {
        JSONObject timeData = new JSONObject();
        // Total video duration times 1000, rounded up, so 12.3456 becomes 12346.0.
        timeData.put("streamDuration", Math.ceil(this.muxer.getMuxerStats().getTotalVideoDuration() * 1000));
        timeData.put("streamStartTime", this.streamStartTime);
        timeData.put("sourceStartTime", this.videoStream.getSourceConnection().getConnectionStartTime());
        timeData.put("sourceDuration", this.videoStream.getSourceConnection().getLastAbsoluteTimestamp());
        timeData.put("dvrCacheSize", this.videoStream.getSourceConnection().getDVRBuffer().getCacheTime());


        JSONObject timePacket = new JSONObject();
        timePacket.put("packetType", "timeData");
        timePacket.put("data", timeData);

        this.mp4PacketBuffer.add(new WSSimplePacket(timePacket.toString()));
        this.sendPackets();
    }

    public void sendMessage(String message) {
        JSONObject eventPacket = new JSONObject();
        JSONObject eventData = new JSONObject();

        // Only these two codes map to an event name; any other message still sends an event
        // packet, with empty data.
        switch (message) {
            case "NetStream.Play.StreamNotFound":
                eventData.put("eventName", "StreamNotFound");
                break;

            case "NetStream.Play.UnpublishNotify":
                eventData.put("eventName", "StreamUnpublished");
                break;
        }

        eventPacket.put("packetType", "event");
        eventPacket.put("data", eventData);

        this.mp4PacketBuffer.add(new WSSimplePacket(eventPacket.toString()));
        this.sendPackets();
    }

    @Override
    public void onSocketMessage(ISocketConnection conn, String message) {
        JSONObject eventData = new JSONObject();

        JSONObject paketData = new JSONObject();

        try {
            JSONObject packet = new JSONObject(message);


            // A message without packetType throws JSONException and is only logged, and unknown
            // types fall through without effect.
            switch (packet.get("packetType").toString()) {
                case "seek":
                    long seekTime = packet.getJSONObject("data").getLong("seekTime");
                    // The stream is kept in a local variable because delete nulls the field, and
                    // removeClient runs before delete for the same reason.
                    VideoStream videoStream = this.videoStream;

                    this.videoStream.removeClient(this);
                    this.delete();


                    eventData.put("eventName", "newVideo");
                    paketData.put("packetType", "event");
                    paketData.put("data", eventData);

                    // The newVideo event is sent directly on the connection because delete has
                    // already cleared the queue.
                    new WSSimplePacket(paketData.toString()).send(this.userConnection);
                    videoStream.addConnection(conn, seekTime);
                    break;

                case "resume":
                    System.out.println("resume!!");
                    break;

                case "play":
                    String newStreamName = packet.getJSONObject("data").getString("streamName");
                    videoStream = this.videoStream;
                    this.videoStream.removeClient(this);
                    this.delete();


                    eventData.put("eventName", "newVideo");
                    paketData.put("packetType", "event");
                    paketData.put("data", eventData);

                    new WSSimplePacket(paketData.toString()).send(this.userConnection);

                    // The new stream is found or created by name through the current stream's
                    // application, and the connection is then added to it without a seek time.
                    videoStream = videoStream.getVideoApplication().getOrCreateStreamByName(newStreamName, null, StreamingServerCore.ref);

                    videoStream.addConnection(conn);
                    break;

                case "pause":
                    System.out.println("pause!!");
                    break;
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
        // The global user count drops once for a counted connection.
        StreamingServerCore.ref.releaseUserCount(ws);
        // Socket closure only flags the mux loop and unregisters from the stream; it does not call
        // delete itself.
        this.isPoisoned = true;

        if (this.videoStream != null) {
            this.videoStream.removeClient(this);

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
    public String getChannelUniq() {
        return "";
    }

    @Override
    public BWUnit getBWUnit() {
        return this.bwUnit;
    }

    @Override
    public long getFirstPacketTime() {
        return this.firstPacketTime;
    }

    @Override
    public long getLastPacketDeltaTime() {
        return this.lastPacketDeltaTime;
    }

    @Override
    public int getMuxerPacketCount() {
        return this.muxerPacketCount.get();
    }

    @Override
    public int getSenderPacketCount() {
        return this.senderPacketCount.get();
    }

    @Override
    public void onSocketEvent(SocketEventType event, ISocketConnection conn) {
        this.isPoisoned = true;

        if (this.videoStream != null) {
            this.videoStream.removeClient(this);

        }
    }

}
