/*
 * Turns an accepted socket connection into an RTMP playback output that relays one source
 * pipeline's media to a single viewer. The constructor attaches this object as the connection's
 * socket wrapper. The RTMP start sequence and metadata are queued into an RTMPWriterBuffer, from
 * onWrapperAttach or from a later PUBLISHED change. Packets pushed in by the source through
 * onVideoPacket and onAudioPacket are numbered, metered and stored in a VAMediaBuffer. wakeWriter
 * then starts the HarnessWriter, which is built with this harness, on the sender thread pool.
 * Source state changes drive unpublish notices, viewer statistics and teardown, and delete
 * releases resources once.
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

public class RTMPPlaybackHarness implements ISocketWrapper, IOutputPipeline
{
    private int id = 0;
    private ISocketConnection socketConnection;
    private IApplication application;
    private boolean isAuthorized = false;
    private boolean isAuthorizing = false;
    private ITransportPipeline videoStream;
    private ViewerStatPackage statPackage;
    private String streamKey;
    private BandwidthMeter bwMeter;
    /**
     * Volatile because it is written by source, socket and stat callbacks and read by the packet
     * handlers.
     */
    private volatile PipelineState state = PipelineState.CONNECTING;
    /**
     * Per-viewer queue of media packets waiting to be turned into RTMP frames; null after delete.
     */
    private VAMediaBuffer mediaCache;
    /**
     * Queue of ready RTMP frames: control and status frames from preparePackages and
     * onSourceStateChange, and media frames from createVideoPacket and createAudioPacket.
     */
    private RTMPWriterBuffer writerBuffer;
    private HarnessWriter writer;
    /**
     * The audio and video counters also serve as the IDs stamped on accepted packets, so each
     * media type is numbered 1, 2, 3 and so on in arrival order.
     */
    private int audioPacketCount = 0;
    private int videoPacketCount = 0;
    private int dataPacketCount = 0;
    volatile boolean isClosed = false;
    volatile boolean isRemoved = false;
    /**
     * Set at the start of a terminal teardown so that any further state notification returns
     * early.
     */
    volatile boolean isRemoving = false;
    private Object synchObject = new Object();
    /**
     * Starts true, and preparePackages clears it. The next accepted video packet sees false and
     * triggers the catch-up replay. Audio is dropped until then.
     */
    private boolean firstPackageArrived = true;
    /**
     * Only set when the source had no metadata at prepare time. Once set, it is never cleared.
     */
    private StreamMetaData fakeMetaData;
    private Logger logger;
    /**
     * Running RTMP timestamps, built by adding each packet's delta, kept separately for video and
     * audio.
     */
    private int videoTimestamp = 0;
    private int audioTimestamp = 0;
    private long startTime;
    /**
     * When true, video is still accepted while the source is NOT_PUBLISHED or UNPUBLISHED.
     */
    private boolean isCluster = false;
    /**
     * Guards the check-and-start in wakeWriter so concurrent callers start at most one writer run.
     */
    private final Lock lock = new ReentrantLock();

    /**
     * The buffers and the writer are created before the wrapper is attached, so they exist
     * whenever onWrapperAttach runs preparePackages.
     */
    public RTMPPlaybackHarness(ISocketConnection socketConnection, IStreamPipeline videoStream, IApplication application)
    {
        logger = LogManager.getLogger(RTMPPlaybackHarness.class);
        this.bwMeter = new BandwidthMeter();
        this.videoStream = videoStream;
        this.streamKey = videoStream.getStreamKey();
        this.application = application;
        state = PipelineState.INITIALIZED;
        this.mediaCache = new VAMediaBuffer(this, 0);
        this.writerBuffer = new RTMPWriterBuffer(this);
        this.writer = new HarnessWriter(this);
        this.socketConnection = socketConnection;
        this.socketConnection.setSocketApplication(null);
        this.socketConnection.attachSocketWrapper(this);
        logger.info("RTMPPlaybackHarness for: \"" + videoStream.getStreamKey() + "\" has been wrapped around: " + socketConnection.getTrueSocketAddress());
    }

    /**
     * Same setup as the main constructor; only the cluster flag is added afterwards.
     */
    public RTMPPlaybackHarness(ISocketConnection socketConnection, IStreamPipeline videoStream, IApplication application, boolean isCluster)
    {
        this(socketConnection, videoStream, application);
        this.isCluster = isCluster;
    }

    @Override
    public void onWrapperAttach(ISocketConnection socketConnection)
    {
        preparePackages();
    }



    /**
     * Queues, in this order, a STREAM_BEGIN control frame, the reset and start statuses, sample
     * access, data start, and then the metadata. It then marks the harness PUBLISHED, arms the
     * first-packet replay and wakes the writer. It runs from onWrapperAttach, and again on a
     * PUBLISHED change when the state is INITIALIZED or HIBERNATED.
     */
    private void preparePackages()
    {
        writerBuffer.add(new RTMPUserControlFrame(RTMPUserControlType.STREAM_BEGIN, 0));

        writerBuffer.add(RTMPPlaybackBuilder.createPlayOnStatusReset(streamKey, 5, 1, 1236979524));

        writerBuffer.add(RTMPPlaybackBuilder.createPlayOnStatusStart(streamKey, 5, 1, 1236979524));

        writerBuffer.add(RTMPPlaybackBuilder.createSampleAccess(5));

        writerBuffer.add(RTMPPlaybackBuilder.createDataStart(streamKey, 5, 1, 1236979524));

        /*
         * When sending video or audio packages stream meatadata must be sent beforehand
         */
        if (videoStream.getStreamMetaData() == null)
        {
            // getStreamMetaData prefers fakeMetaData, so the made-up values stay in use for this
            // harness even if the source supplies metadata later.
            logger.warn("No metadata was provided for this stream, making things up!");
            createFakeMetaData();
        }

        writerBuffer.add(RTMPPlaybackBuilder.createMetaData(getStreamMetaData(), 5, 1));
        // Clearing the flag makes the next accepted video packet run the catch-up block in
        // onVideoPacket.
        firstPackageArrived = false;
        state = PipelineState.PUBLISHED;
        wakeWriter();
    }


    @Override
    public void onSocketMessage(IFramedata frame)
    {
        // Frames are assumed to be RTMP frames. Only AMF0 command and data frames are counted, and
        // every other type is ignored.
        IRTMPFrame rtmpFrame = (IRTMPFrame) frame;

        switch (rtmpFrame.getRTMPFrameType())
        {
            case COMMAND_AMF0:
                dataPacketCount++;
                parseAMF0CommandMessages(rtmpFrame);
                break;
            case DATA_AMF0:
                dataPacketCount++;
                parseAMF0Data(rtmpFrame);
                break;
            default:
                break;
        }
    }

    /**
     * Only logs the command name, taken as the first element of the command list and cast to
     * String; no reply is sent.
     */
    private void parseAMF0CommandMessages(IRTMPFrame frame)
    {
        RTMPCommandAMF0Frame commandFrame = (RTMPCommandAMF0Frame) frame;
        String command = (String) commandFrame.getCommand().get(0);
        logger.warn("AMF0 Command: \"" + command + "\" on: " + streamKey);
    }

    /**
     * Reads the data object and discards it.
     */
    private void parseAMF0Data(IRTMPFrame frame)
    {
        RTMPDataAMF0Frame dataAMF0Frame = (RTMPDataAMF0Frame) frame;
        dataAMF0Frame.getObject();
    }

    @Override
    public void onSocketClose(int code, String reason, boolean remote)
    {
        logger.info("Socket closed for RTMPPlayback: " + streamKey);
        this.state = PipelineState.CLOSED;
        if (videoStream != null)
        {
            videoStream.detachTarget(this);
        }
        this.delete();
    }

    @Override
    public void onSocketError(Exception e)
    {
        logger.info("Socket closed due to error for RTMPWrapper: " + streamKey, e);
        this.state = PipelineState.ERROR;
        if (videoStream != null)
        {
            videoStream.detachTarget(this);
        }
        this.delete();
    }

    @Override
    public void shutdown()
    {
        // same as on socket close
        logger.info("Socket closed for RTMPPlayback: " + streamKey);
        this.state = PipelineState.CLOSED;
        videoStream.detachTarget(this);
        this.delete();
    }

    @Override
    public void makeError()
    {

    }

    @Override
    public void onVideoPacket(IVideoPacket videoPacket)
    {
        // Accepts video while PUBLISHED. In cluster mode, it also accepts video while the source
        // reports NOT_PUBLISHED or UNPUBLISHED.
        if (state.equals(PipelineState.PUBLISHED) || (isCluster && state.equals(PipelineState.NOT_PUBLISHED))
                || (isCluster && state.equals(PipelineState.UNPUBLISHED)))
        {
            if (!firstPackageArrived)
            {
                // Set before the replay so that the recursive onVideoPacket calls below skip this
                // block.
                firstPackageArrived = true;
                startTime = System.currentTimeMillis();
                if (videoStream.getMediaCache().getVideoSeqHeader() != null)
                {
                    IVideoPacket videoSequenceHeader = (IVideoPacket) videoStream.getMediaCache().getVideoSeqHeader().copy();
                    // Zeroed timestamps put the copied sequence header at the start of this
                    // viewer's timeline.
                    videoSequenceHeader.setTimestamp(0);
                    videoSequenceHeader.setTimestampDelta(0);
                    mediaCache.add(videoSequenceHeader);
                }

                if (videoStream.getMediaCache().getLastKeyFrame() != null)
                {
                    IVideoPacket lastKeyFrame = (IVideoPacket) videoStream.getMediaCache().getLastKeyFrame().copy();
                    // The keyframe copy goes straight into the buffer without a new ID, so the
                    // player gets a decodable picture before the replayed frames.
                    mediaCache.add(lastKeyFrame);

                    // Frames are copied into a list before dispatch, so the recursive handlers,
                    // which call setID, change only the copies and not the source cache's packets.
                    Iterator<IMediaPacket> copy = videoStream.getMediaCache().getIntermediateFrames().iterator();

                    ArrayList<IMediaPacket> tempList = new ArrayList<>();
                    while (copy.hasNext())
                    {
                        IMediaPacket packet = copy.next();
                        // A cached packet is skipped when it is the incoming packet itself: its
                        // payload's backing array has the same length and it has the same ID.
                        // Payloads must be array-backed, because ByteBuffer.array() throws otherwise.
                        if (packet.getPayload().array().length == videoPacket.getPayload().array().length
                                && videoPacket.getID() == packet.getID()) // ignore the same package
                            continue;
                        tempList.add(packet.copy());
                    }

                    for (IMediaPacket packet : tempList)
                    {
                        // Other packet types in the cache are not replayed.
                        switch (packet.getPacketType())
                        {
                            case VIDEO_PACKET:
                                this.onVideoPacket((IVideoPacket) packet);
                                break;
                            case AUDIO_PACKET:
                                this.onAudioPacket((IAudioPacket) packet);
                                break;
                        }
                    }
                }
                // The audio sequence header is queued after the replayed frames, also with zeroed
                // timestamps.
                if (videoStream.getMediaCache().getAudioSeqHeader() != null)
                {
                    IAudioPacket audioSequenceHeader = (IAudioPacket) videoStream.getMediaCache().getAudioSeqHeader().copy();
                    audioSequenceHeader.setTimestamp(0);
                    audioSequenceHeader.setTimestampDelta(0);

                    mediaCache.add(audioSequenceHeader);
                }
            }
            // Replayed packets take IDs first. For example, with two intermediate video frames
            // replayed as IDs 1 and 2, the incoming packet gets ID 3.
            videoPacketCount++;
            videoPacket.setID(videoPacketCount);
            // Counted bytes become the data usage reported in the viewer stat package.
            bwMeter.addReceivedBytes(videoPacket.getPayloadSize());
            this.mediaCache.add(videoPacket);
            wakeWriter();
        }

    }

    @Override
    public void onAudioPacket(IAudioPacket audioPacket)
    {
        // Audio passes only while PUBLISHED and after the first video packet has been handled, so
        // audio that arrives earlier is dropped.
        if (state.equals(PipelineState.PUBLISHED) && firstPackageArrived)
        {
            audioPacketCount++;
            audioPacket.setID(audioPacketCount);
            bwMeter.addReceivedBytes(audioPacket.getPayloadSize());
            this.mediaCache.add(audioPacket);
            wakeWriter();
        }

    }

    @Override
    public void onDataPacket(IDatapacket dataPacket)
    {

    }

    /**
     * Metadata updates are not forwarded. The metadata chosen at prepare time stays in effect.
     */
    @Override
    public void onMetadata(StreamMetaData metaData)
    {
        System.out.println("on metadata - przemyśleć");
    }

    @Override
    public void onSourceStateChange(PipelineState newState)
    {
        // Once delete or a terminal teardown has started, later notifications are ignored.
        if (isRemoved || isRemoving)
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
                //if video source is closed we also need to close player
                isRemoving = true;
                // Skips the close when the connection is already closed or closing.
                if (!socketConnection.isClosed() && !socketConnection.isClosing())
                {
                    this.socketConnection.close();
                }
                // A final stat is pushed only if a package was started for this viewer; the
                // package and the meter are then reset.
                if (statPackage != null)
                {
                    ViewerStatPackage statPackage1 = createStatPackage(true);
                    if (statPackage1 != null)
                    {
                        videoStream.getApplication().pushStatData(statPackage1.copy());
                    }
                    statPackage = null;
                    bwMeter.clear();
                }
                if (this.videoStream != null)
                {
                    // detachSource leaves the state at CONNECTED, so the next line overwrites it
                    // with CLOSED.
                    detachSource();
                }
                state = PipelineState.CLOSED;
                // The socket is already closed or closing here, so delete only releases the
                // buffers and meter.
                this.delete();
                break;
            // Sends the unpublish and stream-not-found statuses and ends the stat session. The
            // socket stays open and the harness stays attached to the source.
            case NOT_PUBLISHED:
                state = PipelineState.NOT_PUBLISHED;
                writerBuffer.add(RTMPPlaybackBuilder.createUnpublishOnStatus(streamKey, 5, 1, 1236979524));
                writerBuffer.add(RTMPPlaybackBuilder.createStreamNotFound(streamKey, 5, 1, 1236979524));
                if (statPackage != null)
                {
                    ViewerStatPackage statPackage1 = createStatPackage(true);
                    if (statPackage1 != null)
                    {
                        videoStream.getApplication().pushStatData(statPackage1.copy());
                    }
                    statPackage = null;
                    bwMeter.clear();
                }
                break;
            // Handled like NOT_PUBLISHED, except that UNPUBLISHED is recorded as the state.
            case UNPUBLISHED:
                state = PipelineState.UNPUBLISHED;
                writerBuffer.add(RTMPPlaybackBuilder.createUnpublishOnStatus(streamKey, 5, 1, 1236979524));
                writerBuffer.add(RTMPPlaybackBuilder.createStreamNotFound(streamKey, 5, 1, 1236979524));
                if (statPackage != null)
                {
                    ViewerStatPackage statPackage1 = createStatPackage(true);
                    if (statPackage1 != null)
                    {
                        videoStream.getApplication().pushStatData(statPackage1.copy());
                    }
                    statPackage = null;
                    bwMeter.clear();
                }
                break;
            // A fresh stat package is created, so a new session gets a new ID and zeroed data
            // usage. It is pushed with isFinal true, so it carries an end time and the VIEWER_END
            // type.
            case PUBLISHED:
                bwMeter.clear();
                statPackage = null;
                ViewerStatPackage statPackage = createStatPackage(true);
                if (statPackage != null)
                {
                    videoStream.getApplication().pushStatData(statPackage.copy());
                }
                // From NOT_PUBLISHED or UNPUBLISHED, the start sequence is not re-queued and the
                // state is left unchanged.
                if (state.equals(PipelineState.INITIALIZED) || state.equals(PipelineState.HIBERNATED))
                {
                    preparePackages();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public IMediaPacket getMediaPacketFromBuffer(long timeout, TimeUnit unit) throws InterruptedException
    {
        if (mediaCache != null)
        {
            // Returns null once delete has released the buffer.
            return mediaCache.poll(timeout, unit);
        }
        return null;
    }

    @Override
    public ByteBuffer getPacketFromQueue()
    {
        return writerBuffer.pool();
    }

    @Override
    public void sendPacket(ByteBuffer buffer)
    {
        socketConnection.write(buffer);
    }

    /**
     * tryLock does not block. If another thread holds the lock, that thread handles the start, and
     * this call simply returns.
     */
    private void wakeWriter()
    {
        if (writer == null)
            return;
        if (lock.tryLock())
        {
            try
            {
                if (writer.isRunning())
                {
                    return;
                }
                // The writer is marked running before it is submitted, so a concurrent call sees
                // it as running and does not submit it a second time.
                writer.setRunning();
                ThreadPoolManager.getSenderThreads().execute(writer);
            } finally
            {
                lock.unlock();
            }
        }
    }

    @Override
    public void createVideoPacket(IVideoPacket videoPacket)
    {
        ByteBuffer newPayload = videoPacket.copyPayload();
        // A null delta counts as 0. For example, deltas of 0, 33 and 34 give timestamps of 0, 33
        // and 67.
        int timestampDelta = videoPacket.getTimestampDelta() != null ? videoPacket.getTimestampDelta() : 0;
        videoTimestamp += timestampDelta;
        int timestamp = videoTimestamp;
        // Frame duration in milliseconds from the metadata frame rate: 30 fps gives round(33.33) =
        // 33, and 25 fps gives 40.
        int frameDuration = (int) Math.round(1.0 / getStreamMetaData().getFrameRate() * 1000);
        RTMPVideoFrame frame = new RTMPVideoFrame(newPayload, 5, timestamp, timestampDelta, frameDuration);
        writerBuffer.add(frame);

    }

    @Override
    public void createAudioPacket(IAudioPacket audioPacket)
    {
        int timestampDelta = audioPacket.getTimestampDelta() != null ? audioPacket.getTimestampDelta() : 0;
        audioTimestamp += timestampDelta;
        int timestamp = audioTimestamp;
        ByteBuffer newPayload = audioPacket.copyPayload();
        // Audio packets must be FLV packets, or the cast throws ClassCastException.
        FLVAudioPacket flvAudioPacket = (FLVAudioPacket) audioPacket;
        // Samples divided by the sample rate, in milliseconds. For example, 1024 samples at 48000
        // Hz gives round(21.33) = 21.
        int frameDuration = (int) Math.round(((double) flvAudioPacket.getAudioSamples() / getStreamMetaData().getAudioSampleRate()) * 1000);
        RTMPAudioFrame frame = new RTMPAudioFrame(newPayload, 6, timestamp, timestampDelta, frameDuration);
        // Resets the source packet's payload position to 0 after copying, leaving it readable from
        // the start.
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
     * Fixed defaults used when the source has no metadata: 1280x720 video, 48000 Hz stereo 16-bit
     * audio, and no frame rate specified.
     */
    private void createFakeMetaData()
    {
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
    public PipelineState getState()
    {
        return state;
    }

    @Override
    public long getStartTime()
    {
        return startTime;
    }

    @Override
    public BandwidthMeter getBWMeter()
    {
        return bwMeter;
    }

    @Override
    public StreamMetaData getStreamMetaData()
    {
        if (fakeMetaData != null)
        {
            return fakeMetaData;
        }
        return videoStream.getStreamMetaData();
    }

    @Override
    public void onStatTimerEvent(StatEventType type)
    {
        if (this.isRemoved)
            return;
        if (state.equals(PipelineState.PUBLISHED))
        {
            switch (type)
            {
                case VIEWER:
                case ALL:
                    ViewerStatPackage statPackage1 = createStatPackage(false);
                    if (statPackage1 != null)
                    {
                        videoStream.getApplication().pushStatData(statPackage1.copy());
                    }
                    break;
                default:
                    break;
            }
        }
        bwMeter.onTimerNotify();

    }

    /**
     * Returns null for CloudVideoStream sources, so no viewer stats are produced for them.
     * Otherwise it creates the package on first use and caches it in the field, then refreshes
     * data usage from the meter. When isFinal is true, it stamps the end time and the VIEWER_END
     * type.
     */
    private ViewerStatPackage createStatPackage(boolean isFinal)
    {
        ViewerStatPackage statPackage = this.statPackage;

        if (videoStream instanceof CloudVideoStream)
            return null;
        if (statPackage == null)
        {
            statPackage = new ViewerStatPackage();
            // The session ID is two RandomStringGenerator results joined by an underscore.
            statPackage.setEsID(RandomStringGenerator.generateString(5) + "_" + RandomStringGenerator.getCutTimestamp(10));
            statPackage.setDevice(Device.DESKTOP);
            statPackage.setIpAddress(this.getSocketConnection().getTrueSocketAddress());
            statPackage.setStreamKey(((IStreamPipeline) videoStream).getOriginalStreamKey());
            // The session start is the time of the first accepted video packet, or 0 if none has
            // arrived.
            statPackage.setCurrentTime(startTime);
            statPackage.setType(StatPackageTypes.VIEWER_UPDATE);
            this.statPackage = statPackage;
        }
        statPackage.setDataUsage(getBWMeter().getTotalBytesReceived());
        if (isFinal)
        {
            statPackage.setEndTime(System.currentTimeMillis());
            statPackage.setType(StatPackageTypes.VIEWER_END);
        }
        return statPackage;
    }

    @Override
    public void setID(int id)
    {
        this.id = id;
    }

    @Override
    public int getID()
    {
        return this.id;
    }

    @Override
    public boolean isInternal()
    {
        return false;
    }

    @Override
    public int getAudioPacketCount()
    {
        return audioPacketCount;
    }

    @Override
    public int getVideoPacketCount()
    {
        return videoPacketCount;
    }

    @Override
    public int getDataPacketCount()
    {
        return dataPacketCount;
    }

    /**
     * The authorization flags are only stored and read here; nothing in this class checks them.
     */
    public void setIfAuthorizing(boolean b)
    {
        isAuthorizing = b;
    }

    public boolean getIfAuthorizing()
    {
        return isAuthorizing;
    }

    public boolean getIfAuthorized()
    {
        return isAuthorized;
    }

    public void setIfAuthorized(boolean b)
    {
        isAuthorized = b;
    }

    @Override
    public IApplication getApplication()
    {
        return application;
    }

    @Override
    public ISocketConnection getSocketConnection()
    {
        return socketConnection;
    }

    @Override
    public boolean isClosed()
    {
        return this.isClosed;
    }

    /**
     * Its packet buffer is internal, so no cache is exposed to other pipelines.
     */
    @Override
    public MediaCache getMediaCache()
    {
        return null;
    }

    @Override
    public ITransportPipeline attachSource(ITransportPipeline source)
    {
        this.videoStream = source;
        return this;
    }

    @Override
    public ITransportPipeline getSource()
    {
        return null;
    }

    /**
     * Detaches from the source, clears the reference and drops the state to CONNECTED. Callers
     * that are closing set their own state afterwards.
     */
    @Override
    public void detachSource()
    {
        if (videoStream != null)
        {
            videoStream.detachTarget(this);
            videoStream = null;
        }
        state = PipelineState.CONNECTED;
    }

    @Override
    public void attachTarget(ITransportPipeline pipeline)
    {

    }

    @Override
    public void detachTarget(ITransportPipeline pipeline)
    {

    }

    @Override
    public void onSocketClosing(int code, String reason, boolean remote)
    {

    }

    @Override
    public HarnessType getHarnessType()
    {
        return HarnessType.RTMP_VIEWER;
    }

    /**
     * Closes the socket unless it is already closed or closing, destroys the buffer and the meter,
     * and clears their references. After this, getSocketConnection and getMediaPacketFromBuffer
     * return null.
     */
    public void delete()
    {
        // only the first call releases resources
        if (isRemoved)
        {
            return;
        }
        isRemoved = true;
        if (!socketConnection.isClosed() && !socketConnection.isClosing())
        {
            socketConnection.close();
        }
        socketConnection = null;
        if (mediaCache != null)
        {
            mediaCache.destory();
        }
        if (bwMeter != null)
        {
            bwMeter.destroy();
        }
        mediaCache = null;
        bwMeter = null;
    }
}
