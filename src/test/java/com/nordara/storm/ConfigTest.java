/*
 * Checks how Config reads preferences.xml under a given root directory. On a first read into an
 * empty temporary directory, Config writes a template and reads it back, and each test then checks
 * the values its getters expose. Each test gets its own @TempDir, so every first readServerConfig
 * call starts from a fresh template. The third test edits the written text and reads again,
 * expecting false for a wrong version attribute, a forbidden application name and a second
 * application named live.
 */
package com.nordara.storm;

import static org.junit.jupiter.api.Assertions.*;

import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.storm.configs.VHostSettings;
import com.nordara.storm.configs.app.ApplicationSettings;
import com.nordara.storm.streaming.applications.ApplicationType;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {

    @Test
    void writesTheTemplateOnFirstReadAndReadsItBack(@TempDir Path root) {
        // An empty root makes readServerConfig write config/preferences.xml before parsing it,
        // which the next assertion checks on disk.
        assertTrue(Config.readServerConfig(root.toString()));
        assertTrue(Files.exists(root.resolve("config/preferences.xml")));

        assertEquals("Main", Config.getIdentitySettings().getServerName());
        assertEquals("DEVELOPER", Config.getLicenseSettings().getLicenseKey());
        assertEquals(2, Config.getVHostSettings().size());
        VHostSettings rtmp = Config.getVHostSettings().get(0);
        VHostSettings web = Config.getVHostSettings().get(1);
        assertEquals("*", rtmp.getHost());
        assertEquals(1935, rtmp.getPort());
        assertFalse(rtmp.isSSL());
        assertArrayEquals(new DataProtocol[]{DataProtocol.RTMP}, rtmp.getProtocols());
        assertEquals(8080, web.getPort());
        assertArrayEquals(new DataProtocol[]{DataProtocol.WEBSOCKETS, DataProtocol.HTTP}, web.getProtocols());

        // The template's thread counts follow the machine: the reader count equals
        // availableProcessors and the worker count is four times it, so on an 8-core machine the
        // assertions expect 8 and 32.
        int cores = Runtime.getRuntime().availableProcessors();
        assertEquals(cores, Config.getThreadSettings().getReaderThreadCount());
        assertEquals(cores * 4, Config.getThreadSettings().getWorkerThreadCount());

        assertEquals(1, Config.getApplicationList().size());
        ApplicationSettings live = Config.getApplicationList().get(0);
        assertEquals("live", live.getName());
        assertEquals(ApplicationType.LIVE, live.getType());
        assertTrue(live.getRTMPControllerSettings().getIfAllowStreamPublish());
        assertFalse(live.getRTMPControllerSettings().getAuthSettings().getIfEnabled());
        assertEquals("qwerty", live.getRTMPControllerSettings().getAuthSettings().getAuthUserItems().get("test").getPassword());
        assertFalse(live.getSecureStreamSettings().isEnabled());
        assertEquals(10, live.getSecureStreamSettings().getTokenLifespan());
        assertTrue(live.getLiveTranscoderSettings().isEnabled());
        assertEquals("360p", live.getLiveTranscoderSettings().getEnabledPresets().get(0));
        assertFalse(live.getRecordingSettings().isEnabled());
        assertEquals(1500, live.getRecordingSettings().getMaxStorageSize());
        // A template application with no cluster managers gives an array of length zero rather
        // than null.
        assertEquals(0, live.getStreamingClusterSettings().getClusterManagerUnitList().length);

        assertEquals("/usr/bin/ffmpeg", Config.getTranscoderSettings().getFFMPEGPath());
        assertEquals("_360p", Config.getTranscoderSettings().getPresets().get(0).getSuffix());
        assertEquals("5", Config.getParameterSettings().getParameter("loadAnalyseInterval"));
        assertFalse(Config.getClusterSettings().isEnabled());
    }

    @Test
    void controlPanelAcceptsOnlyTheTemplateCredentials(@TempDir Path root) {
        // This read writes the template, whose control panel settings the checks below rely on.
        assertTrue(Config.readServerConfig(root.toString()));
        // admin:admin; the control panel's whitelist is empty, so any address passes
        assertTrue(Config.getCPanelSettings().checkIfAuthorized("Basic YWRtaW46YWRtaW4=", "10.1.2.3"));
        // A different Basic value is refused for the same address, and a null header is refused
        // even from 127.0.0.1.
        assertFalse(Config.getCPanelSettings().checkIfAuthorized("Basic YWRtaW46d3Jvbmc=", "10.1.2.3"));
        assertFalse(Config.getCPanelSettings().checkIfAuthorized(null, "127.0.0.1"));
    }

    @Test
    void refusesAnotherVersionAndForbiddenApplicationNames(@TempDir Path root) throws Exception {
        assertTrue(Config.readServerConfig(root.toString()));
        Path file = root.resolve("config/preferences.xml");
        // The template text is kept so that each edit below starts from the unchanged file rather
        // than from the previous edit.
        String template = Files.readString(file);

        Files.writeString(file, template.replace("<Config version=\"2.0\">", "<Config version=\"1.0\">"));
        assertFalse(Config.readServerConfig(root.toString()));

        // Only the application name differs from the valid template here, so the refusal comes
        // from the name REST-API alone.
        Files.writeString(file, template.replace("<Application name=\"live\"", "<Application name=\"REST-API\""));
        assertFalse(Config.readServerConfig(root.toString()));

        // Appending a second application named live, with type edge, duplicates the name, and the
        // read must refuse that as well.
        Files.writeString(file, template.replace("</Applications>",
                "<Application name=\"live\" type=\"edge\"></Application></Applications>"));
        assertFalse(Config.readServerConfig(root.toString()));
    }
}
