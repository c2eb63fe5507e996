package com.nordara.storm.controller;

import static com.nordara.storm.controller.ControllerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.nordara.storm.Main;
import com.nordara.storm.ServerTestSupport;
import com.nordara.storm.configs.CPanelSettings;
import com.nordara.storm.configs.RestAuthItem;
import com.nordara.storm.server.ApplicationManager;

import java.net.http.HttpResponse;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The REST API under /rest-api, behind the control panel's Basic auth and IP list.
 */
class RestControllerTest {

    @BeforeAll
    static void startServer() throws Exception {
        // The replace matches the empty white list including the newline and two tabs after
        // ControlPanel; if the template's whitespace differs, nothing changes.
        ServerTestSupport.start(config -> config.replace("<ControlPanel>\n\t\t<IPWhiteList></IPWhiteList>", "<ControlPanel>\n\t\t<IPWhiteList>127.0.0.1</IPWhiteList>"));
    }

    @Test
    void answersWhatTheServerIsAndHowItRuns() throws Exception {
        JSONObject info = restData("/rest-api/server/info");
        assertEquals("2.4", info.getJSONObject("storm").getString("version"));
        // The hardware and software entries are compared with this JVM's own values, so the check
        // holds on any machine.
        assertEquals(Runtime.getRuntime().availableProcessors(), info.getJSONObject("hardware").getInt("cpuCount"));
        assertEquals(System.getProperty("java.version"), info.getJSONObject("software").getString("javaVersion"));

        JSONObject status = restData("/rest-api/server/status");
        assertEquals("running", status.getString("state"));
        assertEquals(Main.getStartDate().getTime(), status.getLong("startDate"));

        JSONObject usage = restData("/rest-api/server/usage");
        JSONArray pools = usage.getJSONArray("threadpools");
        // Pool names are joined with spaces in the order the API lists them, so this checks both
        // the set and the order. The first one, worker, is the pool with 16 threads.
        assertEquals("worker transport writer reader", pools.toList().stream().map(pool -> (String) ((java.util.Map<?, ?>) pool).get("threadPoolName")).reduce((a, b) -> a + " " + b).orElse(""));
        assertEquals(16, pools.getJSONObject(0).getInt("totalThreads"));
        assertTrue(usage.has("CPULoad") && usage.has("totalUsedMemory"));

        // the developer licence: its limits and no expire date
        JSONObject license = restData("/rest-api/server/license");
        assertTrue(license.getBoolean("licenseStatus"));
        assertEquals("VALID", license.getString("licenseState"));
        // isNull is true for an explicit JSON null, which is how the developer licence shows that
        // it has no expiry.
        assertTrue(license.isNull("expireDate"));
        assertEquals(10, license.getInt("maxBroadcasts"));
        assertEquals(5, license.getInt("maxConnections"));
        assertEquals(2, license.getInt("maxTranscoding"));
    }

    @Test
    void answersStatusCommandsItDoesNotKnow() throws Exception {
        // restart and shutdown end this JVM; they are tried by hand
        for (String[] payload : new String[][]{{"{\"command\":\"sleep\"}", "Unknown command"}, {"", "Empty payload"}, {"sleep", "Payload malformed"}}) {
            HttpResponse<String> answer = request("PUT", "/rest-api/server/status", ADMIN, payload[0]);
            assertEquals(500, answer.statusCode());
            assertEquals(payload[1], new JSONObject(answer.body()).getString("message"));
        }
    }

    @Test
    void listsTheApplicationsAndTheirStreams() throws Exception {
        // This stream is created through the application with no publisher. It is what makes
        // streamCount 1, and it shows as AWAITING with an UNKNOWN source below.
        ApplicationManager.get("live").createStreamByStreamKey("restStream");

        JSONArray applications = restData("/rest-api/applications").getJSONArray("applicationList");
        // The default template holds only the live application, so the list has one entry.
        assertEquals(1, applications.length());
        assertEquals("live", applications.getJSONObject(0).getString("name"));
        assertEquals("LIVE", applications.getJSONObject(0).getString("type"));

        JSONObject live = restData("/rest-api/applications/live");
        assertEquals("LIVE", live.getString("type"));
        assertEquals(1, live.getInt("streamCount"));

        JSONObject streams = restData("/rest-api/applications/live/stream-list");
        assertEquals(1, streams.getInt("streamListCount"));
        JSONObject stream = streams.getJSONArray("streamList").getJSONObject(0);
        assertEquals("restStream", stream.getString("streamKey"));
        assertEquals("AWAITING", stream.getString("state"));
        assertEquals("UNKNOWN", stream.getString("sourceState"));

        // An unknown application gives 500 with the same message for both the application and its
        // stream list.
        for (String path : new String[]{"/rest-api/applications/nosuch", "/rest-api/applications/nosuch/stream-list"}) {
            HttpResponse<String> unknown = get(path);
            assertEquals(500, unknown.statusCode());
            assertEquals("Application name was not found!", new JSONObject(unknown.body()).getString("message"));
        }
    }

    @Test
    void refusesCallersWithoutTheControlPanelCredentials() throws Exception {
        String wrongPassword = "Basic " + Base64.getEncoder().encodeToString("admin:nimda".getBytes());
        // null sends no Authorization header at all, and the second value is Basic auth with the
        // wrong password. Both get 401 with the caller's address echoed back.
        for (String authorization : new String[]{null, wrongPassword}) {
            for (String path : new String[]{"/rest-api/server/info", "/rest-api/server/license", "/rest-api/applications/live"}) {
                HttpResponse<String> refused = request("GET", path, authorization, null);
                assertEquals(401, refused.statusCode());
                JSONObject answer = new JSONObject(refused.body());
                assertEquals("failed", answer.getString("status"));
                assertEquals("127.0.0.1", answer.getString("ip"));
            }
        }

        // A WebSocket Player aimed at a REST path gets an error packet instead of a JSON answer.
        Player player = new Player("/rest-api/server/info");
        JSONObject error = player.packets.poll(10, java.util.concurrent.TimeUnit.SECONDS);
        assertNotNull(error);
        assertEquals("error", error.getString("packetType"));
        player.close();
    }

    @Test
    void admitsOnlyTheListedAddresses() {
        RestAuthItem admin = new RestAuthItem("admin", "admin", Base64.getEncoder().encodeToString("admin:admin".getBytes()));
        // this server lists 127.0.0.1, which the other tests reach it from
        assertFalse(new CPanelSettings(new String[]{"10.0.0.1"}, new RestAuthItem[]{admin}).checkIfAuthorized(ADMIN, "127.0.0.1"));
        // A list holding one empty entry admits the address.
        assertTrue(new CPanelSettings(new String[]{""}, new RestAuthItem[]{admin}).checkIfAuthorized(ADMIN, "127.0.0.1"));
        // An address on the list is admitted even with no credentials and no auth items.
        assertTrue(new CPanelSettings(new String[]{"10.0.0.1", "127.0.0.1"}, new RestAuthItem[0]).checkIfAuthorized(null, "127.0.0.1"));
    }
}
