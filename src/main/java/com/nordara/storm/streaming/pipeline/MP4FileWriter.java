/*
 * Records one source stream to an MP4 file under the application's recording path. Video and audio
 * callbacks queue packets in a media buffer and submit a writer task to the sender thread pool.
 * Packets given to createVideoPacket and createAudioPacket go into an MP4 muxer, which is built on
 * the first video packet. Byte buffers arriving at onPacketCreation collect in a fixed-size memory
 * cache, and that cache is appended to the file when it fills. Before a flush, the oldest .mp4
 * files can be pruned and a size limit checked; source state changes pause, restart or close the
 * recording.
 */
package com.nordara.storm.streaming.pipeline;

import com.nordara.media.muxer.MP4Muxer;
import com.nordara.media.muxer.containers.mp4.metadata.MP4Metadata;
import com.nordara.sockets.ISocketConnection;
import com.nordara.storm.server.ThreadPoolManager;
import com.nordara.storm.server.threads.HarnessWriter;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.applications.statistics.StatEventType;
import com.nordara.storm.streaming.containers.IAudioPacket;
import com.nordara.storm.streaming.containers.IDatapacket;
import com.nordara.storm.streaming.containers.IMediaPacket;
import com.nordara.storm.streaming.containers.IVideoPacket;
import com.nordara.storm.streaming.containers.MediaCache;
import com.nordara.storm.streaming.containers.StreamMetaData;
import com.nordara.storm.streaming.meter.BandwidthMeter;
import com.nordara.storm.streaming.pipeline.buffer.VAMediaBuffer;
import com.nordara.storm.streaming.pipeline.harness.HarnessType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MP4FileWriter implements IOutputPipeline, IMuxerPipeline {
    private int id = 0;
    private IApplication application;
    private String streamKey;
    private BandwidthMeter bwMeter;
    /**
     * Volatile because packet callbacks read it while state-change and shutdown calls change it.
     * Packets are let in only while it is PUBLISHED, and the constructor sets PUBLISHED at once,
     * so CONNECTING is replaced before any use.
     */
    private volatile PipelineState state = PipelineState.CONNECTING;

    private ITransportPipeline videoStream;
    private HarnessWriter writer;
    private int audioPacketCount = 0;
    private int videoPacketCount = 0;
    private int dataPacketCount = 0;
    /**
     * isRemoved marks that delete has run, after which onPacketCreation and further delete calls
     * return at once. isRemoving is set only when an ending source state starts the close.
     */
    volatile boolean isRemoved = false;
    volatile boolean isRemoving = false;
    /**
     * Queue between the packet callbacks and whoever polls getMediaPacketFromBuffer. delete sets
     * it to null.
     */
    private VAMediaBuffer mediaCache;
    private Object synchObject = new Object();
    /**
     * Cleared on each AWAITING or PUBLISHED state change, so the next video packet builds a fresh
     * muxer and primes the headers again.
     */
    private boolean firstPackageArrived = false;
    private MP4Muxer muxer;
    private Logger logger = LogManager.getLogger(MP4FileWriter.class);

    private String fileName;
    private String savePath;
    private int cacheSize;
    private int maxStorageSize;
    /**
     * Memory cache of muxed output bytes. The bytes from 0 to position are what the next flush
     * appends to the file.
     */
    private ByteBuffer videoCache;
    private long startTime;

    private SimpleDateFormat dateFormat;


    public MP4FileWriter(IStreamPipeline videoStream, IApplication application) {
        bwMeter = new BandwidthMeter();
        this.videoStream = videoStream;
        this.streamKey = videoStream.getStreamKey();
        this.application = application;
        this.state = PipelineState.PUBLISHED;
        // Minute resolution: writers for the same key started within one minute get the same file
        // name. Because flushes open the file in append mode, their chunks land in one file.
        dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");
        this.startTime = System.currentTimeMillis();
        this.fileName = streamKey + " " + dateFormat.format(new Date()) + ".mp4";
        // Built from the stream key, so isInsideRecordPath checks it before every write.
        this.savePath = this.application.getRecordingSettings().getRecordPath() + File.separator  + fileName;
        this.cacheSize = this.application.getRecordingSettings().getCacheSize();
        // Setting in MiB turned into bytes: a cache size of 8 allocates 8 * 1024 * 1024 = 8388608
        // bytes. The product is computed in int, so a setting of 2048 or more overflows.
        this.videoCache = ByteBuffer.allocate(cacheSize * 1024 * 1024);
        this.maxStorageSize = this.application.getRecordingSettings().getMaxStorageSize();
        this.mediaCache = new VAMediaBuffer(this, 0);
        this.writer = new HarnessWriter(this);
        logger.info("MP4FileWriter has been added to: \"" + this.application.getName() + "/" + streamKey +"\" ("+ cacheSize +" MiB)" );
    }

    @Override
    public void onVideoPacket(IVideoPacket videoPacket) {
        // After NOT_PUBLISHED, video is dropped until an AWAITING or PUBLISHED change. After
        // CLOSED it stays dropped.
        if(state.equals(PipelineState.PUBLISHED)) {
            if(!firstPackageArrived) {
                // start a new muxer and prime it with the stream's headers and last key frame
                firstPackageArrived = true;
                muxer = new MP4Muxer(new MP4Metadata(getStreamMetaData()), this,
                        videoStream.getMediaCache().getFPSAnalyser(), false, false);
                // Copies are queued, not the cached packets, because their timestamps are
                // rewritten to 0 to place them at the start of the new file. The queue order is
                // video header, key frame, audio header, then the live packet below.
                if (videoStream.getMediaCache().getVideoSeqHeader() != null) {
                    IVideoPacket videoSequenceHeader = (IVideoPacket)videoStream.getMediaCache().getVideoSeqHeader().copy();
                    videoSequenceHeader.setTimestamp(0);
                    videoSequenceHeader.setTimestampDelta(0);
                    mediaCache.add(videoSequenceHeader);
                }
                if (videoStream.getMediaCache().getLastKeyFrame() != null) {
                    IVideoPacket lastKeyFrame = (IVideoPacket)videoStream.getMediaCache().getLastKeyFrame().copy();
                    lastKeyFrame.setTimestamp(0);
                    lastKeyFrame.setTimestampDelta(0);
                    mediaCache.add(lastKeyFrame);
                }
                if (videoStream.getMediaCache().getAudioSeqHeader() != null) {
                    IAudioPacket audioSequenceHeader = (IAudioPacket)videoStream.getMediaCache().getAudioSeqHeader().copy();
                    audioSequenceHeader.setTimestamp(0);
                    audioSequenceHeader.setTimestampDelta(0);
                    mediaCache.add(audioSequenceHeader);
                }

            }
            // IDs count per kind from 1 for the life of this writer and are not reset when the
            // muxer restarts.
            videoPacketCount++;
            videoPacket.setID(videoPacketCount);
            bwMeter.addReceivedBytes(videoPacket.getPayloadSize());
            mediaCache.add(videoPacket);
            wakeWriter();
        }
    }

    @Override
    public void onAudioPacket(IAudioPacket audioPacket) {
        // Audio waits for the first video packet, so nothing enters the buffer before the muxer
        // exists and the headers are primed; the recording begins with video.
        if(state.equals(PipelineState.PUBLISHED) && firstPackageArrived) {
            audioPacketCount++;
            audioPacket.setID(audioPacketCount);
            bwMeter.addReceivedBytes(audioPacket.getPayloadSize());
            mediaCache.add(audioPacket);
            wakeWriter();
        }
    }

    @Override
    public void onDataPacket(IDatapacket dataPacket) {
    }

    @Override
    public synchronized void onPacketCreation(ByteBuffer buffer) {
        // A chunk the muxer finishes after delete has no file to go to.
        if(isRemoved) {return;}
        // Flushes first when the space left is smaller than the incoming buffer's capacity; put
        // then copies that buffer's remaining bytes. A buffer larger than the whole cache is
        // written straight to the file after the flush.
        if(videoCache.remaining() < buffer.capacity()) {dumpCacheToFile();}
        // Example with an 8 MiB cache holding 3 MiB. A 6 MiB buffer causes the flush above,
        // leaving 8 MiB free, and is then put normally. A 10 MiB buffer still exceeds 8 MiB after
        // the flush, so it goes out alone through a temporary 10 MiB cache.
        if(videoCache.remaining() < buffer.remaining()) {
            ByteBuffer cache = videoCache;
            // dumpCacheToFile reads the videoCache field, so the large buffer is placed there for
            // one flush and the original cache is put back afterwards.
            videoCache = ByteBuffer.allocate(buffer.remaining());
            videoCache.put(buffer);
            dumpCacheToFile();
            videoCache = cache;
            return;
        }
        videoCache.put(buffer);
    }

    private void dumpCacheToFile() {
        // With a storage limit and old-file removal both on, pruning runs before the space check,
        // so the freed room counts.
        if(application.getRecordingSettings().getIfMaxStorageSize() &&
                application.getRecordingSettings().getIfRemoveOldFiles()) {
            cleanDirectory();
        }
        // Without a limit the write goes ahead; with one, checkForSpace must pass. Every branch
        // clears the cache, so a refused chunk is dropped, not retried.
        if(!application.getRecordingSettings().getIfMaxStorageSize() || checkForSpace()) {
            if(!isInsideRecordPath(savePath)) {
                logger.error("Recording file for: \"" + application.getName() + "/" + streamKey +
                        "\" is outside of directory: \"" + application.getRecordingSettings().getRecordPath() + "\"");
                videoCache.clear();
                return;
            }
            logger.info("Dumping video chunk for: \""+ fileName +"\"");
            // The file is opened in append mode and closed on every flush, so each chunk is added
            // to the end of the same file.
            try (FileOutputStream fos = new FileOutputStream(savePath, true)) {
                // The array is sized from position before flip moves position to 0 and the limit
                // to the old position, so get copies exactly the bytes cached since the last
                // clear.
                byte[] byteArray = new byte[videoCache.position()];
                videoCache.flip();
                videoCache.get(byteArray);
                fos.write(byteArray);
                videoCache.clear();
            } catch (IOException e) {
                logger.error("Error while saving: \"" +
                        application.getName() + "/" + streamKey +
                        "\" recording chunk: " + e.getMessage());
                videoCache.clear();
            }
        } else {
            logger.error("Directory: \""+ application.getRecordingSettings().getRecordPath() +
                    "\" does not enough space...");
            videoCache.clear();
        }
    }

    private boolean isInsideRecordPath(String path) {
        try {
            Path base = Paths.get(application.getRecordingSettings().getRecordPath()).toAbsolutePath().normalize();
            Path target = Paths.get(path).toAbsolutePath().normalize();
            // Normalizing resolves any ".." segments in the name built from the stream key before
            // the test. Path.startsWith compares whole name elements, so a sibling directory that
            // only shares a text prefix fails. The base directory itself is refused as a target.
            return target.startsWith(base) && !target.equals(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * The limit becomes bytes as a long, because 1024L promotes the product. The cache's full
     * capacity is added, not just its filled part. Example: a 100 MiB limit is 104857600 bytes,
     * and .mp4 files of 95 MiB plus an 8 MiB cache make 103 MiB, so the check fails. An unreadable
     * directory also fails it.
     */
    public boolean checkForSpace() {
        File folder = new File(application.getRecordingSettings().getRecordPath());
        File[] listOfFiles = folder.listFiles((dir, name) -> name.endsWith(".mp4"));
        if (listOfFiles == null) {
            logger.warn("No files to deletion were found or access error");
            return false;
        }

        Arrays.sort(listOfFiles, Comparator.comparingLong(File::lastModified));
        long totalSize = 0;
        for (File file : listOfFiles) {
            totalSize += file.length();
        }
        return (maxStorageSize * 1024L * 1024L > (totalSize + videoCache.capacity()));
    }

    /**
     * Deletes the oldest .mp4 files until the total is at most the limit, skipping the file being
     * written. Example: a 100 MiB limit with files of 40, 30 and 50 MiB, oldest first, totals 120
     * MiB. The 40 MiB file goes and the loop stops at 80 MiB, to which checkForSpace then adds the
     * cache capacity.
     */
    public void cleanDirectory() {
        File folder = new File(application.getRecordingSettings().getRecordPath());
        File[] listOfFiles = folder.listFiles((dir, name) -> name.endsWith(".mp4"));
        if (listOfFiles == null) {
            logger.warn("No files for deletion were found or access error for path: \"" + application.getRecordingSettings().getRecordPath() + "\"");
            return;
        }
        // oldest files first, so they are removed before newer ones
        Arrays.sort(listOfFiles, Comparator.comparingLong(File::lastModified));
        long totalSize = 0;
        for (File file : listOfFiles) {
            totalSize += file.length();
        }
        for (File file : listOfFiles) {
            if (totalSize <= maxStorageSize * 1024L * 1024L) {
                logger.info("Directory: \"" + application.getRecordingSettings().getRecordPath() + "\" has enough space...");
                break;
            }
            if (file.getName().equals(fileName)) {
                continue;
            }
            long fileSize = file.length();
            // A failed delete leaves totalSize unchanged, so the loop moves on to the next file.
            if (file.delete()) {
                logger.info("File: \"" + file.getName() + "\" was removed due to directory size limit.");
                totalSize -= fileSize;
            } else {
                logger.error("Could not remove file: \"" + file.getName() + "\"");
            }
        }
    }


    /**
     * The writer is submitted only when it is not marked running. It is marked before submitting,
     * so later packets do not submit it again.
     */
    private void wakeWriter() {
        if(!writer.isRunning()) {
            writer.setRunning();
            ThreadPoolManager.getSenderThreads().execute(writer);
        }
    }

    @Override
    public void onMetadata(StreamMetaData metaData) {
    }

    @Override
    public void pause() {
    }

    @Override
    public void play() {
    }

    @Override
    public void createVideoPacket(IVideoPacket videoPacket) {
        // Pushes only while a muxer exists. Between a state change that clears it and the next
        // video packet, packets arriving here are dropped.
        if(muxer != null)
            muxer.pushPacket(videoPacket);
    }

    @Override
    public void createAudioPacket(IAudioPacket audioPacket) {
        if(muxer != null)
            muxer.pushPacket(audioPacket);
    }

    @Override
    public void setID(int id) {this.id = id;}
    @Override
    public int getID() {return id;}
    @Override
    public ITransportPipeline attachSource(ITransportPipeline source) {
        return this;
    }
    @Override
    public boolean isInternal() { return true; }
    @Override
    public long getStartTime() { return startTime; }

    @Override
    public MediaCache getMediaCache() {return null;}
    @Override
    public ITransportPipeline getSource() {return null;}

    @Override
    public void onSourceStateChange(PipelineState newState) {
        // Ending states close the writer for good: isRemoving is set, the writer detaches from the
        // stream and becomes CLOSED, and delete flushes and releases everything.
        switch(newState) {
            case ENDED:
            case ERROR:
            case CLOSED:
            case CLOSING:
                isRemoving = true;
                videoStream.detachTarget(this);
                this.state = PipelineState.CLOSED;
                delete();
                break;
            case AWAITING:
            case PUBLISHED:
                if (state.equals(PipelineState.INITIALIZED) || state.equals(PipelineState.HIBERNATED)) {
                    startTime = System.currentTimeMillis();
                    fileName = streamKey + " " + dateFormat.format(new Date()) + ".mp4";
                }
                // Clearing the muxer and the first-packet flag makes the next video packet start a
                // new muxer with primed headers. The state goes back to PUBLISHED only from
                // NOT_PUBLISHED, so a CLOSED writer stays closed.
                muxer = null;
                firstPackageArrived = false;
                if (state.equals(PipelineState.NOT_PUBLISHED)) {
                    this.state = PipelineState.PUBLISHED;
                }
                break;
            case NOT_PUBLISHED:
                // The state changes first so video callbacks stop queueing. The flush takes this
                // object's lock because onPacketCreation and delete are synchronized and also use
                // videoCache.
                this.state = PipelineState.NOT_PUBLISHED;
                synchronized (this) {
                    dumpCacheToFile();
                }
                muxer = null;
                break;
            default:
                break;
        }
    }

    @Override
    public void detachSource() {}

    @Override
    public void attachTarget(ITransportPipeline pipeline) {

    }

    @Override
    public void detachTarget(ITransportPipeline pipeline) {

    }

    @Override
    public ISocketConnection getSocketConnection() {return null;}

    @Override
    public boolean isClosed() {
        return false;
    }

    @Override
    public StreamMetaData getStreamMetaData() {
        // Delegates to the source stream; the metadata of the muxer built on the first video
        // packet comes from here.
        return videoStream.getStreamMetaData();
    }

    @Override
    public void onStatTimerEvent(StatEventType type) {

    }

    @Override
    public void shutdown() {
        logger.info("Socket closed for RTMPPlayback: " + streamKey);
        this.state = PipelineState.CLOSED;
        videoStream.detachTarget(this);
        delete();
    }

    @Override
    public void makeError() {

    }

    @Override
    public IApplication getApplication() {
        // Delegates to the source stream, not to the application field given to the constructor.
        return videoStream.getApplication();
    }


    @Override
    public IMediaPacket getMediaPacketFromBuffer(long timeout, TimeUnit unit) throws InterruptedException {
        // A local copy is taken because delete can set the field to null between the check and the
        // poll. After delete this returns null.
        VAMediaBuffer cache = mediaCache;
        if(cache != null) {
            return cache.poll(timeout, unit);
        } else {return null;}
    }

    public PipelineType getPipelineType(){
        return PipelineType.OUTPUT;
    }

    @Override
    public PipelineState getState() {
        return state;
    }


    @Override
    public HarnessType getHarnessType() {return HarnessType.FILE_WRITER;}

    @Override
    public void sendPacket(ByteBuffer frame) { }

    @Override
    public ByteBuffer getPacketFromQueue() { return null; }

    @Override
    public BandwidthMeter getBWMeter() { return bwMeter; }

    @Override
    public int getVideoPacketCount() { return videoPacketCount; }

    @Override
    public int getAudioPacketCount() { return audioPacketCount; }

    @Override
    public int getDataPacketCount() { return dataPacketCount; }



    public synchronized void delete() {
        // Runs only once; repeated calls from shutdown and state changes return at once. What is
        // still cached goes to the file.
        if(isRemoved) {return;}
        isRemoved = true;
        if(videoCache != null){ dumpCacheToFile();}

        // isRemoved is already set here, so any buffer given to onPacketCreation while the muxer
        // closes returns at its guard.
        if(muxer != null) {
            muxer.closeMuxer();
        }
        if(mediaCache != null){ mediaCache.destory();}
        if(bwMeter != null) {bwMeter.destroy();}

        // These references are set to null, which is why getMediaPacketFromBuffer takes a local
        // copy and onPacketCreation checks isRemoved before touching videoCache.
        muxer = null;
        mediaCache = null;
        bwMeter = null;
        videoCache = null;
    }

}
