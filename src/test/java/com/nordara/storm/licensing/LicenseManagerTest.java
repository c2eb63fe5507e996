/*
 * Starts the server with a licence key other than DEVELOPER, waits until its single licence
 * connection attempt has finished, and then checks that the licence stays unvalidated wherever it
 * is reported and that players are refused. Both tests share the one server started in
 * startServer, so they rely on it having ended with no active licence connection. The first test
 * checks the manager's state, the reader of the key file, the REST endpoint and the control panel
 * page. The second takes a player through handshake, app authentication, subscription and play.
 */
package com.nordara.storm.licensing;

import static com.nordara.storm.controller.ControllerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.nordara.storm.ServerTestSupport;
import com.nordara.storm.controller.ControllerTestSupport.Player;
import com.nordara.storm.licensing.enums.LicenseState;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The licence's other branch: a key other than DEVELOPER goes to the licence server, which cannot be
 * reached, so the server runs without a valid licence and serves no playback.
 */
class LicenseManagerTest {

    @BeforeAll
    static void startServer() throws Exception {
        // The edit takes effect only if the config holds this exact element text; if it does not,
        // replace returns the config unchanged and the server starts with the DEVELOPER key.
        ServerTestSupport.start(config -> config.replace("<License key=\"DEVELOPER\" />", "<License key=\"ABCD-1234-EFGH\" />"));
        // the one connection attempt has ended once its connection is dropped
        awaitTrue(() -> LicenseManager.getActiveLicenseConnection() == null, 30);
    }

    @Test
    void endsWithoutAValidLicence() throws Exception {
        assertFalse(LicenseManager.isLicenseValid());
        assertEquals(LicenseState.NOT_INITIALIZED, LicenseManager.getLicenseState());
        assertNull(LicenseManager.getClientLicense());
        String licenseFolder = ServerTestSupport.root.resolve("license").toString();
        // Reading the key file from the server's license folder must throw, and any Exception type
        // satisfies the check.
        assertThrows(Exception.class, () -> LicenseReader.readLicenseFromFile(licenseFolder + "/storm-license.key", licenseFolder + "/storm-public.key"));

        JSONObject license = restData("/rest-api/server/license");
        assertFalse(license.getBoolean("licenseStatus"));
        assertEquals("NOT_INITIALIZED", license.getString("licenseState"));
        // In this state the answer must carry no maxConnections field at all, not even a zero.
        assertFalse(license.has("maxConnections"));
        String page = get("/cpanel/license").body();
        assertTrue(page.contains("<td>ABCD-1234-EFGH</td>") && page.contains("<td>NOT_INITIALIZED</td>"), page);
    }

    @Test
    void refusesPlayers() throws Exception {
        Player player = new Player("/storm/v2/live");
        // The handshake already reports the licence as invalid, yet app authentication still
        // succeeds; the refusal only comes at subscription and at play, and each has its own
        // reason text.
        assertEquals("invalid", player.next("serverHandshake").getString("license"));
        player.send("appAuthPacket", new JSONObject());
        assertEquals("success", player.next("appAuthResultPacket").getString("answer"));
        player.send("subscriptionRequestPacket", new JSONObject().put("streamKey", "test"));
        assertEquals("INVALID_LICENSE", player.next("subscriptionResultPacket").getString("reason"));
        player.send("playRequestPacket", new JSONObject().put("streamKey", "test").put("packetizer", "mse").put("startTime", 0));
        assertEquals("Invalid license", player.next("playResultPacket").getString("reason"));
        player.close();
    }
}
