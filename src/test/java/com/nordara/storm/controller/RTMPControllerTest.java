/*
 * Starts one server whose configuration gains four copies of the template's live application,
 * named local, global, managed and limited, which differ from it only in their publish
 * Authorization element. RTMP publishers are then driven at them through RTMPTestClient. Each
 * check compares the single answer line the server sends, or "closed" when it drops the
 * connection. The server and its applications are set up once for all three tests, so streams
 * created in one stay for the others. Each test therefore uses its own stream keys or its own
 * application.
 */
package com.nordara.storm.controller;

import static org.junit.jupiter.api.Assertions.*;

import com.nordara.storm.Config;
import com.nordara.storm.RTMPTestClient;
import com.nordara.storm.ServerTestSupport;
import com.nordara.storm.server.ApplicationManager;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.authorization.AuthData;
import com.nordara.storm.streaming.authorization.AuthMethod;
import com.nordara.utilities.strings.QueryParser;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * RTMP publish into applications of the default template, with each publish authorization
 * type the controller offers, and the licence's broadcast limit.
 */
class RTMPControllerTest {
    /**
     * publish() compares the connect answer with CONNECTED to decide whether the publish step
     * should follow.
     */
    static final String CONNECTED = "_result NetConnection.Connect.Success";
    static final String PUBLISHED = "onStatus NetStream.Publish.Start";

    @BeforeAll
    static void startServer() throws Exception {
        ServerTestSupport.start(template -> {
            // Transcoding is switched off before the live block is cut out, so every copy made
            // from it inherits the change.
            String config = template.replace("<LiveTranscoding enabled=\"true\">", "<LiveTranscoding enabled=\"false\">");
            // Cuts the live application block out whole. The end index is the first closing tag
            // plus 14, the length of "</Application>", so the live block must be the first one to
            // close in the template.
            String live = config.substring(config.indexOf("<Application name=\"live\""), config.indexOf("</Application>") + 14);
            String auth = "<Authorization enabled=\"false\" type=\"managed\">";
            // The copies are appended just before the closing Applications tag. local gets a token
            // child (tok123) inside its Authorization element. limited keeps the disabled managed
            // element unchanged, so it stays open and only the licence limit applies there.
            return config.replace("</Applications>", application(live, auth, "local", "<Authorization enabled=\"true\" type=\"local\"><auth token=\"tok123\" />")
                            + application(live, auth, "global", "<Authorization enabled=\"true\" type=\"global\">")
                            + application(live, auth, "managed", "<Authorization enabled=\"true\" type=\"managed\">")
                            + application(live, auth, "limited", auth) + "</Applications>");
        });
    }

    static String application(String live, String auth, String name, String newAuth) {
        // This is plain String.replace: if the template's Authorization tag differs from auth by
        // even one character, the copy silently keeps the live application's disabled
        // authorization.
        return live.replace("name=\"live\"", "name=\"" + name + "\"").replace(auth, newAuth);
    }

    /**
     * Returns the connect answer when it is not a success, otherwise the publish answer, so a
     * caller checks either failure point with one comparison.
     */
    static String publish(String application, String streamKey) throws Exception {
        RTMPTestClient client = RTMPTestClient.open();
        String connected = client.connectAsPublisher(application);
        return connected.equals(CONNECTED) ? client.publish(streamKey) : connected;
    }

    @Test
    void publishIsAcceptedWithEachAuthorizationTheApplicationAsksFor() throws Exception {
        // The untouched live application has authorization disabled, so any stream key is taken.
        assertEquals(PUBLISHED, publish("live", "open"));
        assertEquals(PUBLISHED, publish("local?username=test&password=qwerty", "local-credentials"));
        assertEquals(PUBLISHED, publish("local?token=tok123", "local-token"));
        // the global list is the auth_publish.xml copied beside preferences.xml on the first start
        assertTrue(ServerTestSupport.root.resolve("config/auth_publish.xml").toFile().exists());
        assertEquals(PUBLISHED, publish("global?username=test&password=qwerty", "global-credentials"));
        // ffmpeg sets no chunk size before connect, as players do, but its credentials are checked
        RTMPTestClient ffmpegLike = RTMPTestClient.open();
        assertEquals(CONNECTED, ffmpegLike.connectAsPlayer("local?username=test&password=qwerty"));
        assertEquals(PUBLISHED, ffmpegLike.publish("local-no-chunk-size"));

        // Adobe: the first connect names the user and is refused with the challenge, the second
        // answers it
        RTMPTestClient adobe = RTMPTestClient.open();
        String challenge = adobe.connectAsPublisher("global?authmod=adobe&user=test");
        // The rejection carries the query the client must answer: salt, challenge and opaque
        // follow the first '?'.
        assertTrue(challenge.startsWith("_error NetConnection.Connect.Rejected: [ AccessManager.Reject ] : [ authmod=adobe ] : ?reason=needauth&user=test&salt="), challenge);
        // Parsing starts at the first '?', so the fixed text before it is ignored.
        HashMap<String, String> query = QueryParser.parseQuery(challenge.substring(challenge.indexOf('?')));
        AuthData answer = new AuthData("test", "qwerty", AuthMethod.ADOBE);
        answer.setSalt(query.get("salt"));
        answer.setChallenge(query.get("challenge"));
        answer.setOpaque(query.get("opaque"));
        // The second connect repeats user, salt, challenge and opaque, and adds the response
        // AuthData computes from them and the password.
        String adobeAnswer = "global?authmod=adobe&user=test&salt=" + answer.getSalt() + "&challenge=" + answer.getChallenge()
                + "&opaque=" + answer.getOpaque() + "&response=" + answer.getCalculatedResponse();
        assertEquals(PUBLISHED, publish(adobeAnswer, "global-adobe"));
        // an answer is good once
        assertEquals("closed", RTMPTestClient.open().connectAsPublisher(adobeAnswer));

        // managed: taken as given at connect, then checked against the data of a prepared stream
        IApplication managed = ApplicationManager.get("managed");
        // The stream and its expected credentials must exist before the publisher arrives, because
        // the connect itself accepts whatever credentials this application is given.
        managed.createStreamByStreamKey("prepared").setAuthData(new AuthData("encoder", "secret", AuthMethod.CREDENTIALS));
        assertEquals(PUBLISHED, publish("managed?username=encoder&password=secret", "prepared"));
    }

    @Test
    void publishIsRefusedWithTheAnswerOfEachBranch() throws Exception {
        RTMPTestClient wrongPassword = RTMPTestClient.open();
        // Each refusal names its reason in the code=403 part, and the server then closes the
        // connection, which next() reports as "closed".
        assertEquals("_error NetConnection.Connect.Rejected: [ AccessManager.Reject ] : [ code=403 incorrect credentials;] : ",
                wrongPassword.connectAsPublisher("local?username=test&password=wrong"));
        assertEquals("closed", wrongPassword.next());
        RTMPTestClient wrongToken = RTMPTestClient.open();
        assertEquals("_error NetConnection.Connect.Rejected: [ AccessManager.Reject ] : [ code=403 incorrect token;] : ",
                wrongToken.connectAsPublisher("global?token=tok123"));
        assertEquals("closed", wrongToken.next());
        RTMPTestClient noParameters = RTMPTestClient.open();
        // No credentials at all get the need-auth answer that offers Adobe auth.
        assertEquals("_error NetConnection.Connect.Rejected: [ AccessManager.Reject ] : [ code=403 need auth; authmod=adobe ] : ",
                noParameters.connectAsPublisher("local"));
        assertEquals("closed", noParameters.next());
        // Adobe without a user, and an answer to no challenge
        assertEquals("closed", RTMPTestClient.open().connectAsPublisher("global?authmod=adobe"));
        assertEquals("closed", RTMPTestClient.open().connectAsPublisher("global?authmod=adobe&user=test&response=abc"));
        // the cluster marker is taken only with the cluster secret
        assertEquals("_error NetConnection.Connect.Rejected: [ AccessManager.Reject ] : [ code=403 need auth; authmod=adobe ] : ",
                RTMPTestClient.open().connectAsClusterPeer("local", "wrong"));
        assertEquals(CONNECTED, RTMPTestClient.open().connectAsClusterPeer("local", Config.getClusterSettings().getSecret()));

        // a connection that sets no chunk size is taken for a player and connects, but may not publish
        RTMPTestClient player = RTMPTestClient.open();
        assertEquals(CONNECTED, player.connectAsPlayer("local"));
        // Here the refusal comes at publish time, not at connect.
        assertEquals("onStatus NetStream.Publish.Denied: Publishing is not allowed", player.publish("sneaky"));

        // Managed checks happen at publish: an unprepared key, and a prepared key with the wrong
        // password, both fail after a successful connect.
        assertEquals("onStatus NetStream.Publish.Denied: Authorization failed", publish("managed?username=encoder&password=secret", "unprepared"));
        ApplicationManager.get("managed").createStreamByStreamKey("other").setAuthData(new AuthData("encoder", "secret", AuthMethod.CREDENTIALS));
        assertEquals("onStatus NetStream.Publish.Denied: Authorization failed", publish("managed?username=encoder&password=wrong", "other"));

        assertEquals("closed", RTMPTestClient.open().connectAsPublisher("nosuchapp"));
    }

    @Test
    void theDeveloperLicenceAllowsTenBroadcastsPerApplication() throws Exception {
        IApplication limited = ApplicationManager.get("limited");
        // Ten streams, made directly through the application rather than over RTMP, fill the
        // developer licence's broadcast count for this application.
        for (int i = 0; i < 10; i++) {
            assertNotNull(limited.getOrCreateStreamByStreamKey("stream" + i));
        }
        RTMPTestClient eleventh = RTMPTestClient.open();
        assertEquals(CONNECTED, eleventh.connectAsPublisher("limited"));
        // The eleventh key connects, but its publish drops the connection, and no stream is left
        // behind for it.
        assertEquals("closed", eleventh.publish("stream10"));
        assertNull(limited.getStreamByStreamKey("stream10"));
        // a stream that exists takes a new publisher
        assertEquals(PUBLISHED, publish("limited", "stream3"));
    }
}
