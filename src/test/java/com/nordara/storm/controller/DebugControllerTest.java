/*
 * Checks the debug and test pages of a server whose live application is switched to the
 * cloudorigin type. Its cloud API settings aim at a CloudApiServer stub started before the server,
 * and its message settings aim at a broker on local port 5672. The latency probe is checked both
 * as a WebSocket and as plain HTTP. The stub is stopped once all tests have run.
 */
package com.nordara.storm.controller;

import static com.nordara.storm.controller.ControllerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.nordara.storm.ServerTestSupport;
import com.nordara.stubs.cloudapi.CloudApiServer;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The debug pages. The dummy tester (/test) works on an application named "live" of the
 * cloud type, so this server's "live" is a CLOUD_ORIGIN application on the cloud API stand-in
 * and the local broker.
 */
class DebugControllerTest {
    private static CloudApiServer cloudApi;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the stub pick a free port, read back through getPort; its token must equal
        // the Token in the application settings.
        cloudApi = new CloudApiServer(0, "secret");
        cloudApi.start();
        ServerTestSupport.start(config -> config.replace("<Application name=\"live\" type=\"live\">", "<Application name=\"live\" type=\"cloudorigin\">"
                + "<CloudAPISettings host=\"127.0.0.1\" port=\"" + cloudApi.getPort() + "\" isSSL=\"false\"><Token>secret</Token></CloudAPISettings>"
                + "<CloudMQTTSettings host=\"127.0.0.1\" port=\"5672\" isSSL=\"false\"><Username>guest</Username><Password>guest</Password>"
                + "<VHost>/</VHost><ExchangeName>storm-statistics-test</ExchangeName><ChannelPoolSize>1</ChannelPoolSize></CloudMQTTSettings>"));
    }

    @AfterAll
    static void stopCloudApi() {
        cloudApi.stop();
    }

    @Test
    void answersTheLatencyProbeAfterTwoSeconds() throws Exception {
        long start = System.currentTimeMillis();
        // The probe socket must open no sooner than about 2 s after connecting; 1900 ms leaves
        // room for clock granularity.
        Player probe = new Player("/latency");
        awaitTrue(probe::isOpen, 10);
        assertTrue(System.currentTimeMillis() - start >= 1900);
        probe.close();

        // A plain HTTP GET on the probe route gets 500.
        assertEquals(500, get("/latency").statusCode());
    }

    @Test
    void answersTheDebugPageWithTheLatencyProbe() throws Exception {
        HttpResponse<String> page = get("/debug");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("<h1>Debug</h1>") && page.body().contains("location.host + \"/latency\""), page.body());
    }

    @Test
    void startsTheDummyTesterOnTheCloudApplication() throws Exception {
        String tester = get("/test").body();
        // /test shows the cloud part of the dummy tester and /test2 does not.
        assertTrue(tester.contains("<h2>Dummy tester</h2>") && tester.contains("Jest cloud"), tester);
        String page = get("/test2").body();
        assertTrue(page.contains("<h2>Dummy tester</h2>") && !page.contains("Jest cloud"), page);
    }

    @Test
    void answersTheStreamPartnerTestPagesWithoutCredentials() throws Exception {
        // the StreamPartner API is not reached here; the pages answer all the same
        for (String path : new String[]{"/test/showup/1", "/test/showup/2"}) {
            // No Authorization header is sent, yet each page must answer 200 with its OK text.
            HttpResponse<String> answer = request("GET", path, null, null);
            assertEquals(200, answer.statusCode());
            assertTrue(answer.body().contains("<p>OK<p>"));
        }
    }
}
