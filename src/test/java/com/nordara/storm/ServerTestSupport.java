package com.nordara.storm;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.UnaryOperator;

/**
 * The server as Main starts it, inside the test JVM (surefire gives each test class a JVM of its
 * own): a temporary root whose preferences.xml is the template with the vhosts moved to free
 * 127.0.0.1 ports, changed further by the test, then Main.main.
 */
public class ServerTestSupport {
    public static Path root;
    public static int rtmpPort;
    public static int httpPort;

    /**
     * Starts the server once per JVM; configEdit changes the preferences.xml text before the start.
     */
    public static synchronized void start(UnaryOperator<String> configEdit) throws Exception {
        if (root != null) {
            return;
        }
        root = Files.createTempDirectory("storm-root");
        rtmpPort = freePort();
        httpPort = freePort();
        Config.readServerConfig(root.toString());
        Path preferences = root.resolve("config").resolve("preferences.xml");
        String config = Files.readString(preferences)
                .replace("host=\"*\" port=\"1935\"", "host=\"127.0.0.1\" port=\"" + rtmpPort + "\"")
                .replace("host=\"*\" port=\"8080\"", "host=\"127.0.0.1\" port=\"" + httpPort + "\"");
        Files.writeString(preferences, configEdit.apply(config));
        Main.main(new String[]{root.toString()});
    }

    public static String rtmpUrl(String application, String streamKey) {
        return "rtmp://127.0.0.1:" + rtmpPort + "/" + application + "/" + streamKey;
    }

    public static String httpUrl(String path) {
        return "http://127.0.0.1:" + httpPort + path;
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
