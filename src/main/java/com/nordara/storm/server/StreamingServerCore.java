/*
 * Runs a socket server that routes each new connection by the first segment of its requested path.
 * WebSocket clients go either to the gateway or to a video stream of a named application, after a
 * token check and a viewer-limit check. HTML and HTTP requests go to health-check, REST, playlist
 * or MP4 handling. Construction builds the controllers and the application registry from
 * configuration and publishes the instance in a static reference. userCount and countedConnections
 * are shared state: a connection is counted at most once when it is attached to a stream, and
 * uncounted through releaseUserCount, which onClose calls.
 */
package com.nordara.storm.server;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.protocols.http.builders.ResponseHeaderBuilder;
import com.nordara.sockets.handshake.IClientHandshake;
import com.nordara.sockets.server.WebSocketServer;
import com.nordara.storm.Config;
import com.nordara.storm.configs.ApplicationSettings;
import com.nordara.storm.event.SourceException;
import com.nordara.storm.licensing.LicenseManager;
import com.nordara.storm.server.http.DockerController;
import com.nordara.storm.server.http.HTTPAnswerer;
import com.nordara.storm.server.http.M3U8Controller;
import com.nordara.storm.server.http.RestController;
import com.nordara.storm.server.sockets.Applications;
import com.nordara.storm.server.sockets.GatewayApplication;
import com.nordara.storm.server.sockets.VideoApplication;
import com.nordara.storm.server.sockets.VideoStream;
import com.nordara.storm.utilities.ParameterParser;
import com.nordara.utilities.requests.http.HTTPRequestMapper;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Connection lifecycle callbacks (onOpen, onMessage, onClose, onError) come from WebSocketServer;
 * everything here reacts to them and delegates the actual streaming to VideoStream and the
 * controllers.
 */
public class StreamingServerCore extends WebSocketServer {

    public static final boolean SHOULD_LOG = true;

    /**
     * Incremented only when countedConnections.add returns true and decremented only when remove
     * returns true, so within this class it moves in step with the set's size; adding the same
     * connection twice leaves it unchanged.
     */
    public final AtomicInteger userCount = new AtomicInteger(0);
    /**
     * A concurrent key set, so add and remove act as atomic membership tests that decide whether
     * the counter may change.
     */
    private final Set<ISocketConnection> countedConnections = ConcurrentHashMap.newKeySet();
    private RestController restController;
    private DockerController dockerController;
    private M3U8Controller playlistController;
    private Applications applications;
    private Logger logger;

    /**
     * Assigned at the very end of initialize, so it holds the most recently constructed server and
     * stays null until a constructor has finished initializing.
     */
    public static StreamingServerCore ref;
    private GatewayApplication gatewayApplication;

    /**
     * InetSocketAddress(port) binds the wildcard address, so the server listens on every local
     * interface at that port.
     */
    public StreamingServerCore(int port) throws UnknownHostException, URISyntaxException {
        super(new InetSocketAddress(port));

        initialize();

        logger.info("Starting WebSocket Server on port: " + port);
    }

    /**
     * Binds only to the given host, which InetSocketAddress resolves if it is a name rather than a
     * literal address.
     */
    public StreamingServerCore(String host, int port) throws UnknownHostException, URISyntaxException {
        super(new InetSocketAddress(host, port));

        initialize();

        logger.info("Starting WebSocket Server on host: " + host + " port: " + port);
    }

    /**
     * The logger is created first because both constructors log right after this returns; each
     * controller and the registry receive this server through getInstance before any application
     * is added.
     */
    private void initialize() {
        logger = LogManager.getLogger(StreamingServerCore.class);
        restController = RestController.getInstance(this);
        dockerController = DockerController.getInstance(this);

        playlistController = M3U8Controller.getInstance(this);
        gatewayApplication = GatewayApplication.getInstance(this);

        applications = Applications.getInstance(this);


        // One VideoApplication is registered per configured ApplicationSettings entry, in
        // configuration order; an empty list leaves the registry empty, and every stream request
        // then fails the lookup.
        ArrayList<ApplicationSettings> applicationList = Config.getApplicationList();
        for (int i = 0; i < applicationList.size(); i++) {
            applications.add(new VideoApplication(applicationList.get(i)));
        }

        ref = this;
    }

    @Override
    public void onStart() {
        logger.info("WebSocket Server successfully started!");
    }

    @Override
    public void onOpen(ISocketConnection conn, IClientHandshake handshake) {
        String userURL = "";
        // Only connections whose draft reports the WebSockets protocol are parsed as stream
        // requests; the HTML branch below handles plain requests.
        if (conn.getDraft().getProtocolName().equals("WebSockets")) {
            // Drops the first character, the leading slash, e.g. "/live/cam1?token=abc" becomes
            // "live/cam1?token=abc".
            userURL = conn.getResourceDescriptor().substring(1, conn.getResourceDescriptor().length());
            String applicationMapString = null;
            String parameterMapString = null;
            // indexOf > 0 means a "?" at position 0 is not treated as a query separator. Example:
            // "live/cam1?token=abc&seekStart=5" gives path "live/cam1" and query
            // "token=abc&seekStart=5"; text after a second "?" is dropped by taking only
            // urlParts[1].
            if (userURL.indexOf("?") > 0) {
                String[] urlParts = userURL.split("\\?");
                applicationMapString = urlParts[0];
                parameterMapString = urlParts.length > 1 ? urlParts[1] : null;
            } else {
                applicationMapString = userURL;
            }
            // split drops trailing empty strings, so the length is zero only when the path
            // consists solely of slashes, such as "//"; an empty path still yields one empty
            // block.
            final String[] urlApplicationMapBlocks = applicationMapString.split("/");
            if (urlApplicationMapBlocks.length != 0) {
                switch (urlApplicationMapBlocks[0]) {
                    case "gateway":

                        // A gateway path needs exactly three blocks, e.g. "gateway/siteA/siteB"
                        // gives source "siteA" and destination "siteB"; any other count closes the
                        // connection.
                        if (urlApplicationMapBlocks.length == 3) {
                            String sourceLocation = urlApplicationMapBlocks[1];
                            String destinationLocation = urlApplicationMapBlocks[2];

                            gatewayApplication.push(conn, sourceLocation, destinationLocation);
                        } else {
                            logger.info("Terminating connection with:" + conn.getRemoteSocketAddress() +
                                    " - the address is incorrect!");
                            conn.close();
                        }
                        break;
                    case "rest-api":

                        break;

                    default:
                        // This try catches UnsupportedEncodingException from splitQuery and
                        // NumberFormatException from parsing seekStart or splitStream; either one
                        // closes the connection.
                        try {
                            // Stream paths need exactly two blocks, application then stream, e.g.
                            // "live/cam1".
                            if (urlApplicationMapBlocks.length == 2) {
                                String applicationName = urlApplicationMapBlocks[0];

                                String streamName = urlApplicationMapBlocks[1];
                                long seekStart = 0;
                                String rtmpURL = null;
                                String token = null;
                                String client = "unknown";
                                int splitStream = 0;

                                // Without a query string the defaults stand: seekStart 0, no url,
                                // no token, client "unknown", splitStream 0. With repeated keys
                                // only the first value of each is used.
                                if (parameterMapString != null) {
                                    final Map<String, List<String>> connectionParameters = ParameterParser.splitQuery
                                            (parameterMapString);
                                    if (connectionParameters.get("url") != null) {
                                        rtmpURL = connectionParameters.get("url").get(0);
                                    }
                                    if (connectionParameters.get("seekStart") != null) {
                                        seekStart = Long.parseLong(connectionParameters.get("seekStart").get(0));

                                    }
                                    if (connectionParameters.get("token") != null) {
                                        token = connectionParameters.get("token").get(0);
                                    }
                                    if (connectionParameters.get("client") != null) {
                                        client = connectionParameters.get("client").get(0);
                                    }
                                    if (connectionParameters.get("splitStream") != null) {
                                        splitStream = Integer.parseInt(connectionParameters.get("splitStream").get(0));
                                    }
                                }

                                logger.info("Incoming WebSocket connection: " + conn.getTrueSocketAddress() + " to: "
                                        + applicationName + " | streamName: " + streamName + " | seekStart: " +
                                        seekStart + " | client: " + client);

                                // An unknown application name closes the connection, unlike the
                                // token and limit failures below, which send an error packet and
                                // leave the connection open.
                                VideoApplication videoApp = applications.getByName(applicationName);
                                if (videoApp != null) {
                                    // The token is validated together with the client's true
                                    // socket address, so the same token may be accepted for one
                                    // address and rejected for another.
                                    if (videoApp.isTokenValid(token, conn.getTrueSocketAddress())) {

                                        try {
                                            // A null result is treated as the broadcast limit
                                            // being reached, and any exception as the stream not
                                            // being found; both cases answer with a JSON packet
                                            // rather than closing.
                                            VideoStream videoStream = videoApp.getOrCreateStreamByName(streamName,
                                                    rtmpURL, this);
                                            if (videoStream != null) {
                                                // -1 disables the limit; otherwise a viewer is
                                                // rejected once the stream already holds the
                                                // maximum, e.g. with a maximum of 10 and 10 viewers
                                                // the 11th gets the error packet.
                                                if (LicenseManager.getMaxViewerCount() != -1 && LicenseManager
                                                                                                        .getMaxViewerCount() <= videoStream.getViewersCount()) {
                                                    logger.info("Max viewers count has been reached!");
                                                    conn.send("{\"packetType\":\"error\",\"data\":" +
                                                            "{\"message\":\"Max viewers count has been reached\"}}");
                                                } else {
                                                    // splitStream 0 attaches the connection locally; any
                                                    // other value, e.g. 1, uses addRemoteConnection, and
                                                    // both paths are counted below.
                                                    if (splitStream == 0) {
                                                        videoStream.addConnection(conn, seekStart);
                                                    } else {
                                                        videoStream.addRemoteConnection(conn, seekStart);
                                                    }

                                                    // add returns false for a connection already in the
                                                    // set, so a repeated join does not inflate
                                                    // userCount.
                                                    if (countedConnections.add(conn)) {
                                                        userCount.getAndIncrement();
                                                    }
                                                }
                                            } else {
                                                logger.info("Max broadcast count has been reached!");
                                                conn.send("{\"packetType\":\"error\",\"data\":" +
                                                        "{\"message\":\"Max broadcast count has been reached\"}}");
                                            }
                                        } catch (Exception e) {
                                            logger.info("No local rtmp stream called: " + streamName + "was found");
                                            conn.send("{\"packetType\":\"event\",\"data\":" +
                                                    "{\"eventName\":\"StreamNotFound\"}}");
                                        }

                                    } else {
                                        logger.info("User " + conn.getRemoteSocketAddress() + " provided incorrect " +
                                                "security token");
                                        conn.send("{\"packetType\":\"error\",\"data\":{\"message\":\"Incorrect " +
                                                "security token\"}}");
                                    }
                                } else {
                                    logger.info("Terminating connection with:" + conn.getRemoteSocketAddress() +
                                            " - no such application is present in the system!");
                                    conn.close();
                                }
                            } else {
                                logger.info("Terminating connection with:" + conn.getRemoteSocketAddress() +
                                        " - the address is incorrect!");
                                conn.close();
                            }
                        } catch (UnsupportedEncodingException | NumberFormatException e) {
                            logger.info("Terminating connection with:" + conn.getRemoteSocketAddress() +
                                    " - due to an incorrect address!");
                            conn.close();
                        }
                        break;
                }
            } else {
                // Reached only for paths made of slashes alone, which carry no application name.
                conn.close();
            }
        } else if (conn.getDraft().getProtocolName().equals("HTML")) {
            // A non-WebSocket handshake is parsed from its raw text into path items and parameters
            // and routed like an HTTP request.
            onHTMLRequest(conn, new HTTPRequestMapper(handshake.getRAWHandshake()));
        }
    }

    @Override
    public void onClose(ISocketConnection conn, int code, String reason, boolean remote) {
        // Called for every close, counted or not; releaseUserCount makes the decrement conditional
        // on membership.
        releaseUserCount(conn);
    }

    /**
     * Public and idempotent: only the call that actually removes the connection decrements, so a
     * second call for the same connection changes nothing.
     */
    public void releaseUserCount(ISocketConnection conn) {
        if (countedConnections.remove(conn)) {
            userCount.decrementAndGet();
        }
    }

    @Override
    public void onMessage(ISocketConnection conn, String message) {
        // Text from WebSocket clients is only logged; text arriving on an HTTP-protocol connection
        // is parsed as a request and routed.
        if (conn.getDraft().getProtocolName().equals("WebSockets")) {
            logger.info("Connection:" + conn.getRemoteSocketAddress() + " says: " + message);
        } else if (conn.getDraft().getProtocolName().equals("HTTP")) {

            onHTMLRequest(conn, new HTTPRequestMapper(message));
        }

    }

    /**
     * Binary frames from clients are ignored.
     */
    @Override
    public void onMessage(ISocketConnection conn, ByteBuffer message) {
    }

    @Override
    public void onError(ISocketConnection conn, Exception ex) {
        // Errors go to standard error through printStackTrace rather than the logger, and the
        // connection is not closed here.
        ex.printStackTrace();
    }

    /**
     * mapper.getNextItem() is the first path segment and getNextItem().getNextItem() the second.
     * Routing compares the lower-cased first segment, but applicationName keeps its original case
     * for the registry lookup.
     */
    public void onHTMLRequest(ISocketConnection conn, HTTPRequestMapper mapper) {
        switch (mapper.getNextItem().getItemName().toLowerCase()) {
            case "healthcheck":
                // Any request whose first segment is "healthcheck", in any letter case, is
                // answered by the docker controller.
                dockerController.push(conn, "healthcheck");
                break;
            case "gateway":
                // A gateway request over HTTP gets no response from this method.
                break;
            case "rest-api":
                restController.push(conn, mapper);
                break;
            default: {
                // With only one segment that matches no route, e.g. "/live", the server answers
                // with its plain-text banner instead of a 404.
                if (mapper.getNextItem().getNextItem() != null) {
                    String streamName;
                    String extension = null;
                    long seekStart = 0;
                    String rtmpURL = null;
                    String token = null;
                    int splitStream = 0;
                    String channelID = null;
                    final String applicationName = mapper.getNextItem().getItemName();
                    // indexOf > 0 leaves a name starting with "." unsplit. Example: "cam1.m3u8"
                    // gives stream "cam1" and extension "m3u8"; "a.b.mp4" splits into three
                    // pieces, so the extension taken is "b" and the request falls to the default
                    // 404.
                    if (mapper.getNextItem().getNextItem().getItemName().indexOf(".") > 0) {
                        streamName = mapper.getNextItem().getNextItem().getItemName().split("\\.")[0];
                        extension = mapper.getNextItem().getNextItem().getItemName().split("\\.")[1];
                    } else {
                        streamName = mapper.getNextItem().getNextItem().getItemName();
                    }

                    try {
                    // Parameters are read only from the second segment, the one naming the stream.
                    if (mapper.getNextItem().getNextItem().hasParameters()) {
                        if (mapper.getNextItem().getNextItem().hasParameter("seekStart")) {
                            seekStart = Long
                                                .parseLong(mapper.getNextItem()
                                                               .getNextItem()
                                                               .getParameterValue(
                                                                       "seekStart"));
                        }
                        if (mapper.getNextItem().getNextItem().hasParameter("url")) {
                            rtmpURL = mapper.getNextItem()
                                              .getNextItem()
                                              .getParameterValue("url");
                        }
                        if (mapper.getNextItem().getNextItem().hasParameter("token")) {
                            token = mapper.getNextItem()
                                            .getNextItem()
                                            .getParameterValue("token");
                        }
                        if (mapper.getNextItem().getNextItem().hasParameter("splitStream")) {
                            splitStream = Integer
                                                  .parseInt(mapper.getNextItem()
                                                                    .getNextItem()
                                                                    .getParameterValue(
                                                                            "splitStream"));
                        }
                        if (mapper.getNextItem().getNextItem().hasParameter("channelID")) {
                            channelID = mapper.getNextItem()
                                                .getNextItem()
                                                .getParameterValue("channelID");
                        }
                    }
                    } catch (NumberFormatException e) {
                        // A non-numeric seekStart or splitStream answers 404, and break leaves the
                        // outer switch, so the final connection log line is skipped.
                        HTTPAnswerer.answerWith404(conn);
                        break;
                    }

                    VideoApplication videoApp = applications.getByName(applicationName);
                    // An unknown application or a missing extension, e.g. "live/cam1", answers 404
                    // before any token check.
                    if (videoApp != null && extension != null) {
                        switch (extension) {
                            case "m3u8":
                                // Playlist requests are token-checked here, and then every parsed
                                // value, including the token itself, is handed to the playlist
                                // controller.
                                if (!videoApp.isTokenValid(token, conn.getTrueSocketAddress())) {
                                    logger.info("User " + conn.getRemoteSocketAddress() + " provided incorrect " +
                                            "security token");
                                    HTTPAnswerer.answerWith404(conn);
                                } else {
                                    playlistController.push(conn, applicationName, streamName, rtmpURL, seekStart, splitStream, channelID, token);
                                }
                                break;
                            case "mp4":
                                if (!videoApp.isTokenValid(token, conn.getTrueSocketAddress())) {
                                    logger.info("User " + conn.getRemoteSocketAddress() + " provided incorrect " +
                                            "security token");
                                    HTTPAnswerer.answerWith404(conn);
                                } else if (mapper.checkAcceptFormat("video/mp4") || mapper.checkAcceptFormat("*/*")) {

                                    try {
                                        VideoStream stream = videoApp.getOrCreateStreamByName(streamName, rtmpURL,
                                                this);
                                        // A null stream means the broadcast limit was reached,
                                        // matching the WebSocket path but answered with a 404.
                                        if (stream == null) {
                                            logger.info("Max broadcast count has been reached!");
                                            HTTPAnswerer.answerWith404(conn);
                                        } else if (splitStream == 0) {
                                            stream.addConnection(conn, seekStart);
                                            if (countedConnections.add(conn)) {
                                                userCount.getAndIncrement();
                                            }
                                        } else {
                                            stream.attachRemoteConnection(conn, channelID);
                                        }
                                    } catch (SourceException e) {
                                        HTTPAnswerer.answerWith404(conn);
                                    } catch (Exception e) {
                                        System.out.println("x2:" + e.getMessage());
                                        HTTPAnswerer.answerWith404(conn);
                                    }
                                } else {
                                    // Client doesn't accept mp4: answer with a bare header only
                                    ResponseHeaderBuilder builder = new ResponseHeaderBuilder();
                                    // The header set is fixed: content type, a status field and an
                                    // open CORS origin.
                                    builder.addHeader("Content-Type", "video/mp4");
                                    builder.addHeader("status", "ok");
                                    builder.addHeader("access-control-allow-origin", "*");

                                    // wrap gives each buffer a capacity equal to its array length,
                                    // so the combined allocation fits header plus CRLF exactly.
                                    ByteBuffer header = ByteBuffer.wrap(builder.getHeader());
                                    ByteBuffer body = ByteBuffer.wrap(new String("\r\n").getBytes());

                                    // position(0) rewinds the filled buffer so createFrames reads
                                    // from its first byte rather than from the end of what was
                                    // written.
                                    conn.sendFrame(conn.getDraft().createFrames(ByteBuffer.allocate(header.capacity() + body.capacity()).put(header).put(body).position(0), false));
                                }
                                break;
                            default:
                                // Extensions other than m3u8 and mp4, e.g. "ts", answer 404.
                                HTTPAnswerer.answerWith404(conn);
                                break;
                        }
                    } else {
                        HTTPAnswerer.answerWith404(conn);
                    }
                    // Logged after the response for every default-branch request with two segments
                    // except a number-format failure, so rejected requests appear here as well.
                    logger.info("Incoming HTTP connection: " + conn.getTrueSocketAddress() + " to: "
                            + applicationName + " | streamName: " + streamName
                            + " | extension: " + extension + " | seekStart: " + seekStart);

                } else {
                    HTTPAnswerer.answer(conn, "StormStreaming Server v.1.2.3");
                }
                break;
            }
        }
    }

    /**
     * Stops the server inherited from WebSocketServer; exceptions from stop do not reach the
     * caller.
     */
    public void shutDown() {
        logger.info("Shutting server down");

        try {
            this.stop();
        } catch (Exception e) {

        }
    }

    public Applications getApplications() {
        // Returns the registry built during initialize, holding one VideoApplication per
        // configured entry.
        return applications;
    }

    public AtomicInteger getUserCount() {
        // Returns the live counter object itself, so callers see later increments and decrements
        // without calling again.
        return userCount;
    }
}
