/*
 * Serves one RTMP viewer connection by taking media packets pushed from a source pipeline and
 * writing them to the socket as RTMP frames. Construction attaches the object as the socket's
 * wrapper, and the attach callback queues the play status sequence and metadata and marks playback
 * as published. Incoming video and audio packets go into a media buffer. For the HarnessWriter
 * task that wakeWriter submits to the sender thread pool, the class exposes pull methods
 * (getMediaPacketFromBuffer, getPacketFromQueue, sendPacket) and frame builders
 * (createVideoPacket, createAudioPacket). Source state changes drive unpublish status messages,
 * viewer statistics and teardown, and delete releases the socket and buffers once, whichever close
 * path reaches it first.
 */
package com.nordara.storm.streaming.pipeline.harness;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.ISocketWrapper;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.rtmp.enums.RTMPUserControlType;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPAudioFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPCommandAMF0Frame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPDataAMF0Frame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPUserControlFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPVideoFrame;
import com.nordara.storm.cloud.models.Device;
import com.nordara.storm.server.ThreadPoolManager;
import com.nordara.storm.server.sockets.rtmp.builders.RTMPPlaybackBuilder;
import com.nordara.storm.server.threads.HarnessWriter;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.applications.statistics.StatEventType;
import com.nordara.storm.streaming.applications.statistics.StatPackageTypes;
import com.nordara.storm.streaming.applications.statistics.ViewerStatPackage;
import com.nordara.storm.streaming.containers.IAudioPacket;
import com.nordara.storm.streaming.containers.IDatapacket;
import com.nordara.storm.streaming.containers.IMediaPacket;
import com.nordara.storm.streaming.containers.IVideoPacket;
import com.nordara.storm.streaming.containers.MediaCache;
import com.nordara.storm.streaming.containers.StreamMetaData;
import com.nordara.storm.streaming.containers.flv.FLVAudioPacket;
import com.nordara.storm.streaming.meter.BandwidthMeter;
import com.nordara.storm.streaming.pipeline.IOutputPipeline;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.ITransportPipeline;
import com.nordara.storm.streaming.pipeline.PipelineState;
import com.nordara.storm.streaming.pipeline.PipelineType;
import com.nordara.storm.streaming.pipeline.buffer.RTMPWriterBuffer;
import com.nordara.storm.streaming.pipeline.buffer.VAMediaBuffer;
import com.nordara.storm.streaming.pipeline.stream.CloudVideoStream;
import com.nordara.utilities.charset.RandomStringGenerator;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RTMPCloudPlaybackHarness implements ISocketWrapper, IOutputPipeline
{
    /**
     * Set through setID and returned by getID; unrelated to the per-type packet counters below,
     * which also number packets.
     */
    private int id = 0;
    private ISocketConnection socketConnection;
    private IApplication application;
    private boolean isAuthorized = false;
    private boolean isAuthorizing = false;
    /**
     * Source pipeline feeding this viewer; set by the constructor or attachSource and cleared by
     * detachSource, which is why the close paths test it for null.
     */
    private ITransportPipeline videoStream;
    /**
     * Viewer statistics record reused across timer updates; nulled after a final record is pushed
     * so the next PUBLISHED change starts a fresh one.
     */
    private ViewerStatPackage statPackage;
    private String streamKey;
    private BandwidthMeter bwMeter;
    /**
     * Volatile because source callbacks, socket callbacks and the stat timer all read or write it;
     * media is only accepted in PUBLISHED, NOT_PUBLISHED and UNPUBLISHED.
     */
    private volatile PipelineState state = PipelineState.CONNECTING;
    /**
     * Packets waiting to be turned into frames; nulled by delete, after which
     * getMediaPacketFromBuffer returns null.
     */
    private VAMediaBuffer mediaCache;
    /**
     * Ready RTMP frames (control, status, metadata and media) drained through getPacketFromQueue.
     */
    private RTMPWriterBuffer writerBuffer;
    private HarnessWriter writer;

    /**
     * Each counter is also the ID given to the next packet of its kind, so the first accepted
     * video packet gets ID 1.
     */
    private int audioPacketCount = 0;
    private int videoPacketCount = 0;
    private int dataPacketCount = 0;

    volatile boolean isClosed = false;
    volatile boolean isRemoved = false;
    volatile boolean isRemoving = false;
    private Object synchObject = new Object();
    /**
     * Set to false by preparePackages so the next video packet seeds the buffer; while false,
     * audio is dropped.
     */
    private boolean firstPackageArrived = true;
    /**
     * Once created it replaces the source's metadata in getStreamMetaData for the rest of this
     * object's life.
     */
    private StreamMetaData fakeMetaData;
    private Logger logger;
    /**
     * Output timestamps, kept separately for video and audio as running sums of packet deltas.
     */
    private int videoTimestamp = 0;
    private int audioTimestamp = 0;
    /**
     * Set when the first video packet after the play sequence arrives, and used as the start time
     * in statistics.
     */
    private long startTime;
    /**
     * Serialises wakeWriter so the running check and task submission happen together.
     */
    private final Lock lock = new ReentrantLock();

    /**
     * Buffers and the writer are created before the wrapper is attached so that they exist by the
     * time onWrapperAttach queues packets and wakes the writer.
     */
    public RTMPCloudPlaybackHarness(ISocketConnection socketConnection, IStreamPipeline videoStream, IApplication application)
    {
        logger = LogManager.getLogger(RTMPCloudPlaybackHarness.class);
        bwMeter = new BandwidthMeter();
        this.videoStream = videoStream;
        this.streamKey = videoStream.getStreamKey();

        this.application = application;

        state = PipelineState.INITIALIZED;

        mediaCache = new VAMediaBuffer(this, 0);
        writerBuffer = new RTMPWriterBuffer(this);

        writer = new HarnessWriter(this);

        this.socketConnection = socketConnection;
        this.socketConnection.setSocketApplication(null);
        this.socketConnection.attachSocketWrapper(this);

        logger.info("RTMPPlaybackHarness has been wrapped around: " + socketConnection.getTrueSocketAddress());
    }

    @Override
    public void onWrapperAttach(ISocketConnection socketConnection)
    {
        preparePackages(); // after attachment perform package encoding
    }

    /**
     * Queues stream begin, play reset, play start, sample access, data start and metadata, in that
     * order, then opens the state gate and wakes the writer to send them. Runs on attach and again
     * on a source PUBLISHED change only while the state is INITIALIZED or HIBERNATED.
     */
    private void preparePackages()
    {
        writerBuffer.add(new RTMPUserControlFrame(RTMPUserControlType.STREAM_BEGIN, 0));

        writerBuffer.add(RTMPPlaybackBuilder.createPlayOnStatusReset(streamKey, 5, 1, 1236979524));

        // Play onStatus sequence steps (player)
        writerBuffer.add(RTMPPlaybackBuilder.createPlayOnStatusStart(streamKey, 5, 1, 1236979524));
        writerBuffer.add(RTMPPlaybackBuilder.createSampleAccess(5));
        writerBuffer.add(RTMPPlaybackBuilder.createDataStart(streamKey, 5, 1, 1236979524));

        // metadata
        if (videoStream.getStreamMetaData() == null)
        {
            logger.warn("No metadata was provided for this stream, making things up!");
            createFakeMetaData();
        }
        writerBuffer.add(RTMPPlaybackBuilder.createMetaData(getStreamMetaData(), 5, 1));
        firstPackageArrived = false;
        this.state = PipelineState.PUBLISHED;

        wakeWriter();

    }

    @Override
    public void onSocketMessage(IFramedata frame)
    {
        // Every frame is cast to an RTMP frame; types other than the two AMF0 ones fall through
        // the switch unhandled and are not counted.
        IRTMPFrame rtmpFrame = (IRTMPFrame) frame;

        switch (rtmpFrame.getRTMPFrameType())
        {
            case COMMAND_AMF0:
                dataPacketCount += 1;
                parseAMF0CommandMessages(rtmpFrame);
                break;
            case DATA_AMF0:
                dataPacketCount += 1;
                parseAMF0Data(rtmpFrame);
                break;
        }
    }

    private void parseAMF0CommandMessages(IRTMPFrame frame){

        RTMPCommandAMF0Frame commandFrame = (RTMPCommandAMF0Frame) frame;
        // The first element of the command is cast to String and only logged; no reply is sent.
        String command = (String)commandFrame.getCommand().get(0);

        logger.warn("AMF0 Command: \"" + command + "\" on: " + streamKey);
    }

    private void parseAMF0Data(IRTMPFrame frame){
        RTMPDataAMF0Frame dataAMF0Frame = (RTMPDataAMF0Frame) frame;
        // The decoded object is read and discarded, so data messages only increase the counter.
        dataAMF0Frame.getObject();
    }

    /**
     * Detaches from the source first so it stops pushing packets, then deletes; delete skips
     * closing a socket that is already closed.
     */
    @Override
    public void onSocketClose(int code, String reason, boolean remote)
    {
        logger.info("Socket closed for RTMPPlayback: " + streamKey);
        state = PipelineState.CLOSED;

        if (videoStream != null) videoStream.detachTarget(this);
        delete();
    }

    @Override
    public void onSocketError(Exception e)
    {
        logger.info("Socket closed due to error for RTMPWrapper: " + streamKey, e);
        state = PipelineState.ERROR;


        if (videoStream != null) videoStream.detachTarget(this);
        delete();
    }

    @Override
    public void onSocketClosing(int code, String reason, boolean remote)
    {
    }

    @Override
    public void shutdown()
    {
        logger.info("Socket closed for RTMPPlayback: " + streamKey);
        state = PipelineState.CLOSED;

        videoStream.detachTarget(this);
        delete();
    }

    @Override
    public void makeError(){

    }

    @Override
    public void onVideoPacket(IVideoPacket videoPacket)
    {
        // Packets arriving in INITIALIZED, CLOSED, ERROR, CONNECTED or any other state are dropped
        // without being counted.
        if (this.state.equals(PipelineState.PUBLISHED) || this.state.equals(PipelineState.NOT_PUBLISHED) || this.state.equals(PipelineState.UNPUBLISHED))
        {
            // first packet after the play sequence: seed the buffer with headers and the last GOP
            if (!firstPackageArrived)
            {
                // Flipped before the replay below so that the recursive onVideoPacket calls skip
                // this block and go straight to consumption.
                firstPackageArrived = true;
                startTime = System.currentTimeMillis();

                if (videoStream.getMediaCache().getVideoSeqHeader() != null)
                {
                    IVideoPacket videoSequenceHeader = (IVideoPacket) videoStream.getMediaCache().getVideoSeqHeader().copy();
                    // Headers are copied and zeroed so they sit at the start of the timeline
                    // without altering the source's cached packets.
                    videoSequenceHeader.setTimestamp(0);
                    videoSequenceHeader.setTimestampDelta(0);
                    mediaCache.add(videoSequenceHeader);
                }
                if (videoStream.getMediaCache().getAudioSeqHeader() != null)
                {
                    IAudioPacket audioSequenceHeader = (IAudioPacket) videoStream.getMediaCache().getAudioSeqHeader().copy();
                    audioSequenceHeader.setTimestamp(0);
                    audioSequenceHeader.setTimestampDelta(0);
                    mediaCache.add(audioSequenceHeader);
                }
                // nothing to replay when this packet is the last key frame itself
                if (videoStream.getMediaCache().getLastKeyFrame() != null && videoStream.getMediaCache().getLastKeyFrame().getID() != videoPacket.getID())
                {
                    IVideoPacket lastKeyFrame = (IVideoPacket) videoStream.getMediaCache().getLastKeyFrame().copy();
                    // The key frame copy keeps its own timestamp and goes into the buffer
                    // directly, without an ID, counter increment or bandwidth entry.
                    mediaCache.add(lastKeyFrame);           //dodanie keyframea

                    Iterator<IMediaPacket> copy = videoStream.getMediaCache().getIntermediateFrames().iterator();
                    // Copies are collected first because replay calls setID on each packet, which
                    // would otherwise overwrite the IDs of the source's cached packets. Example:
                    // cache holds K, A1, V1, A2, V2 and V2 arrives, so headers, then K, then A1,
                    // V1, A2 are queued, then V2 itself below.
                    ArrayList<IMediaPacket> tempList = new ArrayList<>();
                    while (copy.hasNext())
                    {
                        IMediaPacket packet = copy.next();
                        // The cache may already hold packets newer than this one; they come
                        // through the stream after it, so the replay ends where this packet is.
                        if (packet.getPacketType() == videoPacket.getPacketType() && packet.getID() == videoPacket.getID())
                        {
                            break;
                        }
                        tempList.add(packet.copy());
                    }
                    for (IMediaPacket packet: tempList){
                        switch (packet.getPacketType())
                        {
                            case VIDEO_PACKET:
                                onVideoPacket((IVideoPacket) packet);
                                // EVERY VIDEO PACKET IS ALREADY BEING COPIED
                                break;
                            case AUDIO_PACKET:
                                onAudioPacket((IAudioPacket) packet);
                                break;
                        }
                    }
                }
            }
            // packet consumption
            videoPacketCount += 1;
            // The source's ID is replaced with this viewer's count; the ID comparisons above need
            // the source's value, so they must run before this line.
            videoPacket.setID(videoPacketCount);
            bwMeter.addReceivedBytes(videoPacket.getPayloadSize());
            mediaCache.add(videoPacket);
            wakeWriter();
        }
    }

    @Override
    public void onAudioPacket(IAudioPacket audioPacket)
    {
        // Also requires firstPackageArrived, so audio arriving between the play sequence and the
        // first video packet is dropped and the buffer opens with video headers and the key frame.
        if ((this.state.equals(PipelineState.PUBLISHED) || this.state.equals(PipelineState.NOT_PUBLISHED) || this.state.equals(PipelineState.UNPUBLISHED)) && firstPackageArrived)
        {
            audioPacketCount += 1;
            audioPacket.setID(audioPacketCount);
            bwMeter.addReceivedBytes(audioPacket.getPayloadSize());

            mediaCache.add(audioPacket);

            wakeWriter();
        }
    }

    @Override
    public void onDataPacket(IDatapacket dataPacket)
    {

    }

    @Override
    public void onMetadata(StreamMetaData metaData)
    {
        System.out.println("on metadata - przemy\u015ble\u0107");
    }

    @Override
    public void onSourceStateChange(PipelineState newState) {
        // Once removal has begun, later changes are ignored, which keeps the teardown below from
        // running twice.
        if(isRemoved || isRemoving)
        {
            return;
        }

        switch (newState)
        {
            case CLOSING:
            case CLOSED:
            case ENDED:
            case AWAITING:
            case ERROR:
                // Set before anything else so that a state change delivered while detaching or
                // deleting returns at the top.
                isRemoving = true;

                if(this.statPackage != null)
                {
                    ViewerStatPackage statPackage = createStatPackage(true);
                    // The final record is marked VIEWER_END with an end time; then the meter and
                    // record are reset.
                    if(statPackage != null) videoStream.getApplication().pushStatData(statPackage.copy());
                    this.statPackage = null;
                    bwMeter.clear();
                }
                // detachSource sets the state to CONNECTED, which the next line replaces with
                // CLOSED.
                if (videoStream != null)  detachSource();

                // once we detach source, terminate stream...
                this.state = PipelineState.CLOSED;


                // delete closes the socket, whose close callback deletes this harness too, and
                // nulls socketConnection, mediaCache and bwMeter, so it has to run last.
                delete();
                break;
            case NOT_PUBLISHED: // source changed state here

                // The viewer stays connected: unpublish and stream-not-found statuses are queued
                // and the viewing session's statistics are closed out, so a later PUBLISHED starts
                // a new record.
                this.state = PipelineState.NOT_PUBLISHED;

                writerBuffer.add(RTMPPlaybackBuilder.createUnpublishOnStatus(streamKey, 5, 1, 1236979524));
                writerBuffer.add(RTMPPlaybackBuilder.createStreamNotFound(streamKey, 5, 1, 1236979524));
                wakeWriter();

                if(this.statPackage != null)
                {
                    ViewerStatPackage statPackage = createStatPackage(true);
                    if(statPackage != null) videoStream.getApplication().pushStatData(statPackage.copy());
                    this.statPackage = null;
                    bwMeter.clear();
                }
                break;
            case UNPUBLISHED:

                this.state = PipelineState.UNPUBLISHED;


                writerBuffer.add(RTMPPlaybackBuilder.createUnpublishOnStatus(streamKey, 5, 1, 1236979524));
                writerBuffer.add(RTMPPlaybackBuilder.createStreamNotFound(streamKey, 5, 1, 1236979524));
                wakeWriter();

                if(this.statPackage != null)
                {
                    ViewerStatPackage statPackage = createStatPackage(true);
                    if(statPackage != null) videoStream.getApplication().pushStatData(statPackage.copy());
                    this.statPackage = null;
                    bwMeter.clear();
                }
                break;
            case PUBLISHED:

                // Meter and record are reset first, so createStatPackage(false) builds a new
                // VIEWER_UPDATE record starting from zero data usage.
                bwMeter.clear();
                this.statPackage = null;
                ViewerStatPackage statPackage = createStatPackage(false);
                if(statPackage != null) videoStream.getApplication().pushStatData(statPackage.copy());

                // only send the play sequence again if playback has not been started yet
                if(this.state.equals(PipelineState.INITIALIZED) || this.state.equals(PipelineState.HIBERNATED))
                {
                    preparePackages();
                }

                break;
        }
    }

    @Override
    public IMediaPacket getMediaPacketFromBuffer(long timeout, TimeUnit unit) throws InterruptedException
    {
        // Returns null once delete has released the buffer.
        if (mediaCache != null)
        {
            return mediaCache.poll(timeout, unit);
        } else {
            return null;
        }
    }

    @Override
    public ByteBuffer getPacketFromQueue()
    {
        // Returns whatever the frame queue's pool method yields; the frames themselves are queued
        // by preparePackages, the status changes and the two create methods.
        return writerBuffer.pool();
    }

    @Override
    public void sendPacket(ByteBuffer buffer)
    {
        socketConnection.write(buffer);
    }

    private void wakeWriter(){

        if (writer == null) return;

        // Every wake takes the lock: one skipped while another thread was starting the writer
        // could find the writer already finished. The running flag is set before execute, so only
        // one writer task is submitted at a time.
        lock.lock();
        try{
            if (writer.isRunning())
            {
                return;
            } else {
                writer.setRunning();
            }
            ThreadPoolManager.getSenderThreads().execute(writer);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void createVideoPacket(IVideoPacket videoPacket)
    {
        // The timestamp is the running sum of deltas, with a missing delta counted as 0; deltas 0,
        // 33, 33 give timestamps 0, 33, 66. Duration is 1000 divided by the frame rate, rounded:
        // 30 fps gives 33 ms, 25 fps gives 40 ms.
        ByteBuffer newPayload = videoPacket.copyPayload();

        int timestampDelta = (videoPacket.getTimestampDelta() != null) ? videoPacket.getTimestampDelta() : 0;
        videoTimestamp += timestampDelta;
        int timestamp = videoTimestamp;
        int frameDuration = (int) Math.round(1.0 / getStreamMetaData().getFrameRate() * 1000.0);

        RTMPVideoFrame frame = new RTMPVideoFrame(newPayload, 5, timestamp, timestampDelta, frameDuration);
        writerBuffer.add(frame);
    }

    @Override
    public void createAudioPacket(IAudioPacket audioPacket)
    {
        // Same running-sum timestamp as video, kept on its own counter so audio and video
        // timelines advance independently.
        int timestampDelta = (audioPacket.getTimestampDelta() != null) ? audioPacket.getTimestampDelta() : 0 ;
        audioTimestamp += timestampDelta;
        int timestamp = audioTimestamp;

        ByteBuffer newPayload = audioPacket.copyPayload();

        // Every audio packet must be an FLVAudioPacket for the sample count; duration is samples
        // over sample rate in milliseconds, so 1024 samples at 48000 Hz gives 21.33, rounded to
        // 21.
        FLVAudioPacket flvAudioPacket = (FLVAudioPacket) audioPacket;
        int frameDuration = (int) Math.round(((double)flvAudioPacket.getAudioSamples()/getStreamMetaData().getAudioSampleRate() )* 1000.0);

        RTMPAudioFrame frame = new RTMPAudioFrame(newPayload, 6, timestamp, timestampDelta, frameDuration);
        // After the copy has been taken, the source packet's payload is set to read from position
        // 0.
        audioPacket.getPayload().position(0);
        writerBuffer.add(frame);
    }

    @Override
    public void pause()
    {

    }

    @Override
    public void play()
    {
    }

    /**
     * Fixed defaults: 48000 Hz stereo 16-bit audio, 1280x720 video with the data rates below, and
     * a frame rate marked as not specified.
     */
    private void createFakeMetaData(){
        fakeMetaData = new StreamMetaData();

        fakeMetaData.setVideoCodecID(7);
        fakeMetaData.setAudioCodecID(10);

        fakeMetaData.setAudioSampleRate(48000);
        fakeMetaData.setAudioDataRate(160);
        fakeMetaData.setAudioSampleSize(16);

        fakeMetaData.setVideoDataRate(2500);
        fakeMetaData.setEncoderName("Fake encoder");
        fakeMetaData.setFrameRateSpecified(false);

        fakeMetaData.setAudioChannels(2);

        fakeMetaData.setWidth(1280);
        fakeMetaData.setHeight(720);
    }

    @Override
    public PipelineType getPipelineType()
    {
        return PipelineType.OUTPUT;
    }

    @Override
    public PipelineState getState(){ return state;}

    @Override
    public long getStartTime(){
        return startTime;
    }

    @Override
    public BandwidthMeter getBWMeter() {
        return bwMeter;
    }

    @Override
    public StreamMetaData getStreamMetaData() {
        // Fake metadata wins whenever it exists, even if the source later has real metadata.
        if (fakeMetaData != null) {
            return fakeMetaData;
        } else {
            return videoStream.getStreamMetaData();
        }
    }

    /**
     * While not removed, the meter is notified on every tick, but viewer updates are pushed only
     * in PUBLISHED and only for ALL or VIEWER events.
     */
    @Override
    public void onStatTimerEvent(StatEventType type) {
        if (!isRemoved)
        {
            if (this.state.equals(PipelineState.PUBLISHED))
            {
                switch (type)
                {
                    case ALL:
                    case VIEWER:
                        ViewerStatPackage statPackage = createStatPackage(false);

                        if (statPackage != null) videoStream.getApplication().pushStatData(statPackage.copy());

                        break;
                    default:
                        break;
                }
            }
            bwMeter.onTimerNotify();
        }
    }

    // returns null for cloud sources, which are not reported
    private ViewerStatPackage createStatPackage(boolean isFinal)
    {
        // The held record is read first, and on later calls it is updated in place rather than
        // rebuilt.
        ViewerStatPackage statPackage = this.statPackage;
        if (this.videoStream instanceof CloudVideoStream) return null;
        if (statPackage == null)
        {
            statPackage = new ViewerStatPackage();

            // A new record gets a random five-character ID joined to a cut timestamp, a desktop
            // device type, the peer address, the source's original stream key and the playback
            // start time.
            statPackage.setEsID(RandomStringGenerator.generateString(5) + "_" + RandomStringGenerator.getCutTimestamp(10));
            statPackage.setDevice(Device.DESKTOP);
            statPackage.setIpAddress(getSocketConnection().getTrueSocketAddress());
            // The source must be an IStreamPipeline here, since it is cast to read the original
            // key.
            statPackage.setStreamKey(((IStreamPipeline)this.videoStream).getOriginalStreamKey( ));
            statPackage.setCurrentTime(startTime);
            statPackage.setType(StatPackageTypes.VIEWER_UPDATE);

            this.statPackage = statPackage;
        }

        // Data usage is the meter's running total, refreshed on every call; a final call also
        // stamps the end time and switches the type to VIEWER_END.
        statPackage.setDataUsage(getBWMeter().getTotalBytesReceived());

        if (isFinal)
        {
            statPackage.setEndTime(System.currentTimeMillis());
            statPackage.setType(StatPackageTypes.VIEWER_END);
        }

        return statPackage;
    }

    // secondary methods from ITransportPipeline
    @Override
    public MediaCache getMediaCache() {
        // This object's own packet buffer is not exposed here.
        return null;
    }
    @Override
    public void setID(int id) {
        this.id = id;
    }
    @Override
    public int getID() {
        return id;
    }
    @Override
    public boolean isInternal() {
        return false;
    }
    @Override
    public int getAudioPacketCount() {
        return audioPacketCount;
    }
    @Override
    public int getVideoPacketCount() {
        return videoPacketCount;
    }
    @Override
    public int getDataPacketCount() {
        return dataPacketCount;
    }
    public void setIfAuthorizing(boolean isAuthorizing) {
        this.isAuthorizing = isAuthorizing;
    }
    public boolean getIfAuthorizing() {
        return isAuthorizing;
    }
    public boolean getIfAuthorized() {
        return isAuthorized;
    }
    public void setIfAuthorized(boolean isAuthorized) {
        this.isAuthorized = isAuthorized;
    }
    @Override
    public IApplication getApplication() {
        return application;
    }
    @Override
    public ISocketConnection getSocketConnection() {
        return socketConnection;
    }
    @Override
    public boolean isClosed() {
        return isClosed;
    }

    // attaching of source
    @Override
    public ITransportPipeline attachSource(ITransportPipeline source)
    {
        this.videoStream = source;

        return this;
    }

    @Override
    public ITransportPipeline getSource() {
        // Returns null even while a source is attached.
        return null;
    }

    @Override
    public void detachSource()
    {
        // Tells the source to drop this target, forgets it, and leaves the state CONNECTED unless
        // the caller changes it.
        if(videoStream != null){
            videoStream.detachTarget(this);
            videoStream = null;
        }
        this.state = PipelineState.CONNECTED;

    }

    /**
     * No targets are kept; this pipeline only writes to its socket.
     */
    @Override
    public void attachTarget(ITransportPipeline pipeline) {

    }

    @Override
    public void detachTarget(ITransportPipeline pipeline) {

    }

    @Override
    public HarnessType getHarnessType() {
        return HarnessType.RTMP_VIEWER;
    }

    // releases the connection and buffers once
    public void delete()
    {
        // isRemoved is set before the socket is closed so that a close callback re-entering delete
        // returns here.
        if(isRemoved)
        {
            return;
        }

        isRemoved = true;

        // Closes only a socket that is neither closed nor closing, so a delete started from
        // onSocketClose does not close it again.
        if(!socketConnection.isClosed() && !socketConnection.isClosing())
        {
            socketConnection.close();
        }

        socketConnection = null;

        // Buffer and meter are destroyed and nulled last, after which packet polling returns null.
        if(mediaCache != null) mediaCache.destory();
        if(bwMeter != null) bwMeter.destroy();

        mediaCache = null;
        bwMeter = null;
    }
}
