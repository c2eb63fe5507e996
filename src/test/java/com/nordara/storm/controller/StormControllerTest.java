/*
 * Starts a server with transcoding off and two extra applications copied from live: origin, of
 * type origin, and secure, with SecureStream enabled. publish() then pushes a stream with key test
 * into live for the whole class. The tests play it through Player, which speaks the JSON packet
 * protocol on /storm/v2/<application> and receives media frames, and through the HLS playlist and
 * fragment URLs the server hands out. The shared publisher and its pipeline are made once in
 * startServerAndPublish and ended in stopPublishing. Each test adds and closes its own players,
 * and the viewer-limit test first waits for earlier viewers to leave.
 */
package com.nordara.storm.controller;

import static com.nordara.storm.controller.ControllerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.nordara.storm.ServerTestSupport;
import com.nordara.storm.server.ApplicationManager;
import com.nordara.storm.server.sockets.wrappers.WSPlayerWrapper;
import com.nordara.storm.streaming.applications.AbstractApplication;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The player protocol on /storm/v2/:application, fMP4 over WebSocket, the HLS link
 * and its playlist and fragments, and the licence's viewer limit.
 */
class StormControllerTest {
    /**
     * The publishing process, started once for the class and destroyed after all tests.
     */
    private static Process publisher;
    /**
     * The live pipeline of stream test, read for its viewer count.
     */
    private static IStreamPipeline stream;

    @BeforeAll
    static void startServerAndPublish() throws Exception {
        ServerTestSupport.start(config -> {
            // no transcoder: it would be one more viewer of the stream
            config = config.replace("<LiveTranscoding enabled=\"true\">", "<LiveTranscoding enabled=\"false\">");
            // This is the same cut as in the RTMP tests: from the live tag to the first closing
            // tag plus its 14 characters.
            String live = config.substring(config.indexOf("<Application name=\"live\""), config.indexOf("</Application>") + 14);
            String secure = live.replace("name=\"live\"", "name=\"secure\"").replace("<SecureStream enabled=\"false\">", "<SecureStream enabled=\"true\">");
            // origin is made by replacing the name and type pair together, so the live tag must
            // carry name="live" type="live" side by side. The live block itself stays in place,
            // and the two copies follow it.
            return config.replace("</Applications>", live.replace("name=\"live\" type=\"live\"", "name=\"origin\" type=\"origin\"") + secure + "</Applications>");
        });
        // The process keeps publishing until stopPublishing destroys it.
        publisher = publish("live", "test", 120);
        // Waits until the server reports the stream as published, so every test finds it ready.
        stream = awaitPublished("live", "test");
    }

    @AfterAll
    static void stopPublishing() {
        if (publisher != null) {
            publisher.destroy();
        }
    }

    @Test
    void playsAPublishedStreamAsFragmentedMP4OverWebSocket(@TempDir Path dir) throws Exception {
        Player player = new Player("/storm/v2/live");
        // The server speaks first: a handshake with the licence state, then the application's
        // data, before the player sends anything.
        assertEquals("valid", player.next("serverHandshake").getString("license"));
        JSONObject application = player.next("appData");
        assertEquals("live", application.getString("name"));
        assertFalse(application.getBoolean("tokenRequired"));

        // The packets go in this order; answersThePlayersMistakes shows that a subscription or
        // play sent before appAuthPacket is refused.
        player.send("appAuthPacket", new JSONObject());
        assertEquals("success", player.next("appAuthResultPacket").getString("answer"));
        player.send("subscriptionRequestPacket", new JSONObject().put("streamKey", "test"));
        JSONObject subscription = player.next("subscriptionResultPacket");
        assertEquals("success", subscription.getString("status"));
        assertEquals("PUBLISHED", subscription.getString("streamState"));
        // The width here and the playback height after play come from the published source, 320 by
        // 240.
        assertEquals(320, subscription.getJSONArray("streamList").getJSONObject(0).getJSONObject("streamInfo").getInt("width"));

        player.send("playRequestPacket", new JSONObject().put("streamKey", "test").put("packetizer", "mse").put("startTime", 0));
        assertEquals("success", player.next("playResultPacket").getString("status"));
        assertEquals(240, player.next("playbackMetadata").getInt("videoHeight"));

        // The first media message must be the init segment, and every later one a single fragment.
        // Forty fragments are gathered after it into one file.
        byte[] init = player.nextMedia(10);
        assertEquals("ftyp moov", boxes(init));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(init);
        for (int i = 0; i < 40; i++) {
            byte[] fragment = player.nextMedia(10);
            assertEquals("moof mdat", boxes(fragment));
            file.write(fragment);
        }
        assertTrue(player.next("playbackProgress").getDouble("playbackDuration") >= 0);
        player.close();

        // The decode check runs only where ffprobe is installed. It expects an h264 stream 320
        // wide and an aac stream in the joined bytes.
        if (hasProgram("ffprobe")) {
            Path mp4 = dir.resolve("ws.mp4");
            Files.write(mp4, file.toByteArray());
            Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,width", "-of", "csv=p=0", mp4.toString())
                    .redirectErrorStream(true).start();
            String streams = new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(0, probe.waitFor());
            assertTrue(streams.contains("h264,320") && streams.contains("aac"), streams);
        }
    }

    @Test
    void handsOutAnHLSLinkWhosePlaylistAndFragmentsAreServed() throws Exception {
        Player player = new Player("/storm/v2/live");
        // With the hls packetizer the answer is a link to a playlist instead of media over the
        // socket.
        player.play("test", "hls");
        String path = player.next("playbackLinkingPacket").getString("path");
        assertTrue(path.startsWith("storm_hls/v2/live/test.m3u8?link="), path);
        // The link value runs from after "link=" (5 characters) to the first '&', so the path must
        // carry another parameter after it.
        String link = path.substring(path.indexOf("link=") + 5, path.indexOf('&'));

        HttpResponse<String> playlist = get("/" + path);
        assertEquals(200, playlist.statusCode());
        assertEquals("application/vnd.apple.mpegurl", playlist.headers().firstValue("Content-Type").orElse(""));
        // The playlist is closed with ENDLIST and CRLF line ends, and its fragment lines reuse the
        // same link followed by a startTime.
        assertTrue(playlist.body().endsWith("#EXT-X-ENDLIST\r\n"), playlist.body());
        String entry = playlist.body().lines().filter(line -> line.startsWith("test.mp4")).findFirst().orElseThrow();
        assertTrue(entry.startsWith("test.mp4?&link=" + link + "&startTime="), entry);

        // A raw socket keeps the chunked transfer framing visible: each chunk is a hex size line,
        // that many bytes, then CRLF.
        try (Socket socket = new Socket("127.0.0.1", ServerTestSupport.httpPort)) {
            OutputStream out = socket.getOutputStream();
            out.write(("GET /storm_hls/v2/live/" + entry + " HTTP/1.1\r\nHost: 127.0.0.1\r\nAccept: */*\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            InputStream in = socket.getInputStream();
            String head = readUntil(in, "\r\n\r\n");
            assertTrue(head.startsWith("HTTP/1.1 200"), head);
            assertTrue(head.contains("Content-Type: video/mp4") && head.contains("Transfer-Encoding: chunked"), head);
            // the first chunk is the init segment, the next a fragment
            for (String boxes : List.of("ftyp moov", "moof mdat")) {
                int size = Integer.parseInt(readUntil(in, "\r\n").trim(), 16);
                assertEquals(boxes, ControllerTestSupport.boxes(in.readNBytes(size)));
                assertEquals("\r\n", new String(in.readNBytes(2), StandardCharsets.US_ASCII));
            }
        }
        // the same player turns to fMP4 over its WebSocket
        player.send("playRequestPacket", new JSONObject().put("streamKey", "test").put("packetizer", "mse").put("startTime", 0));
        assertEquals("success", player.next("playResultPacket").getString("status"));
        assertEquals("ftyp moov", boxes(player.nextMedia(10)));
        player.close();

        // Each 404 has one wrong part: an unknown link, an unknown stream, an unknown application,
        // or a path with neither a playlist extension nor a link.
        assertEquals(404, request("GET", "/storm_hls/v2/live/test.mp4?link=unknown&startTime=0", null, null, "Accept", "*/*").statusCode());
        assertEquals(404, get("/storm_hls/v2/live/nosuch.m3u8?link=" + link + "&startTime=0").statusCode());
        assertEquals(404, get("/storm_hls/v2/nosuch/test.m3u8?link=" + link + "&startTime=0").statusCode());
        assertEquals(404, get("/storm_hls/v2/live/test").statusCode());
    }

    @Test
    void admitsNoMoreViewersThanTheLicenceAllows() throws Exception {
        // Earlier tests may still be closing their viewers. Waiting for zero makes the counts
        // below exact.
        awaitTrue(() -> stream.getViewersOnlineCount() == 0, 10);
        List<Player> players = new ArrayList<>();
        // Six viewers ask for the stream, one more than the developer licence admits.
        for (int i = 0; i < 6; i++) {
            Player player = new Player("/storm/v2/live");
            player.play("test", "mse");
            players.add(player);
        }
        // the developer licence admits five viewers
        for (int i = 0; i < 5; i++) {
            assertNotNull(players.get(i).nextMedia(10), "viewer " + i + " got no media");
        }
        assertEquals(5, stream.getViewersOnlineCount());
        // The sixth viewer gets no media within its shorter wait, and the count stays at five.
        assertNull(players.get(5).nextMedia(2));
        players.forEach(Player::close);
    }

    @Test
    void tellsASubscriberOfAnUnpublishBesideAViewerThatOnlyPlays() throws Exception {
        // A separate stream is used, so unpublishing it leaves test running for the other tests.
        Process watched = publish("live", "watched", 30);
        awaitPublished("live", "watched");
        // The viewer only plays and the subscriber only subscribes; the subscriber is the one
        // checked for the update.
        Player viewer = new Player("/storm/v2/live");
        viewer.play("watched", "mse");
        Player subscriber = new Player("/storm/v2/live");
        subscriber.next("appData");
        subscriber.send("appAuthPacket", new JSONObject());
        assertEquals("success", subscriber.next("appAuthResultPacket").getString("answer"));
        subscriber.send("subscriptionRequestPacket", new JSONObject().put("streamKey", "watched"));
        assertEquals("PUBLISHED", subscriber.next("subscriptionResultPacket").getString("streamState"));

        // the control panel's Unpublish
        assertEquals(200, request("POST", "/cpanel/applications/live/streams/watched", ADMIN, "unpublish=1").statusCode());
        assertEquals("UNPUBLISHED", subscriber.next("subscriptionUpdatePacket").getString("streamState"));
        viewer.close();
        subscriber.close();
        watched.destroy();
    }

    /** The players that listen on the live application for news of its streams. */
    static long playersListeningOnLive() throws ReflectiveOperationException {
        // Reads the private streamUpdateListenerList of the live application by reflection and
        // counts only its WSPlayerWrapper entries. Renaming that field breaks this helper.
        Field listeners = AbstractApplication.class.getDeclaredField("streamUpdateListenerList");
        listeners.setAccessible(true);
        return ((List<?>) listeners.get(ApplicationManager.get("live"))).stream().filter(l -> l instanceof WSPlayerWrapper).count();
    }

    @Test
    void answersThePlayersMistakes() throws Exception {
        Player player = new Player("/storm/v2/live");
        player.next("appData");
        player.send("subscriptionRequestPacket", new JSONObject().put("streamKey", "test"));
        // Before appAuthPacket, both subscription and play are refused as not authorized.
        assertEquals("NOT_AUTHORIZED", player.next("subscriptionResultPacket").getString("reason"));
        player.send("playRequestPacket", new JSONObject().put("streamKey", "test").put("packetizer", "mse").put("startTime", 0));
        assertEquals("Not authorized", player.next("playResultPacket").getString("reason"));

        player.send("appAuthPacket", new JSONObject());
        assertEquals("success", player.next("appAuthResultPacket").getString("answer"));
        // After auth, each play request has exactly one thing wrong: packetizer and startTime
        // missing, a key that is too short, an unknown key, or a packetizer the server cannot
        // build.
        player.send("playRequestPacket", new JSONObject().put("streamKey", "test"));
        assertEquals("Malformed packet!", player.next("playResultPacket").getString("reason"));
        player.send("playRequestPacket", new JSONObject().put("streamKey", "t").put("packetizer", "mse").put("startTime", 0));
        assertEquals("incorrectStreamKey", player.next("playResultPacket").getString("reason"));
        player.send("playRequestPacket", new JSONObject().put("streamKey", "nosuch").put("packetizer", "mse").put("startTime", 0));
        assertEquals("NOT_FOUND", player.next("playResultPacket").getString("reason"));
        player.send("playRequestPacket", new JSONObject().put("streamKey", "test").put("packetizer", "flv").put("startTime", 0));
        assertEquals("Unable to create packetizer", player.next("playResultPacket").getString("reason"));
        // A subscription to an unknown key is refused, yet it leaves the player registered as a
        // listener on the application, which the count below observes.
        player.send("subscriptionRequestPacket", new JSONObject().put("streamKey", "nosuch"));
        assertEquals("NOT_FOUND", player.next("subscriptionResultPacket").getString("reason"));
        player.send("subscriptionRequestPacket", new JSONObject());
        assertEquals("MALFORMED_PACKET", player.next("subscriptionResultPacket").getString("reason"));
        // the player waits on the application for "nosuch" until it leaves
        long listening = playersListeningOnLive();
        player.close();
        // Polls up to 50 times at 100 ms, about five seconds, for the closed player to leave the
        // listener list.
        for (int i = 0; i < 50 && playersListeningOnLive() == listening; i++) {
            Thread.sleep(100);
        }
        assertEquals(listening - 1, playersListeningOnLive());

        // only LIVE and EDGE applications take players
        Player originPlayer = new Player("/storm/v2/origin");
        // origin is reachable and sends its data, but the auth step denies it because its type
        // takes no players.
        originPlayer.next("appData");
        originPlayer.send("appAuthPacket", new JSONObject());
        JSONObject denied = originPlayer.next("appAuthResultPacket");
        assertEquals("denied", denied.getString("answer"));
        assertEquals("Wrong application!", denied.getString("reason"));
        originPlayer.close();
    }

    @Test
    void asksForAViewerTokenWhereTheApplicationIsSecured() throws Exception {
        // the token is MD5(minute in epoch seconds + password + viewer address), in hex
        long minute = System.currentTimeMillis() / 60000 * 60;
        byte[] md5 = MessageDigest.getInstance("MD5").digest((minute + "qwerty" + "127.0.0.1").getBytes(StandardCharsets.UTF_8));
        String token = HexFormat.of().formatHex(md5);
        // Each row holds the token sent, the answer expected, and the reason expected, which is
        // null where none is sent.
        String[][] cases = {{"", "denied", "Provided token was empty!"}, {"00ff", "denied", "Incorrect token!"}, {token, "success", null}};
        for (String[] tokenCase : cases) {
            Player player = new Player("/storm/v2/secure");
            assertTrue(player.next("appData").getBoolean("tokenRequired"));
            player.send("appAuthPacket", new JSONObject().put("token", tokenCase[0]).put("userAgent", "test").put("uniq", "1"));
            JSONObject answer = player.next("appAuthResultPacket");
            assertEquals(tokenCase[1], answer.getString("answer"));
            // optString returns null when the answer has no reason, matching the success row.
            assertEquals(tokenCase[2], answer.optString("reason", null));
            player.close();
        }
    }

    @Test
    void turnsAwayUnknownApplicationsAndPlainHTTP() throws Exception {
        Player player = new Player("/storm/v2/nosuch");
        // An unknown application gets one event packet naming it, and then the server closes the
        // socket.
        JSONObject event = player.packets.poll(10, java.util.concurrent.TimeUnit.SECONDS);
        assertNotNull(event);
        assertEquals("event", event.getString("packetType"));
        assertEquals("Unknown application: nosuch", event.getString("message"));
        awaitTrue(() -> player.closed, 10);

        // A plain GET without the WebSocket upgrade on the player path is answered with 500.
        assertEquals(500, get("/storm/v2/live").statusCode());
    }

    /**
     * Reads one byte at a time until the text read so far ends with end, and returns it with end
     * included. A closed connection fails the test instead of looping.
     */
    private static String readUntil(InputStream in, String end) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        while (!bytes.toString(StandardCharsets.US_ASCII).endsWith(end)) {
            int b = in.read();
            assertNotEquals(-1, b, "the connection ended");
            bytes.write(b);
        }
        return bytes.toString(StandardCharsets.US_ASCII);
    }
}
