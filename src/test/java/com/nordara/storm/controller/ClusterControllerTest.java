/*
 * Runs a whole cluster inside one server. The cluster manager is switched on, and two copies of
 * the live application, one of type origin and one of type edge, each get cluster settings
 * pointing back at this same server over HTTP and RTMP. ffmpeg publishes origin/cam, and setup
 * waits until the edge has pulled it, so both tests start with the stream on both sides. The tests
 * then read the cluster pages, probe the mother's WebSocket route, and create, use and delete an
 * alias through the REST routes with an API key.
 */
package com.nordara.storm.controller;

import static com.nordara.storm.controller.ControllerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.nordara.storm.ServerTestSupport;
import com.nordara.storm.server.ApplicationManager;

import java.net.http.HttpResponse;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The cluster in one server: it is the mother (/cluster), and its ORIGIN and EDGE applications join it;
 * the cluster pages, and the alias routes (ShowupController) that lead edge players to a stream.
 */
class ClusterControllerTest {
    /**
     * The key the alias REST routes accept in the X-API-KEY header; any other value, or none, gets
     * 401.
     */
    private static final String API_KEY = "YOUR_SHOWUP_SECRET";
    private static Process publisher;

    @BeforeAll
    static void startClusterAndPublish() throws Exception {
        ServerTestSupport.start(config -> {
            // Each application reports to a supervisor at this server's own HTTP port, with secret
            // qwerty and priority 1; PeerAccessSettings names the RTMP port peers pull streams
            // from.
            String cluster = "<StreamingClusterSettings><SupervisorList><ClusterManager host=\"127.0.0.1\" port=\"" + ServerTestSupport.httpPort
                    + "\" isSSL=\"false\"><Secret>qwerty</Secret><Priority>1</Priority></ClusterManager></SupervisorList>"
                    + "<PeerAccessSettings host=\"127.0.0.1\" port=\"" + ServerTestSupport.rtmpPort + "\" isSSL=\"false\" /></StreamingClusterSettings>";
            // Stops before live's closing tag, so the cluster settings can be appended inside each
            // copy before the tag is written back.
            String live = config.substring(config.indexOf("<Application name=\"live\""), config.indexOf("</Application>"))
                    .replace("<LiveTranscoding enabled=\"true\">", "<LiveTranscoding enabled=\"false\">");
            String applications = live.replace("name=\"live\" type=\"live\"", "name=\"origin\" type=\"origin\"") + cluster + "</Application>"
                    + live.replace("name=\"live\" type=\"live\"", "name=\"edge\" type=\"edge\"") + cluster + "</Application>";
            // The cluster manager is off in the base configuration and must be switched on for
            // this server to act as the mother.
            return config.replace("<ClusterManager enabled=\"false\">", "<ClusterManager enabled=\"true\">")
                    .replace("</Applications>", applications + "</Applications>");
        });
        publisher = publish("origin", "cam", 120);
        awaitPublished("origin", "cam");
        // the applications join the mother 5 s after the start; the edge then pulls the stream
        awaitPublished("edge", "cam");
    }

    @AfterAll
    static void stopPublishing() {
        if (publisher != null) {
            publisher.destroy();
        }
    }

    @Test
    void showsTheApplicationsAndStreamsOfTheCluster() throws Exception {
        String info = get("/cpanel/cluster").body();
        // All whitespace is stripped so the match on the three header cells does not depend on the
        // page's layout.
        assertTrue(info.replaceAll("\\s", "").contains("<th>1</th><th>1</th><th>1</th>"), info);
        String applications = get("/cpanel/cluster/app-list").body();
        assertTrue(applications.contains("<td>origin</td>") && applications.contains("<td>EDGE</td>"), applications);
        String streams = get("/cpanel/cluster/stream-list").body();
        assertTrue(streams.contains("<td>cam</td>") && streams.contains("PUBLISHED"), streams);
        // the mother's route takes WebSocket peers only
        assertEquals(500, get("/cluster").statusCode());
        // An upload for an unknown application is answered with one error packet, after which the
        // server closes the socket.
        Player uploader = new Player("/cluster/upload/nosuch/cam");
        JSONObject event = uploader.packets.poll(10, TimeUnit.SECONDS);
        assertNotNull(event);
        assertEquals("Unknown application: nosuch", event.getString("message"));
        awaitTrue(() -> uploader.closed, 10);
    }

    @Test
    void aliasesLeadEdgePlayersToTheirStream() throws Exception {
        String alias = "/rest-api/cluster/alias/myalias/";
        // Without a key, and with a wrong one, the alias route refuses with 401.
        assertEquals(401, request("GET", alias, null, null).statusCode());
        assertEquals(401, request("GET", alias, null, null, "X-API-KEY", "wrong").statusCode());

        // Aliasing a stream key the cluster does not have gives 404.
        HttpResponse<String> unknownStream = request("PUT", alias + "?streamKey=nosuch", null, null, "X-API-KEY", API_KEY);
        assertEquals(404, unknownStream.statusCode());
        HttpResponse<String> created = request("PUT", alias + "?streamKey=cam", null, null, "X-API-KEY", API_KEY);
        assertEquals(200, created.statusCode(), created.body());
        assertEquals("cam", new JSONObject(created.body()).getJSONObject("data").getString("streamKey"));
        assertEquals("myalias", new JSONObject(request("GET", alias, null, null, "X-API-KEY", API_KEY).body()).getJSONObject("data").getString("aliasKey"));

        // the mother hands the alias on to the edge, whose players may use it
        awaitTrue(() -> ApplicationManager.get("edge").getStreamByStreamKey("myalias") != null, 5);
        // An edge player asks for the alias as if it were a stream key; the first MSE message must
        // hold exactly the ftyp and moov boxes.
        Player player = new Player("/storm/v2/edge");
        player.play("myalias", "mse");
        assertEquals("ftyp moov", boxes(player.nextMedia(10)));
        player.close();

        assertEquals(200, request("DELETE", alias, null, null, "X-API-KEY", API_KEY).statusCode());
        // Deleting twice gives 200 then 404, and the alias can no longer be read.
        assertEquals(404, request("DELETE", alias, null, null, "X-API-KEY", API_KEY).statusCode());
        assertEquals(404, request("GET", alias, null, null, "X-API-KEY", API_KEY).statusCode());
    }
}
