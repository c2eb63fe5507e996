/*
 * Serves the applications section of the control panel as HTML built on the server. Every public
 * action hands a page title and a PageBuilder lambda to answer, which accepts only authorized HTTP
 * requests and resolves the appName route parameter through ApplicationManager. answer then wraps
 * the builder's output between the panel header, navigation menu and footer and sends one 200
 * text/html response. The two form pages read their fields through readPostData, which returns
 * null for anything but POST, so a GET shows only the empty form. Names and form input pass
 * through escapeHtml before they go into the markup.
 */
package com.nordara.storm.cpanel;

import static com.nordara.storm.cpanel.CPVideoStream.escapeHtml;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.http.HTMLPayloadParser;
import com.nordara.sockets.protocols.http.builders.HTTPResponseBuilder;
import com.nordara.sockets.protocols.websockets.enums.HTTPContentType;
import com.nordara.storm.Config;
import com.nordara.storm.controller.AbstractController;
import com.nordara.storm.controller.ITrafficController;
import com.nordara.storm.cpanel.builder.CPanelBuilder;
import com.nordara.storm.server.ApplicationManager;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.source.RTMPPullSource;
import com.nordara.storm.utilities.RTMPURLStripper;
import com.nordara.urlrouter.URLAddress;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Control panel pages of the applications: an overview, the list, and for one application its
 * info, settings and streams, and the forms that create a stream or a stream pulled from another
 * RTMP server. Like the other pages they answer HTTP only, after the control panel's
 * authorization; WebSocket clients get a JSON error and any other protocol is closed.
 */
public class CPApplication extends AbstractController implements ITrafficController {

    /**
     * Builds the content of one page; appName is the application of the route (null on the
     * pages without one), and application is null when no application has that name.
     */
    private interface PageBuilder {
        /**
         * The returned HTML goes after the navigation menu and before the closing rule; the
         * connection passed in is the one answer received, which the form pages use to read the
         * POST body.
         */
        String build(String appName, IApplication application, ISocketConnection socketConnection);
    }

    /**
     * Overview of all applications.
     */
    public static void appsInfoAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        answer(socketConnection, parameters, "Applications", (appName, application, connection) -> {
            // The totals loop and the Applications column both use this one array, so the count
            // and the stream and viewer sums describe the same applications; the created figure
            // comes from a separate ApplicationManager call.
            IApplication[] applications = ApplicationManager.getAsArray();
            int streamCount = 0;
            int viewerCount = 0;
            for (IApplication app : applications) {
                streamCount += app.getStreamCount();
                viewerCount += app.getViewerConnectionCount();
            }
            String content = CPanelBuilder.buildAppMenu("info");
            content += "<h1>Applications</h1>";
            content += "<table>";
            content += "    <tr><th>Applications</th><th>Created applications</th><th>Streams</th><th>Viewers</th></tr>";
            // Example: two applications with 3 and 1 streams and 10 and 0 viewers give a row of 2,
            // the created total, 4 and 10.
            content += "    <tr><td>" + applications.length + "</td><td>" + ApplicationManager.getTotalApplicationsCreated()
                    + "</td><td>" + streamCount + "</td><td>" + viewerCount + "</td></tr>";
            content += "</table>";
            return content;
        });
    }

    /**
     * Every application with its figures.
     */
    public static void appListAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        answer(socketConnection, parameters, "Application List", (appName, application, connection) -> {
            String content = CPanelBuilder.buildAppMenu("list");
            content += "<h1>Application List</h1>";
            content += "<table>";
            content += "    <tr><th>Name</th><th>Type</th><th>Streams</th><th>Viewers</th><th>Incoming bandwidth</th><th>Outgoing bandwidth</th></tr>";
            for (IApplication app : ApplicationManager.getAsArray()) {
                content += "    <tr>";
                // The name is escaped both inside the href attribute and as the link text, since
                // it lands in both places in the markup.
                content += "        <td><a href=\"/cpanel/applications/" + escapeHtml(app.getName()) + "\">" + escapeHtml(app.getName()) + "</a></td>";
                content += "        <td>" + app.getApplicationType() + "</td>";
                content += "        <td>" + app.getStreamCount() + "</td>";
                content += "        <td>" + app.getViewerConnectionCount() + "</td>";
                content += "        <td>" + app.getTotalIncomingBandwidth() + "</td>";
                content += "        <td>" + app.getTotalOutgoingBandwidth() + "</td>";
                content += "    </tr>";
            }
            content += "</table>";
            return content;
        });
    }

    /**
     * One application: its figures and the links to its pages.
     */
    public static void appInfoAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        // This builder uses application without a null check, so it needs a route that carries
        // appName: answer passes null only when that parameter is absent, and it sends an error
        // page instead of calling the builder when the name is unknown.
        answer(socketConnection, parameters, "Application", (appName, application, connection) -> {
            String content = buildApplicationMenu(appName);
            content += "<h2>Info</h2>";
            content += "<table>";
            content += "    <tr><th>Name</th><th>Type</th><th>Started</th><th>Streams</th><th>Created streams</th><th>Viewers</th><th>Incoming bandwidth</th><th>Outgoing bandwidth</th></tr>";
            content += "    <tr>";
            content += "        <td>" + escapeHtml(application.getName()) + "</td>";
            content += "        <td>" + application.getApplicationType() + "</td>";
            // new Date takes epoch milliseconds, and its toString prints the start time in the
            // server's default time zone.
            content += "        <td>" + new Date(application.getStartDate()) + "</td>";
            content += "        <td>" + application.getStreamCount() + "</td>";
            content += "        <td>" + application.getCreatedStreamsCount() + "</td>";
            content += "        <td>" + application.getViewerConnectionCount() + "</td>";
            content += "        <td>" + application.getTotalIncomingBandwidth() + "</td>";
            content += "        <td>" + application.getTotalOutgoingBandwidth() + "</td>";
            content += "    </tr>";
            content += "</table>";
            return content;
        });
    }

    /**
     * The settings an application runs with.
     */
    public static void appSettingsAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        answer(socketConnection, parameters, "Application Settings", (appName, application, connection) -> {
            String content = buildApplicationMenu(appName);
            content += "<h2>Settings</h2>";
            content += "<table>";
            // settingRow takes an Object, so each boolean prints as true or false through string
            // concatenation; the row labels are fixed text and need no escaping.
            content += settingRow("Allow stream publish", application.getRTMPControllerSettings().getIfAllowStreamPublish());
            content += settingRow("Allow stream overwrite", application.getRTMPControllerSettings().getIfAllowStreamOverwrite());
            content += settingRow("Allow client playback", application.getRTMPControllerSettings().getIfAllowClientPlayback());
            content += settingRow("Keep client streams alive", application.getRTMPControllerSettings().getIfKeepClientStreamsAlive());
            content += settingRow("Playback authorization required", application.getRTMPControllerSettings().getIfPlaybackAuthRequired());
            // Example: enabled LOCAL authorization prints "true (LOCAL)" from the flag and the
            // enum name.
            content += settingRow("Publish authorization", application.getRTMPControllerSettings().getAuthSettings().getIfEnabled()
                    + " (" + application.getRTMPControllerSettings().getAuthSettings().getType() + ")");
            content += settingRow("Secure stream", application.getSecuritySettings().isEnabled());
            content += settingRow("DVR", application.getDvrSettings().isEnabled());
            // The save path is shown only when recording is on, and it is escaped because it comes
            // from configuration text: on with path /rec prints "true (/rec)", off prints just
            // "false".
            content += settingRow("Recording", application.getRecordingSettings().isEnabled()
                    + (application.getRecordingSettings().isEnabled() ? " (" + escapeHtml(application.getRecordingSettings().getRecordPath()) + ")" : ""));
            // The flag and the escaped preset list are always joined by one space, so the list
            // shows even when transcoding is off.
            content += settingRow("Live transcoding", application.getLiveTranscoderSettings().isEnabled()
                    + " " + escapeHtml(application.getLiveTranscoderSettings().getEnabledPresets()));
            content += settingRow("MP4 muxer: variable FPS", application.getMP4MuxerSettings().getIfVariableFPS());
            content += settingRow("MP4 muxer: key frame compensation", application.getMP4MuxerSettings().getIfKeyFrameCompensation());
            content += "</table>";
            return content;
        });
    }

    /**
     * The streams of one application.
     */
    public static void appStreamListAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        answer(socketConnection, parameters, "Application Streams", (appName, application, connection) -> {
            String content = buildApplicationMenu(appName);
            content += "<h2>Streams</h2>";
            content += "<table>";
            content += "    <tr><th>StreamKey</th><th>State</th><th>Type</th><th>Viewers</th><th>Outgoing bandwidth</th></tr>";
            ArrayList<IStreamPipeline> streams = application.getStreamList();
            for (IStreamPipeline stream : streams) {
                content += "    <tr>";
                // Each stream links to its own page under the application's streams path, keyed by
                // its escaped stream key.
                content += "        <td><a href=\"/cpanel/applications/" + escapeHtml(appName) + "/streams/" + escapeHtml(stream.getStreamKey()) + "\">" + escapeHtml(stream.getStreamKey()) + "</a></td>";
                content += "        <td>" + stream.getState() + "</td>";
                content += "        <td>" + stream.getVideoStreamType() + "</td>";
                content += "        <td>" + stream.getViewersOnlineCount() + "</td>";
                // The null check lets a stream with no bandwidth meter show 0 instead of throwing.
                content += "        <td>" + (stream.getBWMeter() != null ? stream.getBWMeter().getAverageBandwidth() : 0) + "</td>";
                content += "    </tr>";
            }
            content += "</table>";
            return content;
        });
    }

    /**
     * Creates a stream (POST stream_name) that an encoder can then publish to.
     */
    public static void appCreateStreamAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        answer(socketConnection, parameters, "Create Stream", (appName, application, connection) -> {
            String content = buildApplicationMenu(appName);
            content += "<h2>Create stream</h2>";
            // postData is null on GET, which skips the whole result block and shows the form
            // alone; on POST the result message is placed above a new, empty form.
            HashMap<String, String> postData = readPostData(connection);
            if (postData != null) {
                String streamName = postData.get("stream_name");
                // Both an absent field and an empty one count as missing; the name is not trimmed,
                // so a name made only of spaces passes this check.
                if (streamName == null || streamName.isEmpty()) {
                    content += "<p><strong>Missing parameters!</strong></p>";
                } else if (application.getStreamByStreamKey(streamName) != null) {
                    content += "<p><strong>Stream \"" + escapeHtml(streamName) + "\" already exists!</strong></p>";
                } else {
                    logger.info("Creating new stream \"" + streamName + "\" in \"" + appName + "\" application");
                    // The returned pipeline is not needed here, unlike on the pull page, which
                    // hands it to the pull source.
                    application.createStreamByStreamKey(streamName);
                    content += "<p><strong>Stream <a href=\"/cpanel/applications/" + escapeHtml(appName) + "/streams/" + escapeHtml(streamName) + "\">" + escapeHtml(streamName) + "</a> has been created.</strong></p>";
                }
            }
            content += "<form method=\"post\">";
            content += "Stream name: <input name=\"stream_name\" type=\"text\"> ";
            content += "<input type=\"submit\" value=\"Create\">";
            content += "</form>";
            return content;
        });
    }

    /**
     * Creates a stream fed by a stream of another RTMP server (POST rtmp_url, stream_name and
     * method_type none, token or credentials with their token or username and password).
     */
    public static void appCreatePullStreamAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        answer(socketConnection, parameters, "Create Pull Stream", (appName, application, connection) -> {
            String content = buildApplicationMenu(appName);
            content += "<h2>Create pull stream</h2>";
            HashMap<String, String> postData = readPostData(connection);
            if (postData != null) {
                String rtmpURL = postData.get("rtmp_url");
                String streamName = postData.get("stream_name");
                // A form without method_type falls back to "none", and so does any value other
                // than exactly "token" or "credentials", through the switch's default branch.
                String method = postData.getOrDefault("method_type", "none");
                if (rtmpURL == null || rtmpURL.isEmpty() || streamName == null || streamName.isEmpty()) {
                    content += "<p><strong>Missing parameters!</strong></p>";
                } else if (application.getStreamByStreamKey(streamName) != null) {
                    content += "<p><strong>Stream \"" + escapeHtml(streamName) + "\" already exists!</strong></p>";
                } else {
                    HashMap<String, String> strippedURL = RTMPURLStripper.strip(rtmpURL);
                    String host = strippedURL.get("protocol") + "://" + strippedURL.get("hostname") + ":" + strippedURL.get("port");
                    String exAppName = strippedURL.get("applicationName");
                    String exStreamName = strippedURL.get("streamName");

                    logger.info("Creating new Pull Client Connection (" + method + ") from external RTMP Server: " + rtmpURL + " into \"" + appName + "/" + streamName + "\"");
                    // The local stream is created first because every branch of the switch takes
                    // it as the pipeline to feed; the remote application and stream names only
                    // tell the source what to request.
                    IStreamPipeline stream = application.createStreamByStreamKey(streamName);
                    // A String switch matches case-sensitively, so "Token" or "CREDENTIALS" fall
                    // to the default branch and pull without authentication.
                    switch (method) {
                        case "token":
                            RTMPPullSource.createWithToken(host, exAppName, exStreamName, postData.get("token"), stream);
                            break;
                        case "credentials":
                            RTMPPullSource.createWithCredentials(host, exAppName, exStreamName, postData.get("username"), postData.get("password"), stream);
                            break;
                        default:
                            RTMPPullSource.createWithNoAuth(host, exAppName, exStreamName, stream);
                            break;
                    }
                    content += "<p><strong>Stream <a href=\"/cpanel/applications/" + escapeHtml(appName) + "/streams/" + escapeHtml(streamName) + "\">" + escapeHtml(streamName) + "</a> is pulling from " + escapeHtml(rtmpURL) + ".</strong></p>";
                }
            }
            // The input names match the keys read from postData above, and the select's values are
            // exactly the strings the switch tests, plus "none" for the default branch.
            content += "<form method=\"post\">";
            content += "RTMP URL: <input name=\"rtmp_url\" type=\"text\"> ";
            content += "Stream name: <input name=\"stream_name\" type=\"text\"><br>";
            content += "Method: <select name=\"method_type\"><option value=\"none\">none</option><option value=\"token\">token</option><option value=\"credentials\">credentials</option></select> ";
            content += "Token: <input name=\"token\" type=\"text\"> ";
            content += "Username: <input name=\"username\" type=\"text\"> ";
            content += "Password: <input name=\"password\" type=\"password\"> ";
            content += "<input type=\"submit\" value=\"Pull\">";
            content += "</form>";
            return content;
        });
    }

    /**
     * Checks the protocol and the authorization, finds the route's application and sends the
     * page the builder makes; an unknown application gets an error page instead.
     */
    private static void answer(ISocketConnection socketConnection, HashMap<String, String> parameters, String title, PageBuilder pageBuilder) {
        // The protocol is tested before any header is read, so the Authorization header is looked
        // at only on HTTP requests.
        if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();
            String ipAddress = socketConnection.getTrueSocketAddress();
            // The panel settings decide from both the raw Authorization header value and the
            // connection's true socket address.
            if (Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress)) {
                String appName = parameters.get("appName");
                // Pages whose route has no appName parameter get a null application and skip the
                // lookup.
                IApplication application = appName != null ? ApplicationManager.get(appName) : null;

                // Only the escaped name goes into the title; pages without appName keep the bare
                // title.
                String header = CPanelBuilder.buildHeader("Storm Streaming Server :: Control Panel :: " + title + (appName != null ? " :: " + escapeHtml(appName) : ""));
                String content = CPanelBuilder.buildNavMenu("applications");
                // A named but unknown application replaces the builder's output with an error
                // block, so builders that read application never see null for a named route; the
                // response still carries status 200.
                if (appName != null && application == null) {
                    content += "<hr>";
                    content += "<h1>Error</h1>";
                    content += "<hr>";
                    content += "<p>Could not find any application with the given name</p>";
                } else {
                    content += pageBuilder.build(appName, application, socketConnection);
                }
                content += "<hr>";
                String footer = CPanelBuilder.buildFooter();

                // The whole page, header plus content plus footer, goes into one buffer and out
                // through the sender pool via send.
                ByteBuffer answer = HTTPResponseBuilder.createPacket(header + content + footer, 200, HTTPContentType.TEXT_HTML);
                send(socketConnection, answer);
            } else {
                logger.warn("Unauthorized access: " + ipAddress);
                // A refused request gets the builder's auth packet, written with the connection's
                // own send rather than the pool helper, and the warning logs the address that was
                // checked.
                ByteBuffer answer = HTTPResponseBuilder.createAuthPacket();
                socketConnection.send(answer);
            }
        } else if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS)) {
            logger.warn("Unsupported protocol - sending error");
            CPVideoStream.onWebSocket(socketConnection);
        } else {
            logger.warn("Unsupported protocol - closing connection");
            socketConnection.close();
        }
    }

    /**
     * The form fields of a POST request, or null for any other method.
     */
    private static HashMap<String, String> readPostData(ISocketConnection socketConnection) {
        // The method comparison is exact: only uppercase "POST" yields form data, and any other
        // method, including a lowercase "post", yields null.
        if (!socketConnection.getDraft().getConnectionDataHeaders().getMethod().equals("POST")) {
            return null;
        }
        // Parsing is left to HTMLPayloadParser, which gets the request's Content-Type header and
        // the raw payload from the same draft.
        return HTMLPayloadParser.parsePayload(
                socketConnection.getDraft().getConnectionDataHeaders().getContentType(),
                socketConnection.getDraft().getPayload()
        );
    }

    private static String buildApplicationMenu(String appName) {
        // The base path is built once from the escaped name and reused by all five links, so each
        // link points to a page of this same application.
        String base = "/cpanel/applications/" + escapeHtml(appName);
        String content = "<h1>Application: <strong>" + escapeHtml(appName) + "</strong></h1>";
        content += "<hr>";
        content += "<ul>";
        content += " <li><a href=\"" + base + "\">[Info]</a></li>";
        content += " <li><a href=\"" + base + "/settings\">[Settings]</a></li>";
        content += " <li><a href=\"" + base + "/stream-list\">[Stream-List]</a></li>";
        content += " <li><a href=\"" + base + "/create-stream\">[Create-Stream]</a></li>";
        content += " <li><a href=\"" + base + "/pull-stream\">[Pull-Stream]</a></li>";
        content += "</ul>";
        content += "<hr>";
        return content;
    }

    /**
     * Neither name nor value is escaped here; callers pass fixed labels and escape any
     * configuration text themselves, as the recording path and the preset list show.
     */
    private static String settingRow(String name, Object value) {
        return "    <tr><th>" + name + "</th><td>" + value + "</td></tr>";
    }
}
