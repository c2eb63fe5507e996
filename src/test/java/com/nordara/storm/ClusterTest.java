/*
 * Starts three server processes from Main, each with its own temporary configuration and loopback
 * ports, and edits them into a cluster manager, an origin and an edge. ffmpeg publishes test audio
 * and video to the origin while ffprobe polls the edge until both codecs are visible. The edge and
 * then the origin are killed, and the manager's control pages are polled to see which entries go
 * away. The test is skipped rather than failed when ffmpeg or ffprobe is not installed.
 */
package com.nordara.storm;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.nordara.storm.controller.ControllerTestSupport;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * A mother server, an ORIGIN and an EDGE application, each a server process started by
 * Main. A stream published to the origin is announced through the mother and pulled by the
 * edge, where an RTMP player gets it; it stays on the mother until the origin leaves.
 */
class ClusterTest {
    /**
     * Every spawned process, ffmpeg included, is listed here so the after-each step kills it even
     * when an assertion fails.
     */
    private final List<Process> processes = new ArrayList<>();

    @AfterEach
    void stop() {
        processes.forEach(Process::destroyForcibly);
    }

    @Test
    void anEdgePlaysWhatTheOriginPublishes() throws Exception {
        assumeTrue(new File("/usr/bin/ffmpeg").canExecute() && new File("/usr/bin/ffprobe").canExecute());
        int motherHttp = ServerTestSupport.freePort();
        int originRtmp = ServerTestSupport.freePort();
        int edgeRtmp = ServerTestSupport.freePort();
        // The %d is filled with each application's own RTMP port, giving the peer access address
        // that is announced to the manager.
        String supervisor = "<StreamingClusterSettings><SupervisorList><ClusterManager host=\"127.0.0.1\" port=\"" + motherHttp
                + "\" isSSL=\"false\"><Secret>qwerty</Secret><Priority>1</Priority></ClusterManager></SupervisorList>"
                + "<PeerAccessSettings host=\"127.0.0.1\" port=\"%d\" isSSL=\"false\"/></StreamingClusterSettings>";

        // The manager gets its cluster manager switched on, and its RTMP port is otherwise unused.
        start("mother", ServerTestSupport.freePort(), motherHttp,
                config -> config.replace("<ClusterManager enabled=\"false\">", "<ClusterManager enabled=\"true\">"));
        // The application tag turns from live into origin, and the supervisor settings are placed
        // right after it. If the default config lacked this exact text, replace would leave the
        // file unchanged.
        Process origin = start("origin", originRtmp, ServerTestSupport.freePort(),
                config -> config.replace("type=\"live\">", "type=\"origin\">" + String.format(supervisor, originRtmp)));
        Process edge = start("edge", edgeRtmp, ServerTestSupport.freePort(),
                config -> config.replace("type=\"live\">", "type=\"edge\">" + String.format(supervisor, edgeRtmp)));

        Thread.sleep(8000); // the applications join the cluster 5 seconds after their start
        // The stream is generated in real time for 40 seconds, long enough to cover the probe
        // loop, and its output is discarded.
        processes.add(new ProcessBuilder("ffmpeg", "-loglevel", "error", "-re", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25",
                "-f", "lavfi", "-i", "sine", "-c:v", "libx264", "-g", "25", "-c:a", "aac", "-t", "40", "-f", "flv",
                "rtmp://127.0.0.1:" + originRtmp + "/live/clusterStream").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start());

        String streams = "";
        long deadline = System.currentTimeMillis() + 30000;
        // Probes run every 2 seconds until the output mentions h264 or 30 seconds pass. Each probe
        // gets 15 seconds to finish and a read timeout of 5000000 microseconds, which is 5
        // seconds.
        while (!streams.contains("h264") && System.currentTimeMillis() < deadline) {
            Thread.sleep(2000);
            Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-rw_timeout", "5000000", "-show_entries", "stream=codec_name",
                    "-of", "csv", "rtmp://127.0.0.1:" + edgeRtmp + "/live/clusterStream").redirectErrorStream(true).start();
            // A probe that does not finish in time counts as empty output, so the loop tries
            // again.
            streams = probe.waitFor(15, TimeUnit.SECONDS) ? new String(probe.getInputStream().readAllBytes()) : "";
            probe.destroyForcibly();
        }
        // The last probe output becomes the failure message, showing which codecs were seen.
        assertTrue(streams.contains("h264") && streams.contains("aac"), streams);

        // another peer's disconnect leaves the origin's streams on the mother; the origin's own ends them
        edge.destroyForcibly().waitFor();
        ControllerTestSupport.awaitTrue(() -> !page(motherHttp, "/cpanel/cluster/app-list").contains("<td>EDGE</td>"), 10);
        assertTrue(page(motherHttp, "/cpanel/cluster/stream-list").contains("<td>clusterStream</td>"));
        origin.destroyForcibly().waitFor();
        ControllerTestSupport.awaitTrue(() -> !page(motherHttp, "/cpanel/cluster/stream-list").contains("<td>clusterStream</td>"), 10);
    }

    private static String page(int port, String path) {
        // Each request carries the admin Authorization header, and any failure is rethrown
        // unchecked so the helper can be used inside lambdas.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).header("Authorization", ControllerTestSupport.ADMIN).build();
        try {
            return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Process start(String name, int rtmpPort, int httpPort, java.util.function.UnaryOperator<String> edit) throws Exception {
        Path root = Files.createTempDirectory("storm-" + name);
        // Config.readServerConfig must succeed on the empty directory, leaving a
        // config/preferences.xml to edit.
        assertTrue(Config.readServerConfig(root.toString()));
        Path preferences = root.resolve("config/preferences.xml");
        // The default wildcard hosts and ports 1935 and 8080 become loopback with the given ports,
        // and the server name becomes the role name.
        String config = Files.readString(preferences)
                .replace("host=\"*\" port=\"1935\"", "host=\"127.0.0.1\" port=\"" + rtmpPort + "\"")
                .replace("host=\"*\" port=\"8080\"", "host=\"127.0.0.1\" port=\"" + httpPort + "\"")
                .replace("<ServerName>Main</ServerName>", "<ServerName>" + name + "</ServerName>");
        Files.writeString(preferences, edit.apply(config));
        // Each server runs in a new JVM from the current Java home and classpath, with its root
        // directory as the argument and its output in out.log inside that directory.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                Main.class.getName(), root.toString()).redirectErrorStream(true).redirectOutput(root.resolve("out.log").toFile()).start();
        processes.add(server);
        return server;
    }
}
