/*
 * Drives the control panel over HTTP against one server started once for the whole class, with an
 * ffmpeg publisher feeding live/test. Setup adds a second application, secured, which the push
 * test uses as its target. Tests read pages through page and submit forms through post, both of
 * which fail on any status but 200. They then check what the forms changed through
 * ApplicationManager and the stream pipelines. The publisher and stream are static and shared, so
 * the streams and dummy viewers one test creates stay visible to the tests that run after it.
 */
package com.nordara.storm.controller;

import static com.nordara.storm.controller.ControllerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.nordara.storm.ServerTestSupport;
import com.nordara.storm.ffmpeg.FFMPEGManager;
import com.nordara.storm.ffmpeg.FFMPEGUnit;
import com.nordara.storm.server.ApplicationManager;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.ITransportPipeline;
import com.nordara.storm.streaming.pipeline.harness.DummyPlaybackHarness;
import com.nordara.storm.streaming.pipeline.PipelineState;
import com.nordara.storm.streaming.pipeline.source.SourceType;
import com.nordara.storm.streaming.pipeline.ISourcePipeline;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The control panel under /cpanel, behind the same Basic auth as the REST API,
 * with a published and transcoded stream.
 */
class CPanelControllerTest {
    private static Process publisher;
    private static IStreamPipeline stream;

    @BeforeAll
    static void startServerAndPublish() throws Exception {
        // "secured" is the push target, checking the credentials and the token it is given
        ServerTestSupport.start(config -> {
            // Cuts the live application from its opening tag through the first "</Application>" in
            // the configuration, adding that tag's 14 characters so the closing tag is kept; this
            // relies on live's closing tag being the first one in the file.
            String live = config.substring(config.indexOf("<Application name=\"live\""), config.indexOf("</Application>") + 14);
            // The copy is renamed secured, gets transcoding off and local authorization with the
            // token pushtoken, and is put just before "</Applications>", which the replacement
            // writes back; if a searched string does not match exactly, the copy keeps the live
            // setting unchanged.
            return config.replace("</Applications>", live.replace("name=\"live\"", "name=\"secured\"")
                    .replace("<LiveTranscoding enabled=\"true\">", "<LiveTranscoding enabled=\"false\">")
                    .replace("<Authorization enabled=\"false\" type=\"managed\">", "<Authorization enabled=\"true\" type=\"local\"><auth token=\"pushtoken\" />")
                    + "</Applications>");
        });
        // Publishing runs for 120 s, which must outlast every test here; without ffmpeg the
        // assumption inside publish skips the whole class.
        publisher = publish("live", "test", 120);
        stream = awaitPublished("live", "test");
    }

    @AfterAll
    static void stopPublishing() {
        // publisher stays null when publish was skipped, so there is nothing to stop.
        if (publisher != null) {
            publisher.destroy();
        }
    }

    /**
     * Sends a GET with the admin credentials and passes the path as the failure message, so a
     * wrong status names the page.
     */
    private static String page(String path) throws Exception {
        HttpResponse<String> response = get(path);
        assertEquals(200, response.statusCode(), path);
        return response.body();
    }

    /**
     * Posts a raw form body with the admin credentials; values go out exactly as written, without
     * URL encoding.
     */
    private static String post(String path, String form) throws Exception {
        HttpResponse<String> response = request("POST", path, ADMIN, form);
        assertEquals(200, response.statusCode(), path);
        return response.body();
    }

    @Test
    void asksForCredentials() throws Exception {
        // /test2 is a debug page, listed here to show it sits behind the same Basic auth as the
        // panel.
        for (String path : new String[]{"/cpanel", "/cpanel/applications/live", "/cpanel/license", "/test2"}) {
            // A null authorization sends no Authorization header at all.
            HttpResponse<String> refused = request("GET", path, null, null);
            assertEquals(401, refused.statusCode());
            assertTrue(refused.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic"), path);
        }
    }

    @Test
    void showsTheServerPages() throws Exception {
        assertTrue(page("/cpanel").contains("<td>Main</td>"));
        assertTrue(page("/cpanel/server-load").contains("Thread pools"));
        // The configuration page must show the RTMP port the test server was given.
        assertTrue(page("/cpanel/configuration").contains(String.valueOf(ServerTestSupport.rtmpPort)));
        String license = page("/cpanel/license");
        assertTrue(license.contains("<td>DEVELOPER</td>") && license.contains("<td>VALID</td>") && license.contains("<td>5</td>"), license);
    }

    @Test
    void showsTheApplicationsAndCreatesStreams() throws Exception {
        assertTrue(page("/cpanel/applications").contains("<h1>Applications</h1>"));
        assertTrue(page("/cpanel/applications/app-list").contains("<td>LIVE</td>"));
        assertTrue(page("/cpanel/applications/live").contains("<h2>Info</h2>"));
        assertTrue(page("/cpanel/applications/live/settings").contains("Live transcoding"));
        assertTrue(page("/cpanel/applications/live/stream-list").contains("/cpanel/applications/live/streams/test\""));
        assertTrue(page("/cpanel/applications/nosuch").contains("Could not find any application"));

        // A stream created from the panel exists without a source, so it waits in AWAITING rather
        // than PUBLISHED.
        assertTrue(post("/cpanel/applications/live/create-stream", "stream_name=made").contains("has been created"));
        assertEquals(PipelineState.AWAITING, ApplicationManager.get("live").getStreamByStreamKey("made").getState());
        // A second create with the same name is refused, and an empty name is rejected as missing.
        assertTrue(post("/cpanel/applications/live/create-stream", "stream_name=made").contains("already exists"));
        assertTrue(post("/cpanel/applications/live/create-stream", "stream_name=").contains("Missing parameters!"));

        String rtmpURL = ServerTestSupport.rtmpUrl("live", "test");
        // The server pulls its own live/test over RTMP into a new stream, pulled, with no
        // credentials sent (method_type=none).
        assertTrue(post("/cpanel/applications/live/pull-stream", "rtmp_url=" + rtmpURL + "&stream_name=pulled&method_type=none").contains("is pulling from"));
        IStreamPipeline pulled = awaitPublished("live", "pulled");
        assertEquals(SourceType.RTMP_CLIENT, ((ISourcePipeline) pulled.getSource()).getSourceType());
    }

    @Test
    void showsTheStreamPagesAndTakesTheirCommands() throws Exception {
        String base = "/cpanel/applications/live/streams/test";
        assertTrue(page(base).contains("<h2>Stream info</h2>"));
        // 320 is the width of the publisher's test picture, read back from the stream metadata.
        assertTrue(page(base + "/metadata").contains("<td>320</td>"));
        assertTrue(page(base + "/timerange").contains("<th>Start</th>"));
        assertTrue(page(base + "/preview").contains("<h2>Preview</h2>"));
        assertTrue(page(base + "/push").contains("RTMP Push Client Request"));
        assertTrue(page("/cpanel/applications/live/streams/nosuch").contains("Could not find any stream"));

        // two dummy viewers, then the second's shutdown from the connections page by its ID
        post(base, "add_dummy=1");
        post(base, "add_dummy=1");
        // Only DummyPlaybackHarness viewers are collected, so any other viewer of the stream does
        // not change the expected count of two.
        List<ITransportPipeline> dummies = new ArrayList<>();
        stream.getCopyOfConnectedViewers().forEachRemaining(viewer -> {
            if (viewer instanceof DummyPlaybackHarness) {
                dummies.add(viewer);
            }
        });
        assertEquals(2, dummies.size());
        // Which dummy is first depends on the copy's order; the test only needs one to close and
        // one to keep.
        ITransportPipeline first = dummies.get(0);
        ITransportPipeline second = dummies.get(1);
        // The connections page must carry the second dummy's ID in the hidden field its shutdown
        // form posts.
        assertTrue(page(base + "/connections").contains("name=\"connection_id\" type=\"hidden\" value=\"" + second.getID() + "\""));
        post(base + "/connections", "connection_id=" + second.getID());
        awaitTrue(second::isClosed, 5);
        // The surviving dummy must keep receiving video after the other one closes, so closing one
        // connection leaves the rest playing.
        int played = first.getVideoPacketCount();
        awaitTrue(() -> first.getVideoPacketCount() > played, 5);
        assertFalse(first.isClosed());
    }

    @Test
    void emptiesTheConnectionsOfAStreamWithoutASource() throws Exception {
        // A created stream has no source, so this checks that emptying connections still works
        // without one.
        post("/cpanel/applications/live/create-stream", "stream_name=emptied");
        IStreamPipeline emptied = ApplicationManager.get("live").getStreamByStreamKey("emptied");
        String base = "/cpanel/applications/live/streams/emptied";
        post(base, "add_dummy=1");
        ITransportPipeline dummy = emptied.getCopyOfConnectedViewers().next();
        // The source shutdown comes first, then the connections are emptied; the dummy must close
        // while the stream stays AWAITING.
        post(base, "source_shutdown=1");
        post(base, "empty_connections=1");
        awaitTrue(dummy::isClosed, 5);
        assertEquals(PipelineState.AWAITING, emptied.getState());
    }

    @Test
    void pushesWithATokenAndWithCredentials() throws Exception {
        String push = "/cpanel/applications/live/streams/test/push";
        String target = "rtmp://127.0.0.1:" + ServerTestSupport.rtmpPort + "/secured/";
        // The target application checks the token set up in startServerAndPublish; a token other
        // than pushtoken would not create a stream.
        assertTrue(post(push, "rtmp_url=" + target + "by-token&method_type=token&token=pushtoken").contains("New stream has been created"));
        // The username and password must be ones the secured application accepts.
        assertTrue(post(push, "rtmp_url=" + target + "by-credentials&method_type=credentials&username=test&password=qwerty").contains("New stream has been created"));
        // Both pushed copies of live/test must reach PUBLISHED on the target.
        awaitPublished("secured", "by-token");
        awaitPublished("secured", "by-credentials");
    }

    @Test
    void showsTheTranscodingTasksAndTheirOutput() throws Exception {
        // live keeps transcoding on, so the sub-stream test_360p appears once the publisher runs.
        IStreamPipeline subStream = awaitPublished("live", "test_360p");
        // Finds the transcoding task by identity of its target stream; orElseThrow fails the test
        // if there is none.
        FFMPEGUnit task = FFMPEGManager.getTasks().stream().filter(unit -> unit.getTargetStream() == subStream).findFirst().orElseThrow();
        String tasks = page("/cpanel/transcoding");
        assertTrue(tasks.contains("<td>test_360p</td>"), tasks);
        // Waits until ffmpeg has written output, so the task page has content inside a span.
        awaitTrue(() -> !task.getOutputQueue().isEmpty(), 10);
        assertTrue(page("/cpanel/transcoding/" + task.getID()).contains("<span>"));
        // Both an unknown numeric ID and a non-numeric ID must answer with the not-found text.
        assertTrue(page("/cpanel/transcoding/999").contains("Task not found!"));
        assertTrue(page("/cpanel/transcoding/abc").contains("Task not found!"));

        // the transcoder ends while its source goes on: the stream's page still lists the sub-stream
        ProcessHandle.current().descendants().filter(process -> process.info().commandLine().orElse("").contains("test_360p")).forEach(ProcessHandle::destroy);
        // A null bandwidth meter is taken as the sign that the sub-stream lost its input.
        awaitTrue(() -> subStream.getBWMeter() == null, 10);
        assertTrue(page("/cpanel/applications/live/streams/test").contains("<td>test_360p</td>"));
    }
}
