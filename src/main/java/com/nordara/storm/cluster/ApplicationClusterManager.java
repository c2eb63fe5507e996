/*
 * Keeps one application's view of the stream cluster in step with peer servers. The constructor
 * starts a background thread that waits, opens one ApplicationClusterConnection per configured
 * unit, and then loops: it pushes statistics over open connections and reconnects closed ones
 * until delete() is called. On origin-type applications, reportStreamUpdate sends each stream's
 * state, bitrate and sub-streams to every open connection. On edge-type applications,
 * updateStreamInfo consumes such reports: it creates, updates or shuts down local streams and
 * starts RTMP pulls from the reporting origin. localStreamMap records which streams arrived
 * through the cluster and is only touched under synchObject.
 */
package com.nordara.storm.cluster;

import com.nordara.storm.configs.app.StreamingClusterSettings;
import com.nordara.storm.streaming.applications.ApplicationType;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.authorization.AuthData;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.ITransportPipeline;
import com.nordara.storm.streaming.pipeline.PipelineState;
import com.nordara.storm.streaming.pipeline.source.RTMPPullSource;
import com.nordara.storm.streaming.pipeline.stream.SubVideoStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runnable whose run() is the cluster maintenance loop; the thread is started from the constructor
 * itself, so construction alone brings the unit live.
 */
public class ApplicationClusterManager implements Runnable {

    /**
     * Seconds run() waits before opening the cluster connections; it is multiplied by 1000 for
     * Thread.sleep, so 5 gives a 5000 ms delay.
     */
    private static int INITIAL_DELAY_TIME = 5;
    /**
     * Seconds between maintenance passes; 20 gives a 20000 ms sleep before every pass, including
     * the first.
     */
    private static int SLEEP_LOOP_TIME = 20;
    private StreamingClusterSettings clusterSettings;
    /**
     * Filled by run() only after the initial delay, so it is empty at first and reports sent then
     * reach no peer. Vector methods are synchronized individually, and the size/get loops read it
     * from both the maintenance thread and callers of reportStreamUpdate.
     */
    private Vector<ApplicationClusterConnection> connections;
    /**
     * Stream key to the StreamInfoBlock stored when that stream was first seen through
     * updateStreamInfo; presence here marks a stream as cluster-managed, and entries are removed
     * when the origin reports CLOSING or CLOSED. A later report for a known key does not replace
     * the stored block.
     */
    private HashMap<String,StreamInfoBlock> localStreamMap;
    /**
     * Alias key to real stream key, written by createStreamKeyAlias and read by
     * deleteStreamKeyAlias and by any holder of getLocalAliasMap.
     */
    private HashMap<String,String> localAliasMap;
    /**
     * Set to null by delete(); the report methods copy it to a local first, so the null check and
     * every later use see the same reference.
     */
    private IApplication application;
    private Thread runningThread;
    /**
     * isRunning is set when run() begins, isDeleting ends the maintenance loop and isDeleted makes
     * delete() run its body once; all are volatile because different threads write and read them.
     */
    private volatile boolean isRunning = false;
    private volatile boolean isDeleting = false;
    private volatile boolean isDeleted = false;
    /**
     * Lock that serializes updateStreamInfo, so two reports for the same key cannot both find it
     * missing from localStreamMap and create it twice.
     */
    private Object synchObject = new Object();
    private Logger logger = LogManager.getLogger(ApplicationClusterManager.class);
    /**
     * Starts the maintenance thread before returning, so run() may already be executing while the
     * caller continues; connections are created later by run(), not here.
     */
    public ApplicationClusterManager(StreamingClusterSettings clusterSettings, IApplication application) {
        logger.info("Creating new StreamingClusterUnit for: "+application.getName());
        this.application = application;
        this.clusterSettings = clusterSettings;
        this.localStreamMap = new HashMap<>();
        this.localAliasMap = new HashMap<>();
        this.connections = new Vector<>();
        runningThread = new Thread(this);
        runningThread.setName("ClusterManagerUnit");
        runningThread.start();

    }


    /**
     * Origin side only: calls on other application types do nothing. A sub-stream report is
     * redirected to its parent, found by original stream key, so peers receive the whole parent
     * with every sub-stream. The packet has packetID streamUpdatePacket and data holding
     * streamKey, bitrate, state and a subStreamList of streamKey, state and bitrate entries. Any
     * exception is logged and the report is dropped.
     */
    public void reportStreamUpdate(IStreamPipeline reportedStream){
        IApplication application = this.application;
        if (application == null) return;
        if ( application.getApplicationType().equals(ApplicationType.ORIGIN) || application.getApplicationType().equals(ApplicationType.CLOUD_ORIGIN)) {
            try {

                IStreamPipeline updatedStream = reportedStream;
                if (reportedStream instanceof SubVideoStream) {
                    // If the parent is no longer registered this is null, the next dereference
                    // throws, and the catch below logs it.
                    updatedStream = application.getStreamByStreamKey(reportedStream.getOriginalStreamKey());
                }
                JSONArray subStreamList = new JSONArray();
                if (updatedStream.getSubStreamsMap() != null) {
                    for (SubVideoStream subStreamUnit : updatedStream.getSubStreamsMap().values()) {
                        JSONObject subStream = new JSONObject()
                                .put("streamKey", subStreamUnit.getStreamKey())
                                .put("state", subStreamUnit.getState())
                                .put("bitrate", subStreamUnit.getSource() != null ? subStreamUnit.getSource().getBWMeter().getAverageBandwidth() : 0L);
                        subStreamList.put(subStream);
                    }
                }
                JSONObject reportData = new JSONObject();
                reportData.put("streamKey", updatedStream.getStreamKey());
                reportData.put("bitrate", updatedStream.getSource() != null ? updatedStream.getSource().getBWMeter().getAverageBandwidth() : 0L);
                reportData.put("state", updatedStream.getState());
                reportData.put("subStreamList", subStreamList);

                JSONObject reportPacket = new JSONObject();
                reportPacket.put("packetID", "streamUpdatePacket");
                reportPacket.put("data", reportData);

                // Only open connections get the packet; closed ones are skipped here and the
                // maintenance loop reconnects them on its next pass.
                for (int i = 0; i < connections.size(); i++) {
                    if (connections.get(i).isOpen()) {
                        connections.get(i).send(reportPacket.toString());
                    }
                }
            } catch (Exception e) {
                logger.error("Error on created stream update: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
    /**
     * Overwrites any earlier target for the same alias; nothing checks that the stream exists.
     */
    public void createStreamKeyAlias(String aliasKey,String streamKey){
        localAliasMap.put(aliasKey,streamKey);
    }
    /**
     * Removes the alias and, if it pointed to a stream that still exists, shuts down every viewer
     * connected to that stream while the stream itself stays up. An unknown alias, or a stream
     * that is already gone, ends after the map removal.
     */
    public void deleteStreamKeyAlias(String aliasKey){
        String originalStreamKey = localAliasMap.get(aliasKey);
        localAliasMap.remove(aliasKey);
        System.out.println("alias ubity");
        if ( originalStreamKey != null ) {
            System.out.println("usuwamy wewnętrznie");
            IStreamPipeline stream = application.getStreamByStreamKey(originalStreamKey);
            if (stream == null) return;
            // Works from a copy of the viewer list rather than the live collection while each
            // viewer is shut down.
            Iterator<ITransportPipeline> iterator = stream.getCopyOfConnectedViewers();
            while(iterator.hasNext()){
                System.out.println("dup dup!");
                ITransportPipeline viewer = iterator.next();
                viewer.shutdown();
            }
        }
    }
    /**
     * Edge side only; other types just log a warning. The whole call runs under synchObject, and
     * the block's origin server supplies host, port and application name for any pull. A new key
     * is stored and its stream created, with pulls for it and for each sub-stream that is
     * PUBLISHED or NOT_PUBLISHED. A known key gets its published flag synced, its main pull
     * replaced when needed, and sub-streams created or re-pulled. Exceptions are printed and
     * swallowed.
     */
    public void updateStreamInfo(ApplicationClusterConnection connection,StreamInfoBlock streamInfoBlock){
        IApplication application = this.application;
        if (application == null) return;
        if ( application.getApplicationType().equals(ApplicationType.EDGE) || application.getApplicationType().equals(ApplicationType.CLOUD_EDGE)) {
            synchronized (synchObject) {
                try {
                    // A fresh empty AuthData is passed to every pull this call starts.
                    AuthData authData = new AuthData();
                    String host = streamInfoBlock.getOriginServer().getHostname();
                    int port = streamInfoBlock.getOriginServer().getPort();
                    String applicationName = streamInfoBlock.getOriginServer().getApplicationName();
                    String streamKey = streamInfoBlock.getStreamKey();
                    // Closing is handled first and returns, so no pull is started for a stream the
                    // origin reports as closing or closed.
                    if (streamInfoBlock.getState().equals(PipelineState.CLOSING) || streamInfoBlock.getState().equals(PipelineState.CLOSED)) {
                        System.out.println(">- stream się zamyka: " + streamInfoBlock.getStreamKey() + " | " + streamInfoBlock.getState());
                        IStreamPipeline videoStream = application.getStreamByStreamKey(streamInfoBlock.getStreamKey());
                        if (videoStream != null) {
                            System.out.println(">-- zamykamy stream");
                            videoStream.shutdown();

                        }
                        StreamInfoBlock localBlock = localStreamMap.get(streamInfoBlock.getStreamKey());
                        if (localBlock != null) {
                            System.out.println(">-- usuwamy go z lokalnej listy");
                            localStreamMap.remove(streamInfoBlock.getStreamKey());
                        }
                        return;
                    }
                    //set to true only if event indicates stream publish and not just creation
                    boolean isPublished = streamInfoBlock.getState().equals(PipelineState.PUBLISHED);
                    PipelineState targetState = streamInfoBlock.getState();
                    // A hit means this edge already created the stream from an earlier report.
                    StreamInfoBlock existingElement = localStreamMap.get(streamInfoBlock.getStreamKey());
                    if (existingElement != null) {
                        System.out.println(">- Stream już taki jest: " + streamInfoBlock.getStreamKey());
                        IStreamPipeline videoStream = application.getStreamByStreamKey(existingElement.getStreamKey());
                        if (videoStream != null) {
                            // Keeps the local flag equal to the report, e.g. a NOT_PUBLISHED
                            // report on a stream marked published clears the flag.
                            if (videoStream.getIfPublished() != isPublished) {
                                videoStream.setPublished(isPublished);
                            }
                            // Local streams in UNPUBLISHED or PUBLISHED state keep their current
                            // source; any other local state gets a replacement pull when the
                            // origin reports PUBLISHED or NOT_PUBLISHED.
                            switch (videoStream.getState()) {
                                case UNPUBLISHED:
                                case PUBLISHED:
                                    //ignore
                                    break;
                                default:
                                    //origin reports the stream as published or not yet published - replace the local source with a new pull from origin
                                    if (streamInfoBlock.getState().equals(PipelineState.PUBLISHED) || targetState.equals(PipelineState.NOT_PUBLISHED)) {
                                        // The old source is unlinked in both directions and shut
                                        // down before the new pull is created, so the stream is
                                        // fed by one source at a time.
                                        ITransportPipeline existingSource = videoStream.getSource();
                                        if (existingSource != null) {
                                            videoStream.detachSource();
                                            existingSource.detachTarget(videoStream);
                                            existingSource.shutdown();
                                        }
                                        // The pull targets the origin's host, port and application
                                        // for this stream key and runs on its own thread; cluster
                                        // mode is set before that thread starts.
                                        RTMPPullSource newSource = new RTMPPullSource("rtmp://" + host + ":" + port, applicationName, streamKey, authData, videoStream);
                                        newSource.setClusterMode(true);
                                        System.out.println("ciągniemy stream z origin");
                                        Thread clientThread = new Thread(newSource);
                                        clientThread.setName("RTMPPull Client");
                                        clientThread.start();
                                    }
                                    break;
                            }
                            // Snapshot of the local sub-streams; null or empty means none exist
                            // yet, and every reported sub-stream is then created in the else
                            // branch below.
                            List<SubVideoStream> subVideoStreamList = null;
                            if (videoStream.getSubStreamsMap() != null) {
                                subVideoStreamList = new ArrayList<>(videoStream.getSubStreamsMap().values());
                            }
                            StreamInfoBlock[] subStreams = streamInfoBlock.getSubStreams();
                            if (subStreams != null && subStreams.length > 0) {
                                for (int i = 0; i < subStreams.length; i++) {
                                    StreamInfoBlock subStream = subStreams[i];
                                    if (subVideoStreamList != null && subVideoStreamList.size() > 0) {
                                        //we already have substreams for this stream
                                        SubVideoStream subVideoStream = (SubVideoStream) application.getStreamByStreamKey(subStream.getStreamKey());
                                        if (subVideoStream != null) {
                                            // A known sub-stream gets a new pull only while the
                                            // origin reports it PUBLISHED or NOT_PUBLISHED and it
                                            // has no source attached.
                                            if (subStream.getState().equals(PipelineState.PUBLISHED) || subStream.getState().equals(PipelineState.NOT_PUBLISHED)) {
                                                if (subVideoStream.getSource() == null || subStream.getState().equals(PipelineState.CLOSED) || subStream.getState().equals(PipelineState.HIBERNATED) || subStream.getState().equals(PipelineState.ENDED) || subStream.getState().equals(PipelineState.TERMINATED)) {
                                                    if (subVideoStream.getSource() != null) {
                                                        subVideoStream.detachSource();
                                                    }
                                                    RTMPPullSource subSource = new RTMPPullSource("rtmp://" + host + ":" + port, applicationName, subStream.getStreamKey(), authData, subVideoStream);
                                                    subSource.setClusterMode(true);
                                                    Thread clientThread = new Thread(subSource);
                                                    clientThread.setName("RTMPPull Client");
                                                    clientThread.start();
                                                }
                                            }
                                        } else {
                                            //substream not known locally yet - create it
                                            subVideoStream = new SubVideoStream(videoStream, application, subStream.getStreamKey());
                                            videoStream.attachSubStream(subStream.getStreamKey(), subVideoStream);
                                            if (subStream.getState().equals(PipelineState.PUBLISHED) || subStream.getState().equals(PipelineState.NOT_PUBLISHED)) {
                                                RTMPPullSource subSource = new RTMPPullSource("rtmp://" + host + ":" + port, applicationName, subStream.getStreamKey(), authData, subVideoStream);
                                                subSource.setClusterMode(true);
                                                Thread clientThread = new Thread(subSource);
                                                clientThread.setName("RTMPPull Client");
                                                clientThread.start();
                                            }
                                        }
                                    } else {
                                        // No local sub-streams at all: each reported one is
                                        // created, attached to the parent under its key, and
                                        // pulled if reported PUBLISHED or NOT_PUBLISHED.
                                        SubVideoStream subVideoStream = new SubVideoStream(videoStream, application, subStream.getStreamKey());
                                        videoStream.attachSubStream(subStream.getStreamKey(), subVideoStream);
                                        if (subStream.getState().equals(PipelineState.PUBLISHED) || subStream.getState().equals(PipelineState.NOT_PUBLISHED)) {
                                            RTMPPullSource subSource = new RTMPPullSource("rtmp://" + host + ":" + port, applicationName, subStream.getStreamKey(), authData, subVideoStream);
                                            subSource.setClusterMode(true);
                                            Thread clientThread = new Thread(subSource);
                                            clientThread.setName("RTMPPull Client");
                                            clientThread.start();
                                        }
                                    }
                                }
                            }
                        } else {
                            // Reached when the key is in localStreamMap but the application no
                            // longer has the stream; the report is ignored and the entry stays.
                            System.out.println("qrde, to nie powinno wyjść");
                        }
                    } else {
                        // The block is stored first; later reports for this key take the
                        // existing-element path above.
                        localStreamMap.put(streamInfoBlock.getStreamKey(), streamInfoBlock);
                        IStreamPipeline videoStream = application.createStreamByStreamKey(streamInfoBlock.getStreamKey());
                        // The flag is true only for a PUBLISHED report; a NOT_PUBLISHED report
                        // still starts a pull below but leaves the flag false.
                        videoStream.setPublished(isPublished);

                        if (targetState.equals(PipelineState.PUBLISHED) || targetState.equals(PipelineState.NOT_PUBLISHED)) {

                            RTMPPullSource source = new RTMPPullSource("rtmp://" + host + ":" + port, applicationName, streamKey, authData, videoStream);
                            source.setClusterMode(true);
                            Thread clientThread = new Thread(source);
                            clientThread.setName("RTMPPull Client");
                            clientThread.start();
                        }
                        StreamInfoBlock[] subStreams = streamInfoBlock.getSubStreams();
                        if (subStreams != null && subStreams.length > 0) {
                            for (int i = 0; i < subStreams.length; i++) {
                                StreamInfoBlock subStream = subStreams[i];
                                // Every reported sub-stream is created and attached, but only
                                // PUBLISHED or NOT_PUBLISHED ones get a pull now.
                                SubVideoStream subVideoStream = new SubVideoStream(videoStream, application, subStream.getStreamKey());
                                videoStream.attachSubStream(subStream.getStreamKey(), subVideoStream);
                                if (subStream.getState().equals(PipelineState.PUBLISHED) || subStream.getState().equals(PipelineState.NOT_PUBLISHED)) {

                                    RTMPPullSource subSource = new RTMPPullSource("rtmp://" + host + ":" + port, applicationName, subStream.getStreamKey(), authData, subVideoStream);
                                    subSource.setClusterMode(true);
                                    Thread clientThread = new Thread(subSource);
                                    clientThread.setName("RTMPPull Client");
                                    clientThread.start();
                                }
                            }
                        }
                    }
                } catch (Exception e) {

                    // Failures are printed and swallowed, so steps already done in this call stay
                    // in place, such as a stored block or a shut-down source.
                    e.printStackTrace();

                    System.out.println(e);
                }
            }
        } else {
            logger.warn("Method updateStreamInfo was called upon wrong application type: "+application.getName());
        }
    }
    /**
     * Maintenance loop on the thread the constructor starts. After a 5 s delay it creates one
     * connection per configured cluster unit. Then every 20 s it sends statistics on open
     * connections and reconnects closed ones. isDeleting is checked only between passes, so
     * delete() can take up to one sleep to end the loop. An interrupt during any sleep is rethrown
     * as RuntimeException, which ends the thread.
     */
    @Override
    public void run() {
        isRunning = true;
        try {
            logger.info("Delaying unit start for: " + INITIAL_DELAY_TIME + " seconds!");
            Thread.sleep(INITIAL_DELAY_TIME * 1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // Connections are created once here; the list is not rebuilt afterwards, and only
        // individual entries reconnect.
        for ( int i = 0; i < clusterSettings.getClusterManagerUnitList().length;i++){
            ApplicationClusterConnection clusterConnection = new ApplicationClusterConnection(clusterSettings.getClusterManagerUnitList()[i],this);
            connections.add(clusterConnection);
        }
        while(isRunning && !isDeleting){
            try {
                Thread.sleep(SLEEP_LOOP_TIME*1000);
                for ( int j = 0; j < connections.size();j++){
                    if (connections.get(j).isOpen() ) {
                        connections.get(j).createStatPackage();
                    }
                    else {
                        logger.warn("Dead connection found - reinitializing");
                        connections.get(j).reconnect();
                    }
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Returns the field itself, so changes made by callers affect the aliases this manager
     * resolves.
     */
    public HashMap<String, String> getLocalAliasMap() {
        return localAliasMap;
    }

    public StreamingClusterSettings clusterSettings(){
        return clusterSettings;
    }
    public IApplication getApplication(){
        return application;
    }

    /**
     * Runs its body once: it stops the loop after the current sleep and nulls the application,
     * which makes reportStreamUpdate and updateStreamInfo return at once.
     */
    public void delete(){
        if ( isDeleted ) return;
        isDeleting = true;
        application = null;
        isDeleted = true;
    }

}
