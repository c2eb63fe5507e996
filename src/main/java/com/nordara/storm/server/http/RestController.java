/*
 * Answers authorized HTTP GET requests for a streaming server's monitoring API with JSON text
 * about the host, the thread pools, the registered video applications, their streams and each
 * stream's viewers. push logs each request, checks authorization and the method, then hands the
 * request to serviceGETRequest. That method picks a handler by the command segment of the path and
 * sends back whatever string the handler returns through HTTPAnswerer. Handlers read live state
 * from StreamingServerCore.ref, TaskThreadPoolManager and the platform OperatingSystemMXBean, and
 * later path segments select the application, stream and viewer. Handlers report problems inside
 * the JSON, with status "failed" or "error" and an info message, rather than as an HTTP error
 * code.
 */
package com.nordara.storm.server.http;

import com.sun.management.OperatingSystemMXBean;
import com.nordara.sockets.ISocketConnection;
import com.nordara.storm.Config;
import com.nordara.storm.Main;
import com.nordara.storm.server.StreamingServerCore;
import com.nordara.storm.server.sockets.TaskThreadPoolManager;
import com.nordara.storm.server.sockets.VideoApplication;
import com.nordara.storm.server.sockets.VideoStream;
import com.nordara.storm.server.sockets.buffer.IVideoBuffer;
import com.nordara.utilities.requests.http.HTTPRequestMapper;

import java.lang.management.ManagementFactory;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared through getInstance, although the public constructor also lets callers build separate
 * instances.
 */
public class RestController {


    /**
     * Holds the instance handed out by getInstance; it is set on the first call only.
     */
    private static RestController ref;
    private static final long serialVersionUID = 1L;
    private final Object synchObject = new Object();
    private final StreamingServerCore serverCore;
    private Logger logger;
    private final boolean shuoldLog = true;

    /**
     * The first call builds a controller from serverCore and caches it in ref. Every later call
     * returns that cached controller and ignores its argument, so the controller keeps the core
     * passed on the first call.
     */
    public static RestController getInstance(StreamingServerCore serverCore) {
        RestController controller = null;
        if (ref == null) {
            controller = new RestController(serverCore);
            ref = controller;
        } else {
            controller = RestController.ref;
        }
        return controller;
    }


    public RestController(StreamingServerCore serverCore) {
        this.serverCore = serverCore;
        this.logger = LogManager.getLogger(RestController.class);
    }


    /**
     * Entry point for one request. Authorization is checked before the method, so an unauthorized
     * caller gets 401 whatever method it used. An authorized request with any method other than
     * GET also gets 401. Only authorized GET requests reach serviceGETRequest, which sends its own
     * answer.
     */
    public void push(ISocketConnection conn, HTTPRequestMapper mapper) {

        // The request is logged before the authorization check, so rejected requests are recorded
        // too, with their method, URL and client address.
        this.logger.info(conn.getDraft().getConnectionDataHeaders().getMethod() + ": " + mapper.getURL() + " | IP: " + conn.getTrueSocketAddress());

        if (Config.getRestSettings().checkIfAuthorized(conn)) {


            if (conn.getDraft().getConnectionDataHeaders().getMethod().equals("GET")) {
                //Handle GET Requests
                this.serviceGETRequest(conn, mapper);

            } else {

                //HTTP 401
                HTTPAnswerer.answerWith401(conn);
                return;

            }

        } else {

            //HTTP 401
            HTTPAnswerer.answerWith401(conn);
            return;

        }

    }

    /**
     * Reads the command from the path item two steps past the mapper and dispatches on it. If the
     * items after the mapper are x, "viewer", "live", "cam1", "42", the command is "viewer", and
     * the handlers read the application, stream and viewer id from the third, fourth and fifth
     * items. Each handler returns a JSON string, and one answer is sent after the switch. The two
     * branches that answer on their own either return or end the process, so no second answer goes
     * out.
     */
    private void serviceGETRequest(ISocketConnection conn, HTTPRequestMapper mapper) {

        String output = "";

        String command = mapper.getNextItem().getNextItem().getItemName();

        // Matching uses exact, case-sensitive string equality, so an unlisted or differently cased
        // command falls to the 404 branch.
        switch (command) {

            case "info":
                output = this.getVersion();
                break;

            case "server-load":
                output = this.getServerLoad();
                break;

            case "threads-status":
                output = this.getThreadStatus();
                break;

            case "server-stats":
                output = this.getServerStats();
                break;

            case "applications-list":
                output = this.getApplicationList();
                break;

            case "application":
                output = this.getApplication(mapper);
                break;

            case "streams-list":
                output = this.getStreamsList(mapper);
                break;

            case "stream":
                output = this.getStreamData(mapper);
                break;

            case "viewers-list":
                output = this.getStreamViewersList(mapper);
                break;

            case "viewer":
                output = this.getViewer(mapper);
                break;

            case "publish-auth-list":
                output = this.getPublishAuthList(mapper);
                break;

            // The reply is sent before System.exit so the caller gets a confirmation. Exit then
            // stops the JVM, so the break and the shared answer after the switch never run.
            case "restart-shutdown":
                JSONObject answer = new JSONObject();

                answer.put("status", "success");
                answer.put("command", "shutdown");
                output = answer.toString();

                HTTPAnswerer.answer(conn, output);

                System.exit(0);
                break;

            // Returns right after the 404 so the call after the switch does not send a second
            // answer with an empty body.
            default:
                HTTPAnswerer.answerWith404(conn);
                return;


        }


        // Sends the handler's JSON string. Every case that reaches this line has assigned output.
        HTTPAnswerer.answer(conn, output);
    }

    /**
     * Builds the "info" reply: a fixed version and branch label, the OS name and version, the JVM
     * vendor and version, and the CPU architecture and processor count. Any exception while
     * gathering these replaces the whole reply with status "error" and the exception message.
     */
    private String getVersion() {

        JSONObject answer;

        try {

            OperatingSystemMXBean osBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);

            answer = new JSONObject();

            answer.put("status", "success");
            answer.put("version", "1.2.3");
            answer.put("branch", "Main");

            JSONObject osObject = new JSONObject();
            // The regex removes every character outside the 7-bit ASCII range. A name made only of
            // ASCII letters, digits and spaces passes unchanged, while accented or other non-ASCII
            // letters are dropped.
            osObject.put("name", System.getProperty("os.name").replaceAll("[^\\x00-\\x7F]", ""));
            osObject.put("version", System.getProperty("os.version").replaceAll("[^\\x00-\\x7F]", ""));


            JSONObject jvmObject = new JSONObject();
            jvmObject.put("vendor", System.getProperty("java.vendor"));
            jvmObject.put("version", System.getProperty("java.version"));

            JSONObject hardware = new JSONObject();
            hardware.put("arch", osBean.getArch());
            hardware.put("cpuCount", osBean.getAvailableProcessors());

            answer.put("os", osObject);
            answer.put("jvm", jvmObject);
            answer.put("hardware", hardware);


        } catch (Exception e) {
            answer = new JSONObject();
            answer.put("status", "error");
            answer.put("info", "Error: " + e.getMessage());
        }

        return answer.toString();
    }

    /**
     * Reports CPU load and memory figures for the whole machine as seen by the platform bean. Any
     * exception replaces the reply with status "error" in the same way as the info handler.
     */
    private String getServerLoad() {

        JSONObject answer;

        try {

            OperatingSystemMXBean osBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);


            long totalPhysicalMemorySize = osBean.getTotalPhysicalMemorySize();
            long freePhysicalMemorySize = osBean.getFreePhysicalMemorySize();
            long commitedVirtualMemorySize = osBean.getCommittedVirtualMemorySize();


            // Used memory is derived as total minus free physical memory, still in bytes at this
            // point.
            long takenMemory = totalPhysicalMemorySize - freePhysicalMemorySize;

            answer = new JSONObject();

            answer.put("status", "success");


            JSONObject cpu = new JSONObject();

            // Multiplying by 100, rounding, and dividing by 100.00 keeps two decimals. A load of
            // 0.4567 becomes 45.67, rounds to 46 and is reported as 0.46. getSystemLoadAverage
            // returns a negative value when no load average is available, and that value passes
            // through, for example as -1.0.
            cpu.put("currLoad", Math.round(osBean.getSystemCpuLoad() * 100.00) / 100.00);
            cpu.put("avgLoad", Math.round(osBean.getSystemLoadAverage() * 100.00) / 100.00);

            answer.put("cpu", cpu);

            JSONObject memory = new JSONObject();

            // Two integer divisions by 1024 convert bytes to mebibytes and truncate. For example,
            // 17179869184 bytes gives 16384, and 1572863 bytes gives 1 rather than 1.5.
            memory.put("total", (totalPhysicalMemorySize / 1024) / 1024);
            memory.put("free", (freePhysicalMemorySize / 1024) / 1024);
            memory.put("commited", (commitedVirtualMemorySize / 1024) / 1024);
            memory.put("used", (takenMemory / 1024) / 1024);

            answer.put("memory", memory);


        } catch (Exception e) {
            answer = new JSONObject();
            answer.put("status", "error");
            answer.put("info", "Error: " + e.getMessage());
        }

        return answer.toString();
    }

    /**
     * Reports the same five counters for each of the three pools from TaskThreadPoolManager. Each
     * counter is a separate read of a pool that keeps running, so the numbers for one pool may
     * come from slightly different moments.
     */
    private String getThreadStatus() {

        JSONObject answer = new JSONObject();

        answer.put("status", "success");

        JSONObject senderThreads = new JSONObject();

        senderThreads.put("active", TaskThreadPoolManager.getSenderThreads().getActiveCount());
        senderThreads.put("poolSize", TaskThreadPoolManager.getSenderThreads().getPoolSize());
        senderThreads.put("completedTasks", TaskThreadPoolManager.getSenderThreads().getCompletedTaskCount());
        senderThreads.put("taskCount", TaskThreadPoolManager.getSenderThreads().getTaskCount());
        senderThreads.put("corePoolSize", TaskThreadPoolManager.getSenderThreads().getCorePoolSize());

        answer.put("senderThreads", senderThreads);


        JSONObject transportThreads = new JSONObject();

        transportThreads.put("active", TaskThreadPoolManager.getTransportThreads().getActiveCount());
        transportThreads.put("poolSize", TaskThreadPoolManager.getTransportThreads().getPoolSize());
        transportThreads.put("completedTasks", TaskThreadPoolManager.getTransportThreads().getCompletedTaskCount());
        transportThreads.put("taskCount", TaskThreadPoolManager.getTransportThreads().getTaskCount());
        transportThreads.put("corePoolSize", TaskThreadPoolManager.getTransportThreads().getCorePoolSize());

        answer.put("transportThreads", transportThreads);


        JSONObject workerThreads = new JSONObject();

        workerThreads.put("active", TaskThreadPoolManager.getWorkerThreads().getActiveCount());
        workerThreads.put("poolSize", TaskThreadPoolManager.getWorkerThreads().getPoolSize());
        workerThreads.put("completedTasks", TaskThreadPoolManager.getWorkerThreads().getCompletedTaskCount());
        workerThreads.put("taskCount", TaskThreadPoolManager.getWorkerThreads().getTaskCount());
        workerThreads.put("corePoolSize", TaskThreadPoolManager.getWorkerThreads().getCorePoolSize());

        answer.put("workerThreads", workerThreads);


        return answer.toString();
    }

    /**
     * Totals streams and viewers across every application. Each application's size counts as its
     * number of streams, and viewers are summed stream by stream. For example, two applications
     * whose streams hold 3 and 5 viewers, and 1 and 0 viewers, give a streamCount of 4 and a
     * viewerCount of 9.
     */
    private String getServerStats() {

        JSONObject answer = new JSONObject();

        answer.put("status", "success");

        int streamCount = 0;
        int viewersCount = 0;

        for (int i = 0; i < StreamingServerCore.ref.getApplications().size(); i++) {

            streamCount = streamCount + StreamingServerCore.ref.getApplications().get(i).size();

            for (int k = 0; k < StreamingServerCore.ref.getApplications().get(i).size(); k++) {

                viewersCount = viewersCount + StreamingServerCore.ref.getApplications().get(i).get(k).getViewersCount();

            }
        }


        answer.put("streamCount", streamCount);
        answer.put("viewerCount", viewersCount);
        // Uptime is the number of milliseconds since Main's recorded start date, for example 90000
        // after a minute and a half.
        answer.put("uptime", System.currentTimeMillis() - Main.getStartDate().getTime());

        return answer.toString();
    }

    /**
     * Collects the application names in the registry's index order. With no applications, the
     * reply carries an empty list and a size of 0.
     */
    private String getApplicationList() {

        JSONObject answer = new JSONObject();

        answer.put("status", "success");

        String[] appList = new String[StreamingServerCore.ref.getApplications().size()];

        for (int i = 0; i < StreamingServerCore.ref.getApplications().size(); i++) {

            appList[i] = StreamingServerCore.ref.getApplications().get(i).getApplicationName();

        }

        answer.put("applicationList", appList);
        answer.put("applicationListSize", appList.length);

        return answer.toString();
    }

    /**
     * Lists the streams of the application named by the third path item. Each entry holds the
     * stream name, viewer count, outbound and inbound average bandwidth, and start time in epoch
     * milliseconds.
     */
    private String getStreamsList(HTTPRequestMapper mapper) {


        JSONObject answer = new JSONObject();

        answer.put("status", "success");


        // A missing third item gives "no application name was specified", and an unknown name
        // gives a failure that quotes it. Both failures rebuild the reply from scratch, which
        // drops the status "success" set above.
        if (mapper.getNextItem().getNextItem().getNextItem() != null) {

            String appName = mapper.getNextItem().getNextItem().getNextItem().getItemName();

            VideoApplication videoApp = StreamingServerCore.ref.getApplications().getByName(appName);

            if (videoApp != null) {

                int arraySize = 0;

                JSONArray streamArray = new JSONArray();

                for (int i = 0; i < videoApp.size(); i++) {

                    // Checks the index again against the current size and skips null slots. So
                    // arraySize counts only the entries actually added and can be smaller than
                    // videoApp.size().
                    if (i > videoApp.size() - 1 || videoApp.get(i) == null) {
                        continue;
                    }

                    arraySize++;

                    JSONObject item = new JSONObject();

                    item.put("streamName", videoApp.get(i).getStreamName());
                    item.put("viewersCount", videoApp.get(i).getViewersCount());
                    // Outbound bandwidth is measured on the stream itself, while inbound bandwidth
                    // comes from its source connection.
                    item.put("outboundBandwidth", videoApp.get(i).getBWUnit().getAverageBandwidth());
                    item.put("inboundBandwidth", videoApp.get(i).getSourceConnection().getBWUnit().getAverageBandwidth());
                    item.put("startTime", videoApp.get(i).getStartDate().getTime());
                    streamArray.put(item);

                }

                answer.put("applicationName", appName);
                answer.put("streamsList", streamArray);
                answer.put("streamsListSize", arraySize);


            } else {
                answer = new JSONObject();
                answer.put("status", "failed");
                answer.put("info", "no application called \"" + appName + "\" was found");
            }


        } else {
            answer = new JSONObject();
            answer.put("status", "failed");
            answer.put("info", "no application name was specified");
        }

        return answer.toString();
    }

    /**
     * Summarizes one application: its stream count plus the sums, over its streams, of viewers and
     * of outbound and inbound average bandwidth. The name checks and failure replies match those
     * of the streams list.
     */
    private String getApplication(HTTPRequestMapper mapper) {

        JSONObject answer = new JSONObject();

        answer.put("status", "success");


        if (mapper.getNextItem().getNextItem().getNextItem() != null) {

            String appName = mapper.getNextItem().getNextItem().getNextItem().getItemName();

            VideoApplication videoApp = StreamingServerCore.ref.getApplications().getByName(appName);

            if (videoApp != null) {

                answer.put("applicationName", videoApp.getApplicationName());
                answer.put("streamsCount", videoApp.size());


                int viewersCount = 0;
                long outboundBandwidth = 0;
                long inboundBandwidth = 0;

                for (int i = 0; i < videoApp.size(); i++) {

                    viewersCount = viewersCount + videoApp.get(i).getViewersCount();
                    // Each stream's average is cast to long before it is added. If the averages
                    // are fractional, the fractions are dropped stream by stream: 1.9 and 2.9 add
                    // up to 3, not 4.8.
                    outboundBandwidth = outboundBandwidth + (long) videoApp.get(i).getBWUnit().getAverageBandwidth();
                    inboundBandwidth = inboundBandwidth + (long) videoApp.get(i).getSourceConnection().getBWUnit().getAverageBandwidth();

                }

                answer.put("viewersCount", viewersCount);
                answer.put("outboundBandwidth", outboundBandwidth);
                answer.put("inboundBandwidth", inboundBandwidth);

            } else {
                answer = new JSONObject();
                answer.put("status", "failed");
                answer.put("info", "no application called \"" + appName + "\" was found");
            }


        } else {
            answer = new JSONObject();
            answer.put("status", "failed");
            answer.put("info", "no application name was specified");
        }


        return answer.toString();
    }

    /**
     * Details one stream chosen by the application and stream names in the third and fourth items.
     * The reply holds viewers, start time and outbound bandwidth, plus a source object that
     * describes the publishing connection and nests its metadata. Checks run in path order, so the
     * first missing or unknown item decides the failure message.
     */
    private String getStreamData(HTTPRequestMapper mapper) {

        JSONObject answer = new JSONObject();

        answer.put("status", "success");


        if (mapper.getNextItem().getNextItem().getNextItem() != null) {

            String appName = mapper.getNextItem().getNextItem().getNextItem().getItemName();

            VideoApplication videoApp = StreamingServerCore.ref.getApplications().getByName(appName);

            if (videoApp != null) {

                // The stream name is null when there is no fourth item, which leads to the "no
                // streamName name was specified" reply below.
                String streamName = mapper.getNextItem().getNextItem().getNextItem().getNextItem() != null ? mapper.getNextItem().getNextItem().getNextItem().getNextItem().getItemName() : null;

                if (streamName != null) {

                    VideoStream stream = videoApp.getVideoStreamByName(streamName);

                    if (stream != null) {

                        answer.put("status", "success");
                        answer.put("streamName", streamName);
                        answer.put("viewers", stream.getViewersCount());
                        answer.put("startTime", stream.getStartDate().getTime());
                        answer.put("applicationName", stream.getVideoApplication().getApplicationName());
                        answer.put("outboundBandwidth", stream.getBWUnit().getAverageBandwidth());

                        JSONObject source = new JSONObject();

                        source.put("state", stream.getSourceConnection().getVideoState());
                        source.put("type", stream.getSourceConnection().getSourceType());

                        // Received bytes are reported in whole mebibytes, using the same
                        // truncating division as the server-load memory figures.
                        source.put("receivedData", ((stream.getSourceConnection().getReceivedBytes() / 1024) / 1024));
                        source.put("receivedVideoPackets", stream.getSourceConnection().getReceivedVPackets());
                        source.put("receivedAudioPackets", stream.getSourceConnection().getReceivedAPackets());
                        source.put("firstPacketTime", stream.getSourceConnection().getConnectionStartTime());
                        source.put("lastPacketDeltaTime", stream.getSourceConnection().getLastAbsoluteTimestamp());
                        // Turns the transport task's health flag into the text "OK!" or "Dead!".
                        source.put("transportThreadStatus", stream.getSourceConnection().getTransportTask().isHealthy() ? "OK!" : "Dead!");
                        source.put("inboundBandwidth", stream.getSourceConnection().getBWUnit().getAverageBandwidth());

                        JSONObject metadata = new JSONObject();

                        metadata.put("width", stream.getSourceConnection().getMetaData().getWidth());
                        metadata.put("height", stream.getSourceConnection().getMetaData().getHeight());
                        metadata.put("fps", stream.getSourceConnection().getMetaData().getFrameRate());
                        metadata.put("videoCodec", stream.getSourceConnection().getMetaData().getVideoCodecType());
                        metadata.put("audioCodec", stream.getSourceConnection().getMetaData().getSoundCodecType());
                        metadata.put("audioDataRate", stream.getSourceConnection().getMetaData().getAudioDataRate());
                        metadata.put("audioSampleRate", stream.getSourceConnection().getMetaData().getAudioSampleRate());
                        metadata.put("audioSampleSize", stream.getSourceConnection().getMetaData().getAudioSampleSize());
                        metadata.put("isVFR", stream.getSourceConnection().getMetaData().isVariableFrameRate());
                        metadata.put("encoder", stream.getSourceConnection().getMetaData().getEncoder());

                        source.put("metadata", metadata);


                        answer.put("source", source);


                    } else {
                        answer = new JSONObject();
                        answer.put("status", "failed");
                        answer.put("info", "no stream called \"" + streamName + "\" was found");
                    }


                } else {
                    answer = new JSONObject();
                    answer.put("status", "failed");
                    answer.put("info", "no streamName name was specified");
                }


            } else {
                answer = new JSONObject();
                answer.put("status", "failed");
                answer.put("info", "no application called \"" + appName + "\" was found");
            }


        } else {
            answer = new JSONObject();
            answer.put("status", "failed");
            answer.put("info", "no application name was specified");
        }


        return answer.toString();

    }

    /**
     * Lists the viewers of one stream, with each viewer's client address and connection id. The
     * application and stream are resolved from the path just as in the stream details handler.
     */
    private String getStreamViewersList(HTTPRequestMapper mapper) {

        JSONObject answer = new JSONObject();

        answer.put("status", "success");


        if (mapper.getNextItem().getNextItem().getNextItem() != null) {

            String appName = mapper.getNextItem().getNextItem().getNextItem().getItemName();

            VideoApplication videoApp = StreamingServerCore.ref.getApplications().getByName(appName);

            if (videoApp != null) {

                String streamName = mapper.getNextItem().getNextItem().getNextItem().getNextItem() != null ? mapper.getNextItem().getNextItem().getNextItem().getNextItem().getItemName() : null;

                if (streamName != null) {

                    VideoStream stream = videoApp.getVideoStreamByName(streamName);

                    if (stream != null) {

                        answer.put("status", "success");
                        answer.put("streamName", streamName);
                        // viewersListSize comes from the stream's own count, while the list is
                        // built from its connected viewers, so the two values are read separately.
                        answer.put("viewersListSize", stream.getViewersCount());

                        JSONArray list = new JSONArray();

                        CopyOnWriteArrayList<IVideoBuffer> connectedViewers = stream.getConnectedViewers();
                        // A CopyOnWriteArrayList iterator walks the list as it was when the
                        // iterator was created. Viewers who join or leave during the loop neither
                        // show up in this pass nor break it.
                        Iterator<IVideoBuffer> cachedViewers = connectedViewers.iterator();
                        cachedViewers.forEachRemaining((IVideoBuffer s) ->
                        {
                            JSONObject item = new JSONObject();
                            item.put("ip", s.getConnection().getTrueSocketAddress());
                            item.put("id", s.getConnection().getID());
                            list.put(item);
                        });

                        answer.put("viewersList", list);


                    } else {
                        answer = new JSONObject();
                        answer.put("status", "failed");
                        answer.put("info", "no stream called \"" + streamName + "\" was found");
                    }


                } else {
                    answer = new JSONObject();
                    answer.put("status", "failed");
                    answer.put("info", "no streamName name was specified");
                }


            } else {
                answer = new JSONObject();
                answer.put("status", "failed");
                answer.put("info", "no application called \"" + appName + "\" was found");
            }


        } else {
            answer = new JSONObject();
            answer.put("status", "failed");
            answer.put("info", "no application name was specified");
        }


        return answer.toString();

    }

    /**
     * Describes one viewer, found by the numeric id in the fifth path item among the stream's
     * connected viewers. Connection details come from its request headers and protocol, then
     * packet counts, timing and outbound bandwidth come from its video buffer.
     */
    private String getViewer(HTTPRequestMapper mapper) {

        JSONObject answer = new JSONObject();

        answer.put("status", "success");


        if (mapper.getNextItem().getNextItem().getNextItem() != null) {

            String appName = mapper.getNextItem().getNextItem().getNextItem().getItemName();

            VideoApplication videoApp = StreamingServerCore.ref.getApplications().getByName(appName);

            if (videoApp != null) {

                String streamName = mapper.getNextItem().getNextItem().getNextItem().getNextItem() != null ? mapper.getNextItem().getNextItem().getNextItem().getNextItem().getItemName() : null;

                if (streamName != null) {

                    VideoStream stream = videoApp.getVideoStreamByName(streamName);

                    if (stream != null) {

                        try {


                            // Both the fifth item and its name must be present; otherwise the
                            // reply is "no user id was provided".
                            if (mapper.getNextItem().getNextItem().getNextItem().getNextItem().getNextItem() != null && mapper.getNextItem().getNextItem().getNextItem().getNextItem().getNextItem().getItemName() != null) {


                                // parseInt accepts an optional sign followed by decimal digits, so
                                // "042" selects viewer 42. Input such as "abc", or a value beyond
                                // the int range, throws and is caught below.
                                int viewerID = Integer.parseInt(mapper.getNextItem().getNextItem().getNextItem().getNextItem().getNextItem().getItemName());

                                //Now get the viewer
                                CopyOnWriteArrayList<IVideoBuffer> connectedViewers = stream.getConnectedViewers();

                                IVideoBuffer videoBuffer = null;

                                Boolean found = false;

                                // A linear scan by index that compares connection ids. The first
                                // match wins and ends the loop.
                                for (int i = 0; i < connectedViewers.size(); i++) {

                                    if (connectedViewers.get(i).getConnection().getID() == viewerID) {
                                        videoBuffer = connectedViewers.get(i);
                                        found = true;
                                        break;
                                    }

                                }


                                // found and videoBuffer are set together in the loop, so either
                                // one alone would decide this branch the same way.
                                if (found && videoBuffer != null) {

                                    // Starts from a new object, so this reply carries only the
                                    // status, info and stats keys.
                                    answer = new JSONObject();
                                    answer.put("status", "success");

                                    JSONObject info = new JSONObject();

                                    info.put("id", videoBuffer.getConnection().getID());
                                    info.put("ip", videoBuffer.getConnection().getTrueSocketAddress());
                                    info.put("userAgent", videoBuffer.getConnection().getDraft().getConnectionDataHeaders().getUserAgent());
                                    info.put("originHost", videoBuffer.getConnection().getDraft().getConnectionDataHeaders().getOriginHost());
                                    info.put("protocol", videoBuffer.getConnection().getDraft().getProtocolName());

                                    JSONObject stats = new JSONObject();

                                    stats.put("senderPacketCount", videoBuffer.getSenderPacketCount());
                                    stats.put("muxerPacketCount", videoBuffer.getMuxerPacketCount());
                                    stats.put("firstPacketTime", videoBuffer.getFirstPacketTime());
                                    stats.put("lastPacketDeltaTime", videoBuffer.getLastPacketDeltaTime());
                                    stats.put("outboundBandwidth", videoBuffer.getBWUnit().getAverageBandwidth());

                                    answer.put("info", info);
                                    answer.put("stats", stats);


                                } else {
                                    answer = new JSONObject();
                                    answer.put("status", "failed");
                                    answer.put("info", "no viewer with id \"" + viewerID + "\" was found on this stream");
                                }


                            } else {
                                answer = new JSONObject();
                                answer.put("status", "failed");
                                answer.put("info", "no user id was provided");
                            }


                        } catch (NumberFormatException e) {
                            // The message quotes the raw item text that parseInt rejected, read
                            // again from the same path position.
                            answer = new JSONObject();
                            answer.put("status", "failed");
                            answer.put("info", "provided user id \"" + mapper.getNextItem().getNextItem().getNextItem().getNextItem().getNextItem().getItemName() + "\" was not of numeric type");
                        }


                    } else {
                        answer = new JSONObject();
                        answer.put("status", "failed");
                        answer.put("info", "no stream called \"" + streamName + "\" was found");
                    }


                } else {
                    answer = new JSONObject();
                    answer.put("status", "failed");
                    answer.put("info", "no streamName name was specified");
                }


            } else {
                answer = new JSONObject();
                answer.put("status", "failed");
                answer.put("info", "no application called \"" + appName + "\" was found");
            }


        } else {
            answer = new JSONObject();
            answer.put("status", "failed");
            answer.put("info", "no application name was specified");
        }


        return answer.toString();

    }

    private String getPublishAuthList(HTTPRequestMapper mapper) {

        JSONObject answer = new JSONObject();

        answer.put("status", "success");

        return answer.toString();
    }

}
