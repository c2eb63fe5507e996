package com.nordara.storm.service;

import static com.nordara.storm.controller.ControllerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.nordara.storm.ServerTestSupport;
import com.nordara.storm.server.ApplicationManager;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.PipelineState;
import com.nordara.stubs.streampartner.StreamPartnerServer;

import java.io.File;
import java.net.BindException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Publish authorization through the StreamPartner API (type REQUEST in an ORIGIN
 * application) and its aliases, against the stand-in in stubs/. ShowupService asks
 * https://api.streampartner.example, port 443: the build runs this class with a hosts file that
 * points the name at 127.0.0.1 (-Djdk.net.hosts.file, see pom.xml); it is skipped where the name
 * resolves elsewhere or port 443 cannot be bound.
 */
class ShowupServiceTest {
    private static StreamPartnerServer streamPartner;
    private static Process publisher;

    @BeforeAll
    static void startStreamPartnerAndServer(@TempDir Path dir) throws Exception {
        // If the name does not resolve, address stays null, and the assumption treats that like a
        // wrong address.
        InetAddress address = null;
        try {
            address = InetAddress.getByName("api.streampartner.example");
        } catch (UnknownHostException e) {
            // no hosts entry
        }
        assumeTrue(address != null && address.getHostAddress().equals("127.0.0.1"), "api.streampartner.example does not resolve to 127.0.0.1");

        // the stand-in's certificate, and a trust store holding it for the server
        String keyStore = dir.resolve("streampartner.p12").toString();
        String certificate = dir.resolve("streampartner.crt").toString();
        String trustStore = dir.resolve("streampartner-trust.p12").toString();
        // Three keytool steps: a key pair whose subject and SAN carry the API host name, export of
        // its certificate, and import of that certificate into a separate trust store.
        keytool("-genkeypair", "-alias", "streampartner", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=api.streampartner.example",
                "-ext", "SAN=dns:api.streampartner.example", "-keystore", keyStore, "-storetype", "PKCS12", "-storepass", "changeit");
        keytool("-exportcert", "-rfc", "-alias", "streampartner", "-keystore", keyStore, "-storepass", "changeit", "-file", certificate);
        keytool("-importcert", "-noprompt", "-alias", "streampartner", "-file", certificate, "-keystore", trustStore, "-storetype", "PKCS12", "-storepass", "changeit");

        // The data gives two stream names the same user, encoder, with different passwords, and
        // maps the alias spalias to cam.
        JSONObject data = new JSONObject().put("apiKey", "YOUR_API_KEY")
                .put("auth", new JSONObject().put("cam", new JSONObject().put("username", "encoder").put("password", "secret-pass"))
                        .put("other", new JSONObject().put("username", "encoder").put("password", "other-pass")))
                .put("alias", new JSONObject().put("spalias", "cam"));
        try {
            streamPartner = new StreamPartnerServer(443, data, keyStore, "changeit");
        } catch (BindException e) {
            // assumeTrue(false) aborts the setup, so the class is reported as skipped rather than
            // failed.
            assumeTrue(false, "port 443 cannot be bound");
        }
        streamPartner.start();
        // Set before the server starts, so that its HTTPS calls to the API can trust the
        // self-signed certificate through the default SSL setup.
        System.setProperty("javax.net.ssl.trustStore", trustStore);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

        ServerTestSupport.start(config -> {
            config = config.replace("<LiveTranscoding enabled=\"true\">", "<LiveTranscoding enabled=\"false\">");
            // Cuts from the live application's start to the first closing tag, and 14 is the
            // length of </Application>, so live must be the first application in the config for
            // the cut to hold only its element.
            String live = config.substring(config.indexOf("<Application name=\"live\""), config.indexOf("</Application>") + 14);
            // The copy becomes application origin of type origin with authorization enabled as
            // request, and it is inserted just before </Applications>.
            String origin = live.replace("name=\"live\" type=\"live\"", "name=\"origin\" type=\"origin\"")
                    .replace("<Authorization enabled=\"false\" type=\"managed\">", "<Authorization enabled=\"true\" type=\"request\">");
            return config.replace("</Applications>", origin + "</Applications>");
        });
        // One publisher on live/cam serves both tests and is destroyed in stop.
        publisher = publish("live", "cam", 120);
        awaitPublished("live", "cam");
    }

    @AfterAll
    static void stop() {
        // Both fields can still be null if setup was skipped before they were set.
        if (publisher != null) {
            publisher.destroy();
        }
        if (streamPartner != null) {
            streamPartner.stop();
        }
    }

    private static void keytool(String... arguments) throws Exception {
        // The running JDK's keytool goes first in the command; its output is discarded and only a
        // zero exit code passes.
        String[] command = new String[arguments.length + 1];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        System.arraycopy(arguments, 0, command, 1, arguments.length);
        assertEquals(0, new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
    }

    @Test
    void letsPublishersWithTheStreamPartnerCredentialsIn() throws Exception {
        // this server's push page publishes live/cam into the origin with Adobe authentication
        String push = "/cpanel/applications/live/streams/cam/push";
        request("POST", push, ADMIN, "rtmp_url=" + ServerTestSupport.rtmpUrl("origin", "cam") + "&method_type=adobe&username=encoder&password=secret-pass&token=");
        awaitPublished("origin", "cam");

        // The same credentials are sent for stream other, whose entry has the password other-pass,
        // so authorization must fail.
        request("POST", push, ADMIN, "rtmp_url=" + ServerTestSupport.rtmpUrl("origin", "other") + "&method_type=adobe&username=encoder&password=secret-pass&token=");
        // After a fixed 3-second wait, either no stream other exists or it never reached
        // PUBLISHED.
        Thread.sleep(3000);
        IStreamPipeline other = ApplicationManager.get("origin").getStreamByStreamKey("other");
        assertTrue(other == null || other.getState() != PipelineState.PUBLISHED);
    }

    @Test
    void answersFromTheStreamPartnerData() {
        // For an unknown name, authRequest returns a result whose username is null, while
        // aliasRequest returns null itself.
        assertEquals("encoder", ShowupService.authRequest("cam").getUsername());
        assertNull(ShowupService.authRequest("nosuch").getUsername());
        assertEquals("cam", ShowupService.aliasRequest("spalias"));
        assertNull(ShowupService.aliasRequest("nosuch"));
    }
}
