/*
 * Runs the client side of a WebSocket conversation with the license server and reports each
 * lifecycle event to LicenseManager's static handlers. On open it marks the license as being
 * checked, then sends a LOG_IN message describing this host followed by a GET_LICENSE request.
 * Incoming text frames are parsed as JSON and dispatched on msg_type: a license file is handed to
 * LicenseManager, a stat request is answered with a PUT_STATS message, and a disable command ends
 * the process. Close and error events are forwarded so LicenseManager can tear down the connection
 * and, on close, reconnect.
 */
package com.nordara.storm.licensing;

import com.sun.management.OperatingSystemMXBean;
import com.nordara.sockets.ISocketApplication;
import com.nordara.sockets.ISocketListener;
import com.nordara.sockets.ISocketWrapper;
import com.nordara.sockets.client.AbstractWebSocketClient;
import com.nordara.sockets.events.ISocketEventHandler;
import com.nordara.sockets.events.SocketEventType;
import com.nordara.sockets.protocols.websockets.handshake.IServerHandshake;
import com.nordara.storm.Config;
import com.nordara.storm.server.ApplicationManager;
import com.nordara.storm.streaming.applications.IApplication;

import java.lang.management.ManagementFactory;
import java.net.URI;
import java.nio.ByteBuffer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class LicenseConnection extends AbstractWebSocketClient {

    /**
     * Shared by every instance but assigned in the constructor, so it is null until the first
     * connection object has been created.
     */
    private static Logger logger;

    public LicenseConnection(URI serverUri) {
        super(serverUri);
        this.logger = LogManager.getLogger(LicenseConnection.class);
    }

    @Override
    public void onOpen(IServerHandshake handshakedata) {
        // The state becomes CHECKING before any request goes out, so isLicenseValid already
        // reports true while the server's answer is pending.
        LicenseManager.onConnectionStart();
        authorize();
    }

    public void sendMessage(String message) {
    }

    /**
     * Collects the license key from configuration plus architecture, OS name, OS version and
     * runtime version from the running JVM, and concatenates them into a LOG_IN message;
     * serverPort and isDebug are written as bare JSON values, the rest as quoted strings.
     */
    public void authorize() {
        String serverKey = Config.getLicenseSettings().getLicenseKey();
        String serverPort = "443";
        String stormVersion = "2.4";
        String serverArch = System.getProperty("os.arch");
        String serverOSName =  System.getProperty("os.name");
        String serverOSVersion =  System.getProperty("os.version");
        String runtimeVersion = Runtime.version().toString();

        send("{\"msg_type\": \"LOG_IN\", \"msg_data\": {\"serverKey\": \"" + serverKey + "\", \"serverPort\": " + serverPort + ", \"stormVersion\": \"" + stormVersion + "\", \"serverArch\": \"" + serverArch + "\", \"serverOSName\" : \"" + serverOSName + "\" ," +
            "\"serverOSVersion\": \"" + serverOSVersion + "\", \"runtimeVersion\": \"" + runtimeVersion + "\" , " +
            "\"isDebug\": " + false + " " +
             "},}");

        // Sent on the same connection right after LOG_IN, so the server receives the login before
        // the license request.
        this.send("{\"msg_type\": \"GET_LICENSE\", \"msg_data\": {}}");
    }

    @Override
    public void onMessage(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            // A missing msg_type makes getString throw a JSONException, handled at the bottom; an
            // unknown type matches no case and gets no reply.
            switch(jsonObject.getString("msg_type")) {
                case "LICENSE_FILE":
                    JSONObject dataQueryObject = jsonObject.getJSONObject("msg_data");
                    // Only a present license_file string reaches LicenseManager, and the break
                    // inside skips the fallback; every other LICENSE_FILE shape ends with the
                    // zero-limit license below.
                    if (dataQueryObject.has("license_file")) {
                        String licenseString = dataQueryObject.getString("license_file");
                        if (licenseString != null) {
                            LicenseManager.onLicenseDataArrival(licenseString);
                            break;
                        }
                    }

                    // missing or empty license data falls back to a zero-capacity license
                    LicenseManager.setClientLicense(new ClientLicense(0,0,0));
                    logger.error("Incorrect license file - please check your License Key in preferences.xml file! (You may want to use free \"developer\" key)");
                    logger.error("License :: Options :: Max Broadcast Count: 0");
                    logger.error("License :: Options :: Max Viewer Count: 0");
                    logger.error("License :: Options :: Max Transcoding: 0");
                    break;

                case "STAT_REQUEST":
                    logger.info("Receiving new stat request!");
                    // Stays 0 when the platform bean cannot be obtained or the call throws;
                    // getProcessCpuLoad itself returns a fraction from 0.0 to 1.0, or a negative
                    // value when the load is not available.
                    double cpuLoad = 0;
                    try {
                        OperatingSystemMXBean osBean = ManagementFactory.getPlatformMXBean(
                            OperatingSystemMXBean.class);

                         cpuLoad = osBean.getProcessCpuLoad();
                    } catch (Exception e) {

                    }

                    int totalStreamCount = 0;
                    int totalConnectionNum = 0;
                    long totalBandwidth = 0;
                    int j = 0;
                    IApplication[] applications = ApplicationManager.getAsArray();
                    // Totals are summed over every application; the connection total counts viewer
                    // connections only.
                    for (int i = 0; i < applications.length; i++) {
                        totalStreamCount += applications[i].getStreamCount();
                        totalConnectionNum += applications[i].getViewerConnectionCount();
                        totalBandwidth += applications[i].getTotalOutgoingBandwidth();
                    }

                    int memory = 0;
                    int cpu = 0;

                    // Used heap as a percentage of the heap currently allocated, not of the
                    // maximum: with 512 MB total and 128 MB free, (384 * 100) / 512 gives 75.
                    // Multiplying before dividing keeps the integer result from collapsing to 0.
                    memory = (int)((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) * 100 / Runtime.getRuntime().totalMemory());
                    // A load of 0.237 becomes Math.round(23.7) = 24.
                    cpu = (int) Math.round(cpuLoad * 100);

                    // total_connections is written as a bare number while the other figures are
                    // quoted strings.
                    String answer = "{\"msg_type\": \"PUT_STATS\", \"msg_data\": {\"total_streams\": \"" + totalStreamCount +"\", \"total_connections\": " + totalConnectionNum + ", \"memory\": \"" + memory + "\", \"cpu\": \"" + cpu + "\", \"bandwidth\" : \"" + totalBandwidth + "\" }" + "}";
                    this.send(answer);
                    break;


                case "DISABLE_SERVER":
                    logger.info("Receiving disable server command!");
                    try {
                        // Ends the JVM with status 0; the break after it is reached only if exit
                        // throws instead of terminating.
                        System.exit(0);
                    } catch (Exception e) {
                    }
                    break;
            }
        } catch (JSONException e) {
            logger.error("JSON parser error: " + e);
        } catch (Exception e) {
            logger.error("Package parse error: " + e);
        }
    }

    @Override
    public void onMessage(ByteBuffer blob) {
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        logger.warn("License connection closed | code: " + code + " | reason: " + reason + " | remote:" + remote );
        LicenseManager.onConnectionClose();
    }

    @Override
    public void onError(Exception ex) {
        logger.warn("License Connection Failed");
        LicenseManager.onConnectionError();
    }

    /**
     * These interface methods carry no behaviour on this client: the getters return null or false
     * and the others do nothing, so callers get no socket wrapper, listener or application from
     * it.
     */
    @Override
    public String getTrueSocketAddress() {
        return null;
    }

    @Override
    public void addEventListener(SocketEventType event, ISocketEventHandler handler) {

    }

    @Override
    public void dispatchEvent(SocketEventType event) {

    }

    @Override
    public ISocketListener getSocketListener() {
        return null;
    }

    @Override
    public ISocketApplication getSocketApplication() {
        return null;
    }

    @Override
    public boolean hasSocketApplication() {
        return false;
    }

    @Override
    public void setSocketApplication(ISocketApplication socketApplication) {
    }

    @Override
    public void attachSocketWrapper(ISocketWrapper socketWrapper) {

    }

    @Override
    public void acceptConnection() {

    }

    @Override
    public ISocketWrapper getSocketWrapper() {
        return null;
    }

    @Override
    public void write(ByteBuffer buf) {

    }
}
