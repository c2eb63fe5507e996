/*
 * Collects statistic packages from streaming threads in a queue and regularly turns them into
 * cloud reporting packets. Producers call pushStatPackage, and a report task on a three-thread
 * scheduler drains the queue in batches of up to 250. For each package it resolves the stream key
 * through CloudService, converts bytes and milliseconds to megabytes and minutes, and hands the
 * viewer, stream and transfer lists to StatisticsManager. Two other tasks call the application's
 * onStatTimerEvent with STREAM and USAGE, each on its own period. delete stops intake, discards
 * queued packages and shuts the scheduler down.
 */
package com.nordara.storm.streaming.applications;

import com.nordara.storm.cloud.CloudService;
import com.nordara.storm.cloud.ResourceWrapper;
import com.nordara.storm.cloud.models.TransferUsed;
import com.nordara.storm.cloud.rabbitmq.models.RAWStreamPacket;
import com.nordara.storm.cloud.rabbitmq.models.RAWViewerPacket;
import com.nordara.storm.cloud.statistics.StatisticsManager;
import com.nordara.storm.cloud.statistics.models.StatsStream;
import com.nordara.storm.cloud.statistics.models.StatsViewer;
import com.nordara.storm.cloud.statistics.models.Type;
import com.nordara.storm.streaming.applications.statistics.IStatPackage;
import com.nordara.storm.streaming.applications.statistics.StatEventType;
import com.nordara.storm.streaming.applications.statistics.StreamStatPackage;
import com.nordara.storm.streaming.applications.statistics.UsageStatPackage;
import com.nordara.storm.streaming.applications.statistics.ViewerStatPackage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controller for Cloud Statistic
 */
public class CloudStatisticsController {

    /**
     * Compile-time switches: with DEBUG_OUTPUT true, the report task prints every converted packet
     * to standard output; with TEST_MODE true, startTimers would schedule nothing.
     */
    private static final boolean DEBUG_LOG = false;
    private static final boolean DEBUG_OUTPUT = true;
    private static final boolean TEST_MODE = false;
    /**
     * Three threads, so the report task and the two stat ticks can run at the same time instead of
     * waiting on one another.
     */
    private final ScheduledExecutorService executorService;

    /**
     * Handles of the three scheduled tasks, kept so delete can cancel them; they are null before
     * startTimers runs and again after delete.
     */
    private ScheduledFuture<?> reportExecutor;
    private ScheduledFuture<?> streamStatExecutor;
    private ScheduledFuture<?> viewerStatExecutor;
    private Logger logger;
    private ICloudApplication application;

    /**
     * Periods in seconds, replaced in the constructor by the application's cloud MQTT settings;
     * scheduleAtFixedRate throws IllegalArgumentException for a period of zero or less, so each
     * must be positive.
     */
    private int usageStatFrequency = 1;
    private int streamStatFrequency = 1;
    private int reportFrequency = 1;
    /**
     * Volatile so a delete on one thread is seen by producers calling pushStatPackage on other
     * threads; isRemoving is set at the start of delete and isRemoved at its end.
     */
    private volatile boolean isRemoved = false;
    private volatile boolean isRemoving = false;
    /**
     * Running sum of raw bytes from TRANSFER_USAGE packages whose stream key resolved; only the
     * report task writes it.
     */
    private long totalBytesSend = 0;

    /**
     * Unbounded FIFO shared between producer threads and the report task; delete sets it to null.
     */
    private BlockingQueue<IStatPackage> statPackages;

    public CloudStatisticsController(ICloudApplication application) {
        this.application = application;
        this.statPackages = new LinkedBlockingQueue<>();
        // The periods must be read before startTimers below, because scheduling uses them; with
        // zero initial delay, the first report and both ticks may run before the constructor
        // returns.
        usageStatFrequency = application.getCloudMQTTSettings().getUsageStatsFrequency();
        streamStatFrequency = application.getCloudMQTTSettings().getStreamStatsFrequency();
        reportFrequency = application.getCloudMQTTSettings().getReportFrequency();
        executorService =
                Executors.newScheduledThreadPool(3);
        logger = LogManager.getLogger(CloudOriginApplication.class);

        logger.info("Starting CloudStatistic Manager for: " + application.getName()
                + " | Report Frequency: " + reportFrequency + "/s" + " | Stat Frequency: " + usageStatFrequency);
        startTimers();
    }

    public void startTimers() {

        if (!TEST_MODE) {

            // Keeps draining while the queue is non-empty, so one run sends a backlog as
            // consecutive batches; for example, 600 queued packages become batches of 250, 250 and
            // 100.
            reportExecutor = executorService.scheduleAtFixedRate(() -> {
                try {
                    while (peekStatPackage() != null) {
                        // New lists for each batch; each one is passed to StatisticsManager even
                        // if it stayed empty.
                        List<RAWViewerPacket> viewerBatchList = new ArrayList<>();
                        List<RAWStreamPacket> streamBatchlist = new ArrayList<>();
                        List<TransferUsed> transferBatchList = new ArrayList<>();

                        /** Send max N packets in one batch **/
                        for (int statCount = 0; statCount < 250; statCount++) {
                            IStatPackage statPackage = pollStatPackage();
                            // Another caller of pollStatPackage, or delete clearing the queue, can
                            // empty it between the peek and this poll; a null here ends the batch
                            // early.
                            if (statPackage == null) {
                                break;
                            }

                            if (statPackage != null) {
                                // A break inside a case leaves only the switch, so a package whose
                                // stream key CloudService cannot resolve is dropped after being
                                // polled, and the loop moves on to the next package.
                                switch (statPackage.getStatType()) {

                                    case VIEWER_UPDATE: {

                                        // The cast relies on VIEWER_UPDATE and VIEWER_END packages
                                        // being ViewerStatPackage instances; any other class
                                        // throws ClassCastException, and the outer catch then ends
                                        // this run.
                                        ViewerStatPackage viewerStatPackage = (ViewerStatPackage) statPackage;

                                        ResourceWrapper wrapper = CloudService.getStream(viewerStatPackage.getStreamKey());
                                        // A key the cloud no longer knows (its stream was deleted there) has no cloud to report to.
                                        if (wrapper == null) break;

                                        // Data usage is divided by 1024 twice to give megabytes,
                                        // e.g. 3,145,728 becomes 3.0; createViewerModel takes the
                                        // esID before the cloud id.
                                        StatsViewer statsViewer = StatisticsManager.createViewerModel(
                                                viewerStatPackage.getEsID(),
                                                wrapper.getCloud().getCloudId(),
                                                viewerStatPackage.getDevice(),
                                                viewerStatPackage.getDataUsage() / 1024.0f / 1024.0f,
                                                viewerStatPackage.getIPAddress(),
                                                viewerStatPackage.getCurrentTime(),
                                                wrapper.getStream());

                                        // Viewer updates go out as Type.UPDATE; VIEWER_END builds
                                        // the same model but adds the end time and sends
                                        // Type.FINISH.
                                        viewerBatchList.add(new RAWViewerPacket(Type.UPDATE, statsViewer));

                                        if (DEBUG_OUTPUT) {
                                            System.out.println("\n======= VIEWER_UPDATE =======");
                                            System.out.println("streamKey: " + viewerStatPackage.getStreamKey());
                                            System.out.println("ID: " + statsViewer.getEsId());
                                            System.out.println("Client IP: " + statsViewer.getClientIp());
                                            System.out.println("startTime: " + statsViewer.getStartTime());
                                            System.out.println("dataUsage: " + statsViewer.getDataUsageMb());
                                            System.out.println("============================");
                                        }
                                        break;
                                    }

                                    case VIEWER_END: {

                                        ViewerStatPackage viewerStatPackage = (ViewerStatPackage) statPackage;

                                        ResourceWrapper wrapper = CloudService.getStream(viewerStatPackage.getStreamKey());
                                        if (wrapper == null) break;

                                        StatsViewer statsViewer = StatisticsManager.createViewerModel(
                                                viewerStatPackage.getEsID(),
                                                wrapper.getCloud().getCloudId(),
                                                viewerStatPackage.getDevice(),
                                                viewerStatPackage.getDataUsage() / 1024.0f / 1024.0f,
                                                viewerStatPackage.getIPAddress(),
                                                viewerStatPackage.getCurrentTime(),
                                                wrapper.getStream());

                                        /** Set End Time **/

                                        statsViewer.setEndTime(viewerStatPackage.getEndTime());
                                        viewerBatchList.add(new RAWViewerPacket(Type.FINISH, statsViewer));

                                        if (DEBUG_OUTPUT) {
                                            System.out.println("\n======= VIEWER_END =======");
                                            System.out.println("streamKey: " + viewerStatPackage.getStreamKey());
                                            System.out.println("ID: " + statsViewer.getEsId());
                                            System.out.println("Client IP: " + statsViewer.getClientIp());
                                            System.out.println("startTime: " + statsViewer.getStartTime());
                                            System.out.println("endTime: " + statsViewer.getEndTime());
                                            System.out.println("dataUsage: " + statsViewer.getDataUsageMb());
                                            System.out.println("============================");
                                        }
                                        break;
                                    }

                                    case STREAM_UPDATE: {

                                        StreamStatPackage streamStatPackage = (StreamStatPackage) statPackage;

                                        ResourceWrapper wrapper = CloudService.getStream(streamStatPackage.getStreamKey());
                                        if (wrapper == null) break;

                                        // createStreamModel takes the cloud id before the esID,
                                        // the reverse of createViewerModel. Bandwidth and traffic
                                        // are divided by 1024 twice, and the duration is divided
                                        // by 60000 to turn milliseconds into minutes, e.g. 90,000
                                        // becomes 1.5.
                                        StatsStream stream = StatisticsManager.createStreamModel(
                                                wrapper.getCloud().getCloudId(),
                                                streamStatPackage.getEsID(),
                                                streamStatPackage.getAverageBandwidth() / 1024.0f / 1024.0f,
                                                streamStatPackage.getCurrentBandwidth() / 1024.0f / 1024.0f,
                                                streamStatPackage.getTotalTraffic() / 1024.0f / 1024.0f,
                                                streamStatPackage.getDuration() / 60000.0f,
                                                streamStatPackage.getViewers(),
                                                streamStatPackage.getViewersOnline(),
                                                streamStatPackage.getStartTime(),
                                                wrapper.getStream());

                                        // Running streams are reported as UPDATE; the STREAM_END
                                        // case repeats this conversion, sets the end time and
                                        // sends FINISH.
                                        streamBatchlist.add(new RAWStreamPacket(Type.UPDATE, stream));

                                        if (DEBUG_OUTPUT) {
                                            System.out.println("\n======= STREAM_UPDATE =======");
                                            System.out.println("uniq: " + stream.getEsId());
                                            System.out.println("startTime: " + stream.getStartTime());
                                            System.out.println("currBW: " + stream.getCurrentBandwidth());
                                            System.out.println("avgBW: " + stream.getAvgBandwidth());
                                            System.out.println("totalTraffic: " + stream.getTotalTraffic());
                                            System.out.println("viewersOnline: " + stream.getViewersOnline());
                                            System.out.println("viewers: " + stream.getViewers());
                                            System.out.println("============================");
                                        }
                                        break;
                                    }

                                    case STREAM_END: {

                                        StreamStatPackage streamStatPackage = (StreamStatPackage) statPackage;

                                        ResourceWrapper wrapper = CloudService.getStream(streamStatPackage.getStreamKey());
                                        if (wrapper == null) break;

                                        StatsStream stream = StatisticsManager.createStreamModel(
                                                wrapper.getCloud().getCloudId(),
                                                streamStatPackage.getEsID(),
                                                streamStatPackage.getAverageBandwidth() / 1024.0f / 1024.0f,
                                                streamStatPackage.getCurrentBandwidth() / 1024.0f / 1024.0f,
                                                streamStatPackage.getTotalTraffic() / 1024.0f / 1024.0f,
                                                streamStatPackage.getDuration() / 60000.0f,
                                                streamStatPackage.getViewers(),
                                                streamStatPackage.getViewersOnline(),
                                                streamStatPackage.getStartTime(),
                                                wrapper.getStream());


                                        /** Set End Time **/
                                        stream.setEndTime(streamStatPackage.getEndTime());

                                        streamBatchlist.add(new RAWStreamPacket(Type.FINISH, stream));

                                        if (DEBUG_OUTPUT) {
                                            System.out.println("\n======= STREAM_END =======");
                                            System.out.println("startTime: " + stream.getStartTime());
                                            System.out.println("endTime: " + stream.getEndTime());
                                            System.out.println("currBW: " + stream.getCurrentBandwidth());
                                            System.out.println("avgBW: " + stream.getAvgBandwidth());
                                            System.out.println("totalTraffic: " + stream.getTotalTraffic());
                                            System.out.println("viewersOnline: " + stream.getViewersOnline());
                                            System.out.println("============================");
                                        }
                                        break;
                                    }

                                    case TRANSFER_USAGE: {

                                        UsageStatPackage usageStatPackage = (UsageStatPackage) statPackage;

                                        ResourceWrapper wrapper = CloudService.getStream(usageStatPackage.getStreamKey());
                                        if (wrapper == null) break;
                                        // Added before the conversion, so totalBytesSend stays in
                                        // raw units, and only for packages whose stream resolved.
                                        totalBytesSend += usageStatPackage.getDataUsage();

                                        // One transfer record per package, carrying the cloud id
                                        // and the usage in megabytes; records are not merged per
                                        // cloud here.
                                        TransferUsed transferUsed = new TransferUsed(
                                                wrapper.getCloud().getCloudId(),
                                                usageStatPackage.getDataUsage() / 1024.0f / 1024.0f);

                                        transferBatchList.add(transferUsed);

                                        if (DEBUG_OUTPUT) {
                                            System.out.println("\n======= TRANSFER_USAGE =======");
                                            System.out.println("cloudID: " + transferUsed.getCloudId());
                                            System.out.println("DataUsageMb: " + transferUsed.getDataUsageMb());
                                            System.out.println("============================");
                                        }

                                        break;
                                    }

                                }
                            }
                        }

                        // Sends this batch's three lists in this order; if one call throws, the
                        // rest of the run is abandoned, and packages already polled into this
                        // batch are not put back in the queue.
                        StatisticsManager.batchStream(streamBatchlist);
                        StatisticsManager.batchViewer(viewerBatchList);
                        StatisticsManager.batchTransferUsed(transferBatchList);
                    }
                } catch (Exception e) {
                    // This catch keeps reporting alive: scheduleAtFixedRate suppresses every later
                    // run of a task that throws, so one failed batch would otherwise stop all
                    // future reports.
                    logger.error("Error while sending statistics batch", e);
                }
            }, 0, reportFrequency, TimeUnit.SECONDS);


            // Raises StatEventType.STREAM on the application every streamStatFrequency seconds;
            // the catch keeps the schedule running after a failure.
            streamStatExecutor = executorService.scheduleAtFixedRate(() -> {

                try {
                    long startTime = System.currentTimeMillis();
                    application.onStatTimerEvent(StatEventType.STREAM);
                    long elapsedTime = System.currentTimeMillis() - startTime;
                } catch (Exception e) {
                    logger.error("Error in stream stat timer event", e);
                }

            }, 0, streamStatFrequency, TimeUnit.SECONDS);


            // Raises StatEventType.USAGE every usageStatFrequency seconds, with the same failure
            // handling as the stream tick.
            viewerStatExecutor = executorService.scheduleAtFixedRate(() -> {

                try {
                    long startTime = System.currentTimeMillis();
                    application.onStatTimerEvent(StatEventType.USAGE);
                    long elapsedTime = System.currentTimeMillis() - startTime;
                } catch (Exception e) {
                    logger.error("Error in usage stat timer event", e);
                }

            }, 0, usageStatFrequency, TimeUnit.SECONDS);
        }
    }


    public boolean pushStatPackage(IStatPackage statPackage) {
        // Reads the field once into a local, so a delete that sets it to null between the check
        // and the add cannot cause a NullPointerException here.
        BlockingQueue<IStatPackage> packages = statPackages;
        // Returns false once delete has begun; otherwise add on this unbounded queue succeeds and
        // returns true. A package added just before delete clears the queue is discarded with the
        // rest.
        return packages != null && !isRemoving && !isRemoved ? packages.add(statPackage) : false;
    }

    public IStatPackage pollStatPackage() {
        // Non-blocking; returns null when the queue is empty. This method and peekStatPackage read
        // the field directly, so they are meant for use before delete sets it to null.
        return statPackages.poll();
    }

    public IStatPackage peekStatPackage() {
        return statPackages.peek();
    }

    public void delete() {
        // The order matters: the flag goes first so that pushStatPackage refuses new packages,
        // then queued packages are discarded without being reported, then the tasks and scheduler
        // are stopped.
        isRemoving = true;
        this.application = null;
        if (statPackages != null) {
            statPackages.clear();
            statPackages = null;
        }

        if (viewerStatExecutor != null && !viewerStatExecutor.isDone()) {
            // cancel(true) interrupts a task that is running; the isDone checks skip tasks that
            // have already finished or been cancelled.
            viewerStatExecutor.cancel(true);
        }

        if (streamStatExecutor != null && !streamStatExecutor.isDone()) {
            streamStatExecutor.cancel(true);
        }

        if (reportExecutor != null && !reportExecutor.isDone()) {
            reportExecutor.cancel(true);
        }
        viewerStatExecutor = null;
        streamStatExecutor = null;
        reportExecutor = null;

        // shutdown lets a running task finish; shutdownNow, called after the five-second wait or
        // on interruption, interrupts whatever is still running.
        executorService.shutdown();
        try {
            if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
        }

        // Set only after the scheduler wait, so it marks a completed teardown rather than a
        // requested one.
        isRemoved = true;
    }
}
