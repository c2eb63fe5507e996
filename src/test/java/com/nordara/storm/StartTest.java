/*
 * Starts the server once through ServerTestSupport, leaving the template as written apart from the
 * vhost ports. It then checks that the licence state is VALID with a maximum of five viewers. It
 * also checks that the HTTP vhost answers 200 for the root path and 404 for an unknown route.
 */
package com.nordara.storm;

import static org.junit.jupiter.api.Assertions.*;

import com.nordara.storm.licensing.LicenseManager;
import com.nordara.storm.licensing.enums.LicenseState;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The server as Main starts it answers on its vhosts, with the developer licence.
 */
class StartTest {
    private final HttpClient client = HttpClient.newHttpClient();

    @BeforeAll
    static void startServer() throws Exception {
        // The identity edit keeps the template text that ServerTestSupport has already moved to
        // free ports; start does nothing if the server already started in this JVM.
        ServerTestSupport.start(config -> config);
    }

    @Test
    void startsWithTheDeveloperLicenceAndAnswersHomeAndUnknownRoutes() throws Exception {
        assertTrue(Files.exists(ServerTestSupport.root.resolve("config/preferences.xml")));
        assertEquals(LicenseState.VALID, LicenseManager.getLicenseState());
        assertEquals(5, LicenseManager.getMaxViewerCount());

        HttpResponse<String> home = client.send(HttpRequest.newBuilder(URI.create(ServerTestSupport.httpUrl("/"))).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, home.statusCode());
        HttpResponse<String> unknown = client.send(HttpRequest.newBuilder(URI.create(ServerTestSupport.httpUrl("/no/such/route"))).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(404, unknown.statusCode());
    }
}
