/*
 * Runs end-to-end RTMP tests against one server started once for the class, whose config template
 * is rewritten first to add four applications. Raw test clients publish and play streams while the
 * tests inspect the server's pipelines through ApplicationManager. publisher() and player() each
 * run a full handshake and assert every reply, so a test starts from a stream that already holds
 * metadata, both sequence headers and a key frame. The server handles packets on its own threads,
 * so waitFor polls with a five-second limit, and fixed sleeps let earlier redistribution finish
 * before a player joins. The two recording tests need ffmpeg (and ffprobe) at fixed paths and are
 * skipped otherwise.
 */
package com.nordara.storm.streaming;

import static org.junit.jupiter.api.Assertions.*;

import com.nordara.storm.RTMPTestClient;
import com.nordara.storm.ServerTestSupport;
import com.nordara.storm.server.ApplicationManager;
import com.nordara.storm.streaming.containers.IMediaPacket;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.PipelineState;
import com.nordara.storm.streaming.pipeline.harness.RTMPPushHarness;
import com.nordara.storm.streaming.pipeline.source.RTMPPullSource;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * On one server: a published stream reaches its RTMP players in order, is
 * recorded to MP4, pushed to another RTMP server (here an application of the same server) and
 * pulled from one.
 */
class RTMPStreamingTest {
    /**
     * The replies a player reads after play's _result, in this order; player() compares the next
     * five messages with this list exactly, so any change in the server's play-start sequence
     * fails every test that plays.
     */
    static final List<String> PLAY_START = List.of("onStatus NetStream.Play.Reset", "onStatus NetStream.Play.Start",
            "|RtmpSampleAccess", "onStatus NetStream.Data.Start", "onMetaData");
    @TempDir
    static Path recordings;
    /**
     * Kept apart from recordings so each recording test finds exactly one file in a directory of
     * its own.
     */
    @TempDir
    static Path unlimitedRecordings;

    @BeforeAll
    static void startServer() throws Exception {
        // The lambda gets the config template and returns the config the server starts with; every
        // replace is plain text matching, so if the template's markup or tab indentation differs,
        // that replace leaves the text unchanged and no error is raised.
        ServerTestSupport.start(template -> {
            String config = template.replace("<LiveTranscoding enabled=\"true\">", "<LiveTranscoding enabled=\"false\">");
            // Cuts out the whole "live" element from its opening tag to the end of
            // "</Application>" (14 is that tag's length); the closing tag is searched from the
            // start of config, so "live" must be the first application in the template.
            String live = config.substring(config.indexOf("<Application name=\"live\""), config.indexOf("</Application>") + 14);
            String auth = "<Authorization enabled=\"false\" type=\"managed\">";
            // Appends four copies of "live" before </Applications>: "target" unchanged, "secured"
            // with local authorization on, "recorded" saving into recordings, and "unlimited"
            // saving into unlimitedRecordings with its MaxStorageSize line removed.
            return config.replace("</Applications>", live.replace("name=\"live\"", "name=\"target\"")
                            + live.replace("name=\"live\"", "name=\"secured\"").replace(auth, "<Authorization enabled=\"true\" type=\"local\">")
                            + live.replace("name=\"live\"", "name=\"recorded\"").replace("<RecordingSettings enabled=\"false\">\n\t\t\t\t<SavePath>/Users/user/Desktop",
                                    "<RecordingSettings enabled=\"true\">\n\t\t\t\t<SavePath>" + recordings)
                            + live.replace("name=\"live\"", "name=\"unlimited\"").replace("<RecordingSettings enabled=\"false\">\n\t\t\t\t<SavePath>/Users/user/Desktop",
                                    "<RecordingSettings enabled=\"true\">\n\t\t\t\t<SavePath>" + unlimitedRecordings).replace("\t\t\t\t<MaxStorageSize>1500</MaxStorageSize>\n", "")
                            + "</Applications>");
        });
    }

    /**
     * Checks condition every 20 ms and fails, naming what, once 5000 ms have passed; a condition
     * already true on the first check returns without sleeping.
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "waited in vain for " + what);
            Thread.sleep(20);
        }
    }

    /** A publisher that has sent metadata, both sequence headers, a key frame, an audio frame and a frame (ids 1 to 5). */
    static RTMPTestClient publisher(String application, String streamKey) throws Exception {
        RTMPTestClient publisher = RTMPTestClient.open();
        assertEquals("_result NetConnection.Connect.Success", publisher.connectAsPublisher(application));
        assertEquals("onStatus NetStream.Publish.Start", publisher.publish(streamKey));
        publisher.sendMetaData();
        // The third argument becomes the packet's id, its last payload byte (see id), and the
        // fourth its timestamp, which player.next reports after the @.
        publisher.sendVideo(0x17, 0, 1, 0);
        publisher.sendAudio(0, 2, 0);
        publisher.sendVideo(0x17, 1, 3, 0);
        publisher.sendAudio(1, 4, 10);
        publisher.sendVideo(0x27, 1, 5, 40);
        IStreamPipeline stream = ApplicationManager.get(application).getStreamByStreamKey(streamKey);
        // Three video packets, the sequence header included, and two audio ones; returning before
        // the server has counted them would let the caller's checks race the ingest.
        waitFor("the stream's packets", () -> stream.getVideoPacketCount() == 3 && stream.getAudioPacketCount() == 2);
        return publisher;
    }

    static RTMPTestClient player(String application, String streamKey) throws Exception {
        RTMPTestClient player = RTMPTestClient.open();
        assertEquals("_result NetConnection.Connect.Success", player.connectAsPlayer(application));
        assertEquals("_result", player.play(streamKey));
        // Reads exactly five messages, so an extra or reordered status fails here.
        assertEquals(PLAY_START, player.next(PLAY_START.size()));
        return player;
    }

    /** The id RTMPTestClient gave the packet. */
    static int id(IMediaPacket packet) {
        // array() is the whole backing array, so this reads its last byte regardless of the
        // buffer's position; byte is signed, so ids above 127 would come back negative.
        byte[] payload = packet.getPayload().array();
        return payload[payload.length - 1];
    }

    /** The id of the newest frame in the stream's cache. */
    static int lastId(IStreamPipeline stream) {
        List<IMediaPacket> frames = stream.getMediaCache().getIntermediateFrames();
        // The frames after the last key frame (see MediaCacheTest); -1 when there are none, which
        // never equals an id the tests wait for.
        return frames.isEmpty() ? -1 : id(frames.get(frames.size() - 1));
    }

    @Test
    void aPlayerGetsTheStatusTheMetadataTheHeadersTheLastKeyFrameAndTheFramesInOrder() throws Exception {
        RTMPTestClient publisher = publisher("live", "order");
        IStreamPipeline stream = ApplicationManager.get("live").getStreamByStreamKey("order");
        assertEquals(PipelineState.PUBLISHED, stream.getState());
        assertEquals("test encoder", stream.getStreamMetaData().getEncoderName());
        assertEquals(320, stream.getStreamMetaData().getWidth());
        // The header is the packet with id 1 and the key frame the one with id 3; the cache holds
        // them apart from later frames.
        assertEquals(1, id(stream.getMediaCache().getVideoSeqHeader()));
        assertEquals(3, id(stream.getMediaCache().getLastKeyFrame()));

        // the redistribution of the packets sent so far ends before the player joins
        Thread.sleep(200);
        RTMPTestClient player = player("live", "order");
        // The three live frames below are sent only once the server lists the player as a viewer.
        waitFor("the viewer", () -> stream.getViewersOnlineCount() == 1);
        publisher.sendVideo(0x27, 1, 6, 80);
        publisher.sendAudio(1, 7, 90);
        publisher.sendVideo(0x27, 1, 8, 120);
        // The cached packets 1 to 5 arrive first with their original timestamps, then the live
        // ones 6 to 8, audio and video interleaved in send order.
        assertEquals(List.of("video:1@0", "audio:2@0", "video:3@0", "audio:4@10", "video:5@40", "video:6@80", "audio:7@90", "video:8@120"), player.next(8));

        // the publisher leaves: the stream closes and so does the player
        publisher.close();
        assertEquals("closed", player.next());
        // The stream is removed from the application, not only stopped: the lookup returns null.
        waitFor("the stream's end", () -> ApplicationManager.get("live").getStreamByStreamKey("order") == null);
    }

    @Test
    void aStreamWhoseEncoderGivesNoNameIsPlayedUntilItIsUnpublished() throws Exception {
        RTMPTestClient publisher = RTMPTestClient.open();
        assertEquals("_result NetConnection.Connect.Success", publisher.connectAsPublisher("live"));
        assertEquals("onStatus NetStream.Publish.Start", publisher.publish("nameless"));
        // Metadata without an encoder name; the stream must still be set up and played.
        publisher.sendMetaData(null);
        IStreamPipeline stream = ApplicationManager.get("live").getStreamByStreamKey("nameless");
        // Waits for the metadata itself, since a width of 320 shows it was parsed despite the
        // missing name.
        waitFor("the metadata", () -> stream.getStreamMetaData() != null && stream.getStreamMetaData().getWidth() == 320);
        publisher.sendVideo(0x17, 0, 1, 0);
        publisher.sendAudio(0, 2, 0);
        publisher.sendVideo(0x17, 1, 3, 0);
        // Two video packets: the sequence header and the key frame.
        waitFor("the key frame", () -> stream.getVideoPacketCount() == 2);

        Thread.sleep(200);
        RTMPTestClient player = player("live", "nameless");
        waitFor("the viewer", () -> stream.getViewersOnlineCount() == 1);
        publisher.sendVideo(0x27, 1, 4, 40);
        assertEquals(List.of("video:1@0", "audio:2@0", "video:3@0", "video:4@40"), player.next(4));
        // the control panel's Unpublish
        stream.onPublishStateChange(false);
        // The player is told of the unpublish while the publisher's connection is still open; the
        // publisher is closed only afterwards.
        assertEquals("onStatus NetStream.Play.UnpublishNotify", player.next());
        publisher.close();
    }

    @Test
    void aSecondPublisherOnALiveKeyReplacesTheFirstAndOutlivesIt() throws Exception {
        RTMPTestClient first = publisher("live", "twice");
        IStreamPipeline stream = ApplicationManager.get("live").getStreamByStreamKey("twice");
        RTMPTestClient second = RTMPTestClient.open();
        assertEquals("_result NetConnection.Connect.Success", second.connectAsPublisher("live"));
        assertEquals("onStatus NetStream.Publish.Start", second.publish("twice"));
        // the first publisher is let go: it feeds the stream no longer, and its close does not end it
        waitFor("the first publisher's end", first::isClosed);
        second.sendMetaData();
        second.sendVideo(0x17, 0, 11, 0);
        second.sendAudio(0, 12, 0);
        second.sendVideo(0x17, 1, 13, 0);
        // The pipeline looked up under the first publisher now holds the second one's key frame,
        // id 13, so the same pipeline is reused.
        waitFor("the second publisher's key frame", () -> id(stream.getMediaCache().getLastKeyFrame()) == 13);
        Thread.sleep(200);

        RTMPTestClient player = player("live", "twice");
        waitFor("the viewer", () -> stream.getViewersOnlineCount() == 1);
        second.sendVideo(0x27, 1, 14, 40);
        // The player starts with the second publisher's packets 11 to 14; nothing of the first
        // publisher's ids 1 to 5 is sent before them.
        assertEquals(List.of("video:11@0", "audio:12@0", "video:13@0", "video:14@40"), player.next(4));
        assertSame(stream, ApplicationManager.get("live").getStreamByStreamKey("twice"));
        assertEquals(PipelineState.PUBLISHED, stream.getState());
        second.close();
    }

    @Test
    void theDeveloperLicenceAllowsFiveViewersPerStream() throws Exception {
        RTMPTestClient publisher = publisher("live", "crowded");
        IStreamPipeline stream = ApplicationManager.get("live").getStreamByStreamKey("crowded");
        // Six players against a limit of five.
        RTMPTestClient[] players = new RTMPTestClient[6];
        for (int i = 0; i < players.length; i++) {
            players[i] = player("live", "crowded");
        }
        waitFor("five viewers", () -> stream.getViewersOnlineCount() == 5);
        // Sleeps after reaching five and checks again, so a late sixth registration would be
        // caught.
        Thread.sleep(100);
        assertEquals(5, stream.getViewersOnlineCount());
        publisher.sendVideo(0x27, 1, 6, 80);
        for (int i = 0; i < 5; i++) {
            // Each admitted player's first media message is the cached header, id 1, at time 0.
            assertEquals("video:1@0", players[i].next());
        }
        // the sixth had the start of playback, but takes no media
        assertEquals("timeout", players[5].nextWithin(300));
        publisher.close();
    }

    @Test
    void aRecordedStreamIsAnMP4FileThatFFprobeReads() throws Exception {
        // Skipped, not failed, where either tool is missing at that path.
        Assumptions.assumeTrue(new File("/usr/bin/ffprobe").canExecute() && new File("/usr/bin/ffmpeg").canExecute(), "ffmpeg and ffprobe are not installed");
        encode("recorded");
        waitFor("the recording", () -> {
            File[] files = recordings.toFile().listFiles((dir, name) -> name.startsWith("camera ") && name.endsWith(".mp4"));
            // Besides a non-empty file, waits until the "camera" stream is also removed from the
            // application before probing.
            return files != null && files.length == 1 && files[0].length() > 0 && ApplicationManager.get("recorded").getStreamByStreamKey("camera") == null;
        });
        // Unfiltered listFiles(): the directory must hold only this one recording.
        File recording = recordings.toFile().listFiles()[0];
        // Prints one comma-separated line per track, as in h264,video,320,240.
        Process ffprobe = new ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-show_entries", "stream=codec_type,codec_name,width,height",
                "-of", "csv=p=0", recording.getPath()).redirectErrorStream(true).start();
        // stderr is merged in, so ffprobe's error text lands in the assertion messages.
        String streams = new String(ffprobe.getInputStream().readAllBytes()).trim();
        assertEquals(0, ffprobe.waitFor());
        assertTrue(streams.contains("h264,video,320,240"), streams);
        assertTrue(streams.contains("aac,audio"), streams);
    }

    @Test
    void aStreamIsRecordedWhereNoStorageLimitIsSet() throws Exception {
        Assumptions.assumeTrue(new File("/usr/bin/ffmpeg").canExecute(), "ffmpeg is not installed");
        encode("unlimited");
        waitFor("the recording", () -> {
            File[] files = unlimitedRecordings.toFile().listFiles((dir, name) -> name.startsWith("camera ") && name.endsWith(".mp4"));
            // Only checks that a non-empty MP4 appears once MaxStorageSize is absent.
            return files != null && files.length == 1 && files[0].length() > 0;
        });
    }

    /** Two seconds of a 320x240 H.264 and AAC test picture from ffmpeg to the application's stream "camera". */
    static void encode(String application) throws Exception {
        // -re feeds input at its native rate, so two seconds take about two seconds to send; -g 25
        // places a key frame every 25 frames, once a second at rate 25.
        Process ffmpeg = new ProcessBuilder("/usr/bin/ffmpeg", "-loglevel", "error", "-re", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25",
                "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100", "-t", "2", "-c:v", "libx264", "-g", "25", "-pix_fmt", "yuv420p",
                "-c:a", "aac", "-f", "flv", ServerTestSupport.rtmpUrl(application, "camera")).redirectErrorStream(true).start();
        // Fails if ffmpeg is still running after 20 seconds; exitValue is read only after that.
        assertTrue(ffmpeg.waitFor(20, TimeUnit.SECONDS));
        // A non-zero exit shows ffmpeg's merged output.
        assertEquals(0, ffmpeg.exitValue(), new String(ffmpeg.getInputStream().readAllBytes()));
    }

    @Test
    void aStreamIsPushedToAnotherServerPlainAndWithAdobeAuthorizationAndPulledFromOne() throws Exception {
        RTMPTestClient publisher = publisher("live", "source");
        IStreamPipeline source = ApplicationManager.get("live").getStreamByStreamKey("source");
        String server = "rtmp://127.0.0.1:" + ServerTestSupport.rtmpPort;

        // One push without authorization into "target" and one with authorization into "secured",
        // whose authorization startServer turned on; only the first harness is kept, to check its
        // end.
        RTMPPushHarness push = RTMPPushHarness.createWithNoAuth(server, "target", "pushed", source);
        RTMPPushHarness.createWithAdobe(server, "secured", "pushed-adobe", "test", "qwerty", source);
        // The pull needs its pipeline in "target" created beforehand; RTMPPullSource fills it by
        // playing "live"/"source".
        IStreamPipeline pulled = ApplicationManager.get("target").createStreamByStreamKey("pulled");
        RTMPPullSource.createWithNoAuth(server, "live", "source", pulled);
        // No players have joined, so the source's three viewers are the two pushes and the pull.
        waitFor("the push and the pull", () -> ApplicationManager.get("target").getStreamByStreamKey("pushed") != null
                && ApplicationManager.get("target").getStreamByStreamKey("pushed").getState() == PipelineState.PUBLISHED
                && ApplicationManager.get("secured").getStreamByStreamKey("pushed-adobe") != null
                && ApplicationManager.get("secured").getStreamByStreamKey("pushed-adobe").getState() == PipelineState.PUBLISHED
                && pulled.getState() == PipelineState.PUBLISHED && source.getViewersOnlineCount() == 3);
        publisher.sendVideo(0x27, 1, 6, 80);
        publisher.sendVideo(0x27, 1, 7, 120);

        for (IStreamPipeline copy : List.of(ApplicationManager.get("target").getStreamByStreamKey("pushed"),
                ApplicationManager.get("secured").getStreamByStreamKey("pushed-adobe"), pulled)) {
            // lastId 7 means both new frames arrived through this path.
            waitFor("the frames of " + copy.getStreamKey(), () -> lastId(copy) == 7);
            assertEquals(320, copy.getStreamMetaData().getWidth());
            // Byte-equal headers and key frame show the copies pass payloads on unchanged.
            assertArrayEquals(source.getMediaCache().getVideoSeqHeader().getPayload().array(), copy.getMediaCache().getVideoSeqHeader().getPayload().array());
            assertArrayEquals(source.getMediaCache().getAudioSeqHeader().getPayload().array(), copy.getMediaCache().getAudioSeqHeader().getPayload().array());
            assertArrayEquals(source.getMediaCache().getLastKeyFrame().getPayload().array(), copy.getMediaCache().getLastKeyFrame().getPayload().array());
        }
        // The pulled stream names its own encoder instead of passing on "test encoder".
        assertEquals("External RTMP", pulled.getStreamMetaData().getEncoderName());
        // publishing on "secured" asks for authorization, playing does not
        player("secured", "pushed-adobe");

        // the push ends with its stream, and so does its copy
        publisher.close();
        // The copy counts as ended when it is removed or no longer PUBLISHED; timing decides which
        // is seen.
        waitFor("the end of the push", () -> !push.isOpen() && (ApplicationManager.get("target").getStreamByStreamKey("pushed") == null
                || ApplicationManager.get("target").getStreamByStreamKey("pushed").getState() != PipelineState.PUBLISHED));
    }
}
