/*
 * Runs one external ffmpeg process that reads a source stream over RTMP and publishes a transcoded
 * copy into a target stream, following the state of both pipelines. The constructor checks the
 * licensed task limit, subscribes to both pipelines and registers with FFMPEGManager; stream
 * status notifications then drive start, stop and shutdown. start fills the configured command
 * template through prepareCommand and launches run on a new thread, which spawns the process and
 * drains its stdout and stderr into a bounded queue. shutdown stops everything, unregisters the
 * unit and drops its references.
 */
package com.nordara.storm.ffmpeg;

import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.storm.Config;
import com.nordara.storm.configs.TranscoderPresetItem;
import com.nordara.storm.configs.VHostSettings;
import com.nordara.storm.licensing.LicenseManager;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.applications.notification.INotification;
import com.nordara.storm.streaming.applications.notification.NotificationType;
import com.nordara.storm.streaming.applications.notification.StreamStatusUpdateNotification;
import com.nordara.storm.streaming.authorization.AuthMethod;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.PipelineState;
import com.nordara.storm.streaming.pipeline.listeners.IStreamUpdateListener;
import com.nordara.utilities.time.TimeFormatter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FFMPEGUnit implements IStreamUpdateListener, Runnable {

    private static final boolean DISABLED = false;

    /**
     * Shared by all units so each created unit gets a distinct id, the first being 1; units
     * refused by the task limit take no id.
     */
    private static AtomicInteger lastTaskID = new AtomicInteger(0);

    private int id;
    private Process ffmpegProcess;
    private IStreamPipeline sourceStream;
    /**
     * Last state seen for each stream; onStreamChange returns early when a notification repeats
     * it, so repeated notifications do not restart the unit or shut it down twice.
     */
    private PipelineState sourceLastState;
    private IStreamPipeline targetStream;
    private PipelineState targetLastState;
    private IApplication application;
    private TranscoderPresetItem presetItem;
    /**
     * Holds up to 1000 timestamped lines of ffmpeg output; when it is full the reader threads drop
     * the oldest line to make room.
     */
    private BlockingQueue<String> outputQueue;
    /**
     * Set before prepareCommand and cleared on a URL failure, on AWAITING, at shutdown and when
     * run ends. The reader threads stop reading once it is false, and start only launches while it
     * is false.
     */
    private volatile boolean isRunning = false; // Flaga do zatrzymywania procesów
    private Logger logger;
    private String command;
    private String[] commandArguments;
    private Thread executionThread;
    private Object synchObject = new Object();
    /**
     * isDeleting is set at the start of shutdown and isDeleted at its end; either one makes
     * onStreamChange return at once.
     */
    private volatile boolean isDeleting = false;
    private volatile boolean isDeleted = false;

    /**
     * When the task limit is reached the constructor only logs a warning, leaving the unit without
     * id, streams, queue, listeners or registration. Otherwise it starts transcoding right away
     * only if the source pipeline's source is already PUBLISHED; in other cases a later PUBLISHED
     * or NOT_PUBLISHED notification starts it.
     */
    public FFMPEGUnit(IStreamPipeline originalStream, IStreamPipeline targetStream, TranscoderPresetItem presetItem) {
        logger = LogManager.getLogger(FFMPEGUnit.class);

        if(this.isTranscodingAllowed()) {
            this.id = lastTaskID.incrementAndGet();
            this.sourceStream = originalStream;
            this.application = originalStream.getApplication();
            this.sourceLastState = originalStream.getState();
            this.targetStream = targetStream;
            this.targetLastState = targetStream.getState();
            this.presetItem = presetItem;
            this.outputQueue = new LinkedBlockingQueue<>(1000);

            this.logger.info("Transcoder ID: "+this.id+" for streamKey: "+originalStream.getStreamKey() + " has been created!");
            this.sourceStream.addStreamUpdateListener(this);
            this.targetStream.addStreamUpdateListener(this);
            FFMPEGManager.registerFFMPEGTask(this); // Register FFMPEG Task as active
            this.executionThread = new Thread(this);
            this.executionThread.setName("FFMPEG Unit Thread: "+id);
            this.logger.info("Thread for: "+this.id+" has been created!");

            if(this.sourceStream.getSource() != null && this.sourceStream.getSource().getState().equals(PipelineState.PUBLISHED)) {
                this.start();
            }

        } else {
            this.logger.warn("Max transcoding task has been reached!");
        }
    }

    @Override
    public void onStreamChange(INotification notification) {
        if(isDeleted || isDeleting) return;

        if(notification.getType().equals(NotificationType.ON_STREAM_STATUS_UPDATE)) {
            StreamStatusUpdateNotification streamUpdate = (StreamStatusUpdateNotification) notification;
            IStreamPipeline videoStream = streamUpdate.getStream();
            PipelineState pipelineState = streamUpdate.getStreamState();

            if (videoStream != null) {
                // Any notification whose stream key differs from the source's is handled as a
                // target update, since the unit listens only to these two pipelines.
                if (videoStream.getStreamKey().equals(this.sourceStream.getStreamKey())) {
                    if (this.sourceLastState == pipelineState) {
                        return;
                    } else {
                        this.sourceLastState = pipelineState;
                    }

                    switch (pipelineState) {
                        case CLOSED:
                        case CLOSING:
                        case TERMINATED:
                            // Shutdown ffmpeg task
                            this.shutdown();
                            break;
                        // AWAITING stops the process but keeps the unit registered and subscribed,
                        // so a later PUBLISHED or NOT_PUBLISHED starts a fresh process; clearing
                        // isRunning also ends the reader loops.
                        case AWAITING:
                            if(this.ffmpegProcess != null) {
                                this.ffmpegProcess.destroy();
                            }
                            isRunning = false;
                            break;
                        // start does nothing while isRunning is true, so these cases only relaunch
                        // a stopped process.
                        case PUBLISHED:
                            this.start();
                            break;
                        case NOT_PUBLISHED:
                            this.start();
                            break;
                    }
                } else {
                    if (this.targetLastState == pipelineState) {
                        return;
                    } else {
                        this.targetLastState = pipelineState;
                    }

                    // Only terminal target states act here, and unlike the source branch
                    // HIBERNATED also ends the unit; other target states are only recorded.
                    switch (pipelineState) {
                        case CLOSED:
                        case CLOSING:
                        case TERMINATED:
                        case HIBERNATED:
                            // This stream has closed... Shutdown ffmpeg task
                            this.shutdown();
                            break;
                    }
                }

            } else {
                this.logger.error("Malformed notification: null / " + pipelineState);
            }
        }
    }

    /**
     * Turns the configured command template into the final argument list. The template is split on
     * single spaces before any placeholder is filled, so each placeholder must sit inside one
     * argument, and a value containing spaces still stays one argument. A missing placeholder is
     * only logged and the command is used without it. A failure to build the RTMP URLs clears
     * isRunning so that start does not launch the process.
     */
    public void prepareCommand() {
        this.command = Config.getTranscoderSettings().getFFMPEGCommand();
        // Each "-f flv" gains the -rtmp_flashver option, which ffmpeg's RTMP client sends as its
        // flash version string.
        this.command = this.command.replace("-f flv", "-f flv -rtmp_flashver storm");
        this.commandArguments = this.command.split(" ");

        try {
            // Prepare source URL
            String sourceURL = this.createStreamAccessURL(this.sourceStream);

            // Prepare target URL
            String targetURL = this.createStreamAccessURL(this.targetStream);

            // Replace source input
            if (this.command.indexOf("${SOURCE_INPUT}") < 0) {
                this.logger.error("${SOURCE_INPUT} has not been found in the FFMPEG Command!");
            } else {
                this.replacePlaceholder("${SOURCE_INPUT}", sourceURL);
            }

            // Replace stream output
            if (this.command.indexOf("${STREAM_OUTPUT}") < 0) {
                this.logger.error("${STREAM_OUTPUT} has not been found in the FFMPEG Command!");
            } else {
                this.replacePlaceholder("${STREAM_OUTPUT}", targetURL);
            }

            // Replace output-width
            if (this.command.indexOf("${OUTPUT_WIDTH}") < 0) {
                this.logger.error("${OUTPUT_WIDTH} has not been found in the FFMPEG Command!");
            } else {
                // Calculate the output-width (for non-strict-resolution)
                int outputWidth = this.presetItem.getVideoWidth();

                // Width follows the source aspect ratio at the preset height, multiplying before
                // the integer division so the fraction is kept until the end. A 1366x768 source at
                // preset height 480 gives 480*1366/768 = 853, which is odd and becomes 854. A zero
                // source height throws ArithmeticException, which this method does not catch.
                if(!this.presetItem.isStrictResolution()) { // Adjust output width based on the aspect ratio of the source stream data
                    int originalWidth = this.sourceStream.getStreamMetaData().getWidth();
                    int originalHeight = this.sourceStream.getStreamMetaData().getHeight();
                    outputWidth = this.presetItem.getVideoHeight() * originalWidth / originalHeight;

                    if(outputWidth % 2 != 0) { // if outputWidth is odd, adjust by adding one pixel
                        outputWidth += 1;
                    }
                }

                this.replacePlaceholder("${OUTPUT_WIDTH}", String.valueOf(outputWidth));
            }

            // Replace output-height
            if (this.command.indexOf("${OUTPUT_HEIGHT}") < 0) {
                this.logger.error("${OUTPUT_HEIGHT} has not been found in the FFMPEG Command!");
            } else {
                this.replacePlaceholder("${OUTPUT_HEIGHT}", String.valueOf(this.presetItem.getVideoHeight()));
            }

            // Replace cpu-usage-preset
            if (this.command.indexOf("${CPU_USAGE_PRESET}") < 0) {
                this.logger.error("${CPU_USAGE_PRESET} has not been found in the FFMPEG Command!");
            } else {
                this.replacePlaceholder("${CPU_USAGE_PRESET}", presetItem.getCPUUsagePreset());
            }

            // Replace tune
            if (this.command.indexOf("${TUNE}") < 0) {
                this.logger.error("${TUNE} has not been found in the FFMPEG Command!");
            } else {
                this.replacePlaceholder("${TUNE}", this.presetItem.getTune());
            }

        } catch (FFMPEGException e) {
            this.logger.error("FFMPEG Exception: "+e.getMessage());
            this.isRunning = false;
            return;
        }

        // Credentials embedded in RTMP URLs are masked before logging
        this.logger.info("FFMPEG Command: "+this.command.replaceAll("rtmp://[^:/@\\s]+:[^@\\s]+@", "rtmp://***:***@"));
    }

    /**
     * Keeps the logged command string and the argument array in step; only the array is passed to
     * the process.
     */
    private void replacePlaceholder(String placeholder, String value) {
        this.command = this.command.replace(placeholder, value);
        for (int i = 0; i < this.commandArguments.length; i++) {
            this.commandArguments[i] = this.commandArguments[i].replace(placeholder, value);
        }
    }

    private String createStreamAccessURL(IStreamPipeline stream) throws FFMPEGException {
        String streamURL = "";
        ArrayList<VHostSettings> vHosts = Config.getVHostSettings();
        VHostSettings rtmpVHost = null;

        for(int i = 0; i < vHosts.size(); i++) {
            VHostSettings vHost = vHosts.get(i);
            DataProtocol[] protocols = vHost.getProtocols();

            for(int j = 0; j < protocols.length; j++) {
                if(protocols[j].equals(DataProtocol.RTMP)) {
                    rtmpVHost = vHost;
                    break;
                }
            }
        }

        if(rtmpVHost != null) {
            String rtmpHost = rtmpVHost.getHost();
            if(rtmpHost.equals("*")) rtmpHost = "localhost"; // wildcard host is reached locally

            int rtmpPort = rtmpVHost.getPort();

            if(stream.getAuthData() != null && !(stream.getAuthData() != null && stream.getAuthData().getAuthMethod().equals(AuthMethod.NONE))) {
                streamURL = "rtmp://"+stream.getAuthData().getUsername()+":"+stream.getAuthData().getPassword()+"@"+rtmpHost+":"+rtmpPort+"/"+this.application.getName()+"/"+stream.getStreamKey();
            } else {
                streamURL = "rtmp://"+rtmpHost+":"+rtmpPort+"/"+this.application.getName()+"/"+stream.getStreamKey();
            }

        } else {
            throw new FFMPEGException("No RTMP host is enabled");
        }

        return streamURL;
    }

    /**
     * isRunning is set before prepareCommand so a failure inside it can clear the flag and skip
     * the launch. A new Thread is created on every launch because a Thread object can be started
     * only once.
     */
    public void start() {
        if (!this.isRunning) {
            this.isRunning = true;
            this.prepareCommand();
            if (this.isRunning) {
                this.executionThread = new Thread(this);
                this.executionThread.setName("FFMPEG Unit Thread: "+id);
                this.executionThread.start();
            }
        }
    }

    /**
     * Spawns ffmpeg and blocks until it exits, then clears isRunning so start can launch again.
     * Fields are copied into locals first because shutdown may null the logger and queue while
     * this thread still runs.
     */
    @Override
    public void run() {
        String[] commandParts = this.commandArguments;
        BlockingQueue<String> queue = this.outputQueue;
        Logger log = this.logger;
        String[] processCommand = new String[commandParts.length + 1];
        // Argument zero is the executable path from FFMPEGManager, and the template arguments
        // follow after it.
        processCommand[0] = FFMPEGManager.getFFMPEGPath(); // place path to FFMPEG

        // Copy parts of the command to the processCommand array (offset by 1)
        System.arraycopy(commandParts, 0, processCommand, 1, commandParts.length);

        ProcessBuilder processBuilder = new ProcessBuilder(processCommand);

        try {
            this.ffmpegProcess = processBuilder.start();

            // Create threads to handle stdout and stderr
            Thread outputThread = new Thread(() -> {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(this.ffmpegProcess.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null && this.isRunning) {
                        if(queue.remainingCapacity() == 0) {
                            queue.take();
                        }

                        queue.put(TimeFormatter.getCurrentFormattedTime()+" "+line);
                    }
                } catch (IOException | InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });

            Thread errorThread = new Thread(() -> {
                try (BufferedReader errorReader = new BufferedReader(new InputStreamReader(this.ffmpegProcess.getErrorStream()))) {
                    String line;
                    while ((line = errorReader.readLine()) != null && this.isRunning) {
                        if(queue.remainingCapacity() == 0) {
                            queue.take();
                        }

                        queue.put(TimeFormatter.getCurrentFormattedTime()+" "+line);
                    }
                } catch (IOException | InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });

            outputThread.start();
            errorThread.start();

            // Čakanie na dokončenie procesu
            outputThread.join();
            errorThread.join();

            int exitCode = this.ffmpegProcess.waitFor();
            log.info("Exit code for FFMPEG task: "+exitCode);

        } catch (RuntimeException e) {
            if(log != null) {
                log.error("FFMPEG RuntimeException: " + e.getMessage());
            }
        } catch (IOException e) {
            if(log != null) {
                log.error("FFMPEG IOException: " + e.getMessage());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.error("FFMPEG InterruptedException: " + e.getMessage());
        }

        this.isRunning = false;
    }

    public int getID() {
        return this.id;
    }

    public IStreamPipeline getSourceStream() {
        return this.sourceStream;
    }

    public IStreamPipeline getTargetStream() {
        return this.targetStream;
    }

    /**
     * False before the first launch, after the process exits and once destroy has taken effect.
     */
    public boolean getIfAlive() {
        return this.ffmpegProcess != null && this.ffmpegProcess.isAlive();
    }

    public BlockingQueue<String> getOutputQueue() {
        return this.outputQueue;
    }

    /**
     * A limit of -1 means no limit; otherwise the number of units registered with FFMPEGManager
     * must be below it, so with a limit of 2 and two registered units a third is refused. The
     * check runs before this unit registers itself.
     */
    private boolean isTranscodingAllowed() {
        int activeTranscodingTasks = FFMPEGManager.getTasks().size();
        int limit = LicenseManager.getMaxTranscodingTasks();

        if(limit == -1) {
            return true;
        }

        return activeTranscodingTasks < limit;
    }

    /**
     * The flags are set first so notifications arriving meanwhile are ignored and the reader
     * threads stop. Then the unit leaves both listener lists, the process is destroyed, the unit
     * is unregistered and its output dropped. References are nulled last, so after shutdown the
     * stream and queue getters return null.
     */
    public void shutdown() {
        this.logger.info("Shutting down FFMPEGUnit for stream: "+this.sourceStream.getStreamKey());
        this.isDeleting = true;
        this.isRunning = false;

        // Remove itself from listeners
        this.sourceStream.removeStreamUpdateListener(this);
        this.targetStream.removeStreamUpdateListener(this);

        // Remove task from process
        if(this.ffmpegProcess != null) {
            this.ffmpegProcess.destroy();
        }

        // Unregister FFMPEG Task as active
        FFMPEGManager.unregisterFFMPEGTask(this);

        // Clear output queue
        this.outputQueue.clear();

        // Set null for every property
        this.sourceStream = null;
        this.targetStream = null;
        this.logger = null;
        this.outputQueue = null;
        this.isDeleted = true;
    }

}
