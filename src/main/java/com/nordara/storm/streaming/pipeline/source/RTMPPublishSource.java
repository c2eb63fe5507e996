/*
 * Wraps an RTMP socket connection as a pipeline source. Frames arrive through onSocketMessage,
 * where they are metered and counted, then either turned into FLV audio and video packets or
 * parsed as AMF0 data, and forwarded to one target pipeline. The target is set in the constructor
 * from the result of its attachSource, and attachTarget or detachTarget can later replace or clear
 * it. Metadata that carries onMetaData marks the source PUBLISHED and notifies the target. A
 * socket close, a socket error or shutdown sets CLOSED, ERROR or TERMINATED, notifies the target
 * and then calls delete.
 */
package com.nordara.storm.streaming.pipeline.source;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.ISocketWrapper;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPAudioFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPCommandAMF0Frame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPDataAMF0Frame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPVideoFrame;
import com.nordara.storm.server.sockets.rtmp.RTMPRole;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.applications.statistics.StatEventType;
import com.nordara.storm.streaming.containers.IAudioPacket;
import com.nordara.storm.streaming.containers.IDatapacket;
import com.nordara.storm.streaming.containers.IVideoPacket;
import com.nordara.storm.streaming.containers.MediaCache;
import com.nordara.storm.streaming.containers.StreamMetaData;
import com.nordara.storm.streaming.containers.flv.FLVAudioPacket;
import com.nordara.storm.streaming.containers.flv.FLVVideoPacket;
import com.nordara.storm.streaming.meter.BandwidthMeter;
import com.nordara.storm.streaming.pipeline.ISourcePipeline;
import com.nordara.storm.streaming.pipeline.ITransportPipeline;
import com.nordara.storm.streaming.pipeline.PipelineState;
import com.nordara.storm.streaming.pipeline.PipelineType;

import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*****************************************************************************************************************************
 * A RTMP client publish wrapper. Uses as a default protocol wrapper for RTMP connections. When a client connects an instance of this is attached
 * to the socket connection and it handles all stream incoming from your encoder.
 *****************************************************************************************************************************
 */
public class RTMPPublishSource implements ISocketWrapper, ISourcePipeline {

    /**
     * Assigned from outside through setID and returned by getID.
     */
    private int id;
    private ISocketConnection socketConnection;
    private IApplication application;

    //security stuff
    private boolean isAuthorized = false;
    /**
     * Both authorization flags only hold values that outside callers set and read through the
     * setIf and getIf accessors.
     */
    private boolean isAuthorizing = false;

    /**
     * The packet and metadata handlers copy this into a local and null-check the copy, because
     * delete and detachTarget set it to null.
     */
    private ITransportPipeline target; // the thing that pulls this source into a stream
    private RTMPRole clientRole = RTMPRole.PUBLISHER;

    private String streamName;

    /**
     * Receives the payload size of every incoming frame; delete destroys it and sets it to null,
     * so callers must expect null afterwards.
     */
    private BandwidthMeter bwMeter;
    private SourceType sourceType = SourceType.RTMP_SERVER;
    /**
     * Volatile so that getState sees the latest lifecycle value; it starts at CONNECTING and the
     * metadata, close, error and shutdown handlers change it.
     */
    private volatile PipelineState state = PipelineState.CONNECTING;

    /**
     * The audio and video counts advance only for valid packets, so the ID given to a packet
     * equals the number of valid packets of that kind handled before it; the data count advances
     * for every AMF0 command or data frame.
     */
    private int audioPacketCount = 0;
    private int videoPacketCount = 0;
    private int dataPacketCount = 0;

    /**
     * The close, error and shutdown paths raise isRemoving first, and delete sets isRemoved and
     * isClosed at its end; onSocketMessage drops frames once either removal flag is set.
     */
    volatile boolean isClosed = false;
    volatile boolean isRemoved = false;
    volatile boolean isRemoving = false;

    private Logger logger;
    private long startTime;
    private Object synchObject = new Object();

    /**
     * Attaches to the target first and keeps whatever attachSource returns as the target, then
     * registers as the socket's wrapper so that frames begin arriving through onSocketMessage.
     */
    public RTMPPublishSource(ISocketConnection socketConnection, String streamName, IApplication application, ITransportPipeline target) {
        logger = LogManager.getLogger(RTMPPublishSource.class);
        this.target = target.attachSource(this);
        this.streamName = streamName;
        bwMeter = new BandwidthMeter();
        this.application = application;
        startTime = System.currentTimeMillis();
        this.socketConnection = socketConnection;
        this.socketConnection.attachSocketWrapper(this);
        logger.info("RTMPWrapper has been wrapped around: " + socketConnection.getTrueSocketAddress());
    }

    public void onSocketMessage(IFramedata frame) {
        if (isRemoved || isRemoving){
            return;
        }

        IRTMPFrame rtmpFrame = (IRTMPFrame) frame;
        BandwidthMeter meter = bwMeter;
        if (meter != null) {
            // Bytes are counted by the payload buffer's capacity before the frame type is checked,
            // so frames of every type add to the meter.
            meter.addReceivedBytes(frame.getPayloadData().capacity());
        }

        // Frame types not listed here are ignored after metering.
        switch (rtmpFrame.getRTMPFrameType()) {
            case COMMAND_AMF0:
                dataPacketCount++;
                parseAMF0CommandMessages(rtmpFrame);

                break;
            case DATA_AMF0:
                dataPacketCount++;
                parseAMF0Data(rtmpFrame);

                break;

            case AUDIO:
                // The packet ID is the current audio count, which onAudioPacket raises only for
                // valid packets; after three valid packets and then a damaged one, the damaged
                // packet gets ID 3 and so does the next packet.
                FLVAudioPacket audio = new FLVAudioPacket((RTMPAudioFrame) rtmpFrame); //change this to the element factory
                audio.setID(audioPacketCount);
                onAudioPacket(audio);
                break;
            case VIDEO:
                FLVVideoPacket video = new FLVVideoPacket((RTMPVideoFrame) rtmpFrame);// change this to the elemental factory
                video.setID(videoPacketCount);
                onVideoPacket(video);
                break;
        }
    }

    public void onVideoPacket(IVideoPacket videoPacket){
        // A damaged packet is logged and dropped without raising the counter, so the warning shows
        // the ID the packet was given.
        if (!videoPacket.isValid()) {
            logger.warn("Stream \"" + streamName + "\" - Video Packet ID: " + videoPacketCount  + " is damaged");
            return;
        }

        ///SEND IT TO THE DEFINED TARGET
        ITransportPipeline currentTarget = target;
        // If there is no target or it has closed, the packet is dropped silently, but the counter
        // still advances.
        if (currentTarget != null && !currentTarget.isClosed()) {
            currentTarget.onVideoPacket(videoPacket);
        }

        videoPacketCount++;
    }

    public void onAudioPacket(IAudioPacket audioPacket){
        if(!audioPacket.isValid()){
            logger.warn("Stream \"" + streamName + "\" - Audio Packet ID: " + audioPacketCount  + " is damaged");
            return;
        }

        ///SEND IT TO THE DEFINED TARGET
        ITransportPipeline currentTarget = target;
        if (currentTarget != null && !currentTarget.isClosed()) {
            currentTarget.onAudioPacket(audioPacket);
        }

        audioPacketCount++;
    }

    public void onDataPacket(IDatapacket dataPacket){

    }

    /**
     * Called from parseAMF0Data after the PUBLISHED state has been reported, so the target sees
     * the state change before the metadata.
     */
    public void onMetadata(StreamMetaData metaData){
        //if we are relaying it to a local system like FLV file or muxer.
        ITransportPipeline currentTarget = target;
        if (currentTarget != null && !currentTarget.isClosed()) {
            currentTarget.onMetadata(metaData);
        }
    }

    ////////////////////////////////////////////////////////////////////COMMAND REQ/RES Handlers////////////////////////////////////////////////////////////////////
    /**
     * Parse AMF0 commands.
     *
     * @param frame AMF0 data buffer to read/parse from.
     */
    private void parseAMF0CommandMessages(IRTMPFrame frame){
        RTMPCommandAMF0Frame commandFrame = (RTMPCommandAMF0Frame)frame;
        // The command name is taken from the first element of the decoded list; a first element
        // that is not a String fails the cast with a ClassCastException.
        String command = (String)commandFrame.getCommand().get(0);

        switch(command) {
            case "deleteStream":
                break;
            case "FCUnpublish":
                break;
            default:
                break;
        }
    }
    ///////////////////////////////////////////////////////////////////STREAM PACKET HANDLERS //////////////////////////////////////////////////////////////////////////////

    /**
     * This handles all AMF0 data commands
     * @param frame
     */
    private void parseAMF0Data(IRTMPFrame frame){
        RTMPDataAMF0Frame dataAMF0Frame = (RTMPDataAMF0Frame)frame;
        // Type 1 holds the map at index 2 after the name at index 1, and type 2 holds it at index
        // 1 after the name at index 0. An empty list reaches object.get(0) and throws, and a
        // two-element list whose second item is onMetaData throws on get(2).
        List <Object> object = dataAMF0Frame.getObject();

        //onMetaData may come as the second string (type 1) or as the first string (type 2)
        if(object.size() > 1 && object.get(1).equals("onMetaData")){
            logger.info("MetaData (type 1) has arrived for \"" + streamName + "\"");
            // This notification is sent even if the target has closed, unlike the forwarding in
            // onMetadata, which skips a closed target.
            state = PipelineState.PUBLISHED;
            ITransportPipeline currentTarget = target;
            if (currentTarget != null) {
                currentTarget.onSourceStateChange(PipelineState.PUBLISHED);
            }
            StreamMetaData metaData = new StreamMetaData();
            metaData.parse((HashMap)object.get(2));
            onMetadata(metaData);
        }
        else if(object.get(0).equals("onMetaData")){
            logger.info("MetaData (type 2) has arrived for \"" + streamName + "\"");
            state = PipelineState.PUBLISHED;
            ITransportPipeline currentTarget = target;
            if (currentTarget != null) {
                currentTarget.onSourceStateChange(PipelineState.PUBLISHED);
            }
            StreamMetaData metaData = new StreamMetaData();
            metaData.parse((HashMap)object.get(1));
            onMetadata(metaData);
        }
    }

    @Override
    public void onSocketClose(int code, String reason, boolean remote) {
        // Set first so that frames still being delivered are dropped while the target is notified
        // and delete runs. There is no early return, so a close after shutdown still overwrites
        // the state with CLOSED, although delete has by then cleared the target.
        isRemoving = true;

        logger.info("Socket closed: \"" + streamName  + "\" remote: " + remote);
        state = PipelineState.CLOSED;

        if (target != null) {
            target.onSourceStateChange(PipelineState.CLOSED);
        }

        //used for cleanups of this class.
        delete();
    }

    @Override
    public void onSocketClosing(int code, String reason, boolean remote) {

    }

    @Override
    public void onSocketError(Exception e) {
        // Same sequence as onSocketClose but records ERROR; e is null when makeError calls this,
        // and it is passed to the logger as the throwable.
        isRemoving = true;

        logger.info("Socket closed due to error for RTMPWrapper: " + streamName,e);
        state = PipelineState.ERROR;

        if (target != null) {
            target.onSourceStateChange(PipelineState.ERROR);
        }

        //used for cleanups of this class.
        delete();
    }

    @Override
    public void shutdown() {
        // Returns at once if removal has already begun, so a repeated shutdown, or a shutdown
        // after a close or error, does nothing.
        if(isRemoved || isRemoving)
            return;

        isRemoving = true;
        logger.info("Shutting down RTMPPublishWrapper \"" + streamName + "\"");
        state = PipelineState.TERMINATED;

        if (target != null) {
            target.onSourceStateChange(PipelineState.TERMINATED);
        }

        //used for cleanups of this class.
        delete();
    }

    @Override
    public void makeError() {
        //raises an artificial socket error without an exception.
        this.onSocketError(null);
    }

    public void delete(){
        // The isRemoved check makes delete run its cleanup once, although onSocketClose,
        // onSocketError and shutdown all call it.
        if(isRemoved)
            return;

        if(bwMeter != null)
            bwMeter.destroy();

        // Skipped when the socket is already closed or closing, so delete can run from the
        // socket's own close callback without closing the socket again.
        if(!socketConnection.isClosed() && !socketConnection.isClosing())
            socketConnection.close();

        isRemoved = true;
        isClosed = true;
        application = null;
        // With the target cleared, later packet and metadata calls forward nothing, and getBWMeter
        // and getApplication return null.
        target = null;
        bwMeter = null;
    }

    public PipelineState getState(){
        return this.state;
    }

    public BandwidthMeter getBWMeter(){
        return this.bwMeter;
    }

    public SourceType getSourceType(){
        return this.sourceType;
    }

    public int getAudioPacketCount(){
        return this.audioPacketCount;
    }

    public int getVideoPacketCount(){
        return this.videoPacketCount;
    }

    public int getDataPacketCount(){
        return this.dataPacketCount;
    }

    public void setClientRole(RTMPRole role){
        this.clientRole = role;
    }
    public void setIfAuthorizing(boolean auth){
        this.isAuthorizing = auth;

    }
    public boolean getIfAuthorizing(){
        return isAuthorizing;
    }
    public boolean getIfAuthorized(){
        return isAuthorized;
    }
    public void setIfAuthorized(boolean auth){
        this.isAuthorized = auth;
    }
    public IApplication getApplication(){return this.application;}
    @Override
    public ISocketConnection getSocketConnection() {
        return this.socketConnection;
    }

    public PipelineType getPipelineType(){
        return PipelineType.SOURCE;
    }

    /**
     * True only after delete has finished; the state can already be CLOSED or ERROR before this
     * becomes true.
     */
    @Override
    public boolean isClosed() {
        return this.isClosed;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    public int getID(){
        return this.id;
    }

    @Override
    public void attachTarget(ITransportPipeline pipeline) {
        // Replaces the current target without telling the previous target and without calling
        // attachSource on the new one.
        this.target = pipeline;
    }

    @Override
    public void detachTarget(ITransportPipeline pipeline) {
        // Clears the target whatever pipeline is passed in.
        this.target = null;
    }

    @Override
    public StreamMetaData getStreamMetaData() {
        // Metadata is forwarded to the target and not stored, so there is none to return.
        return null;
    }

    public void onStatTimerEvent(StatEventType type){
        // The event type is ignored, so any timer event ticks the meter, and nothing happens once
        // delete has set the meter to null.
        if(bwMeter != null)         //well it does have a meter so we might as well update it.
            bwMeter.onTimerNotify();
    }

    public boolean isInternal() {
        return false;
    }

    @Override
    public  long getStartTime(){
        return startTime;
    }

    public MediaCache getMediaCache() {
        return null;
    }

    @Override
    public void onWrapperAttach(ISocketConnection socketConnection) {
        //n/a
    }

    @Override
    public ITransportPipeline attachSource(ITransportPipeline source) {return this; }

    @Override
    public ITransportPipeline getSource() {
        // A source has no upstream pipeline, so this returns null.
        return null;
    }

    @Override
    public void onSourceStateChange(PipelineState newState) {

    }

    @Override
    public void detachSource() {

    }
}
