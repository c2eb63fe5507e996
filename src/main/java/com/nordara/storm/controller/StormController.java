/*
 * Routes media playback requests and two test endpoints. A WebSocket request on the MSE route is
 * accepted and handed to a WSPlayerWrapper for the named application, while HTTP clients on that
 * route get a 500 page. On the HLS route, the file name is split into a stream key and an
 * extension; the application must exist and the stream must be PUBLISHED before an .m3u8 playlist
 * or an .mp4 response is produced, and each failed check gets its own HTML error page. The two
 * test routes call ShowupService and always answer with a 200 page.
 */
package com.nordara.storm.controller;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.http.builders.HTTPResponseBuilder;
import com.nordara.sockets.protocols.http.builders.ResponseHeaderBuilder;
import com.nordara.sockets.protocols.websockets.enums.HTTPContentType;
import com.nordara.storm.cpanel.builder.CPanelBuilder;
import com.nordara.storm.server.ApplicationManager;
import com.nordara.storm.server.sockets.wrappers.WSPlayerWrapper;
import com.nordara.storm.service.ShowupService;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.PipelineState;
import com.nordara.storm.streaming.pipeline.harness.HLSPlaybackHarness;
import com.nordara.urlrouter.SmartRouter;
import com.nordara.urlrouter.URLAddress;
import com.nordara.urlrouter.URLScheme;

import java.nio.ByteBuffer;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class StormController extends AbstractController implements ITrafficController
{
    /**
     * This field hides the logger inherited from AbstractController, so initialize sets only this
     * class's own field, and only this class's methods write to it.
     */
    private static Logger logger;
    /**
     * Set by initialize and declared volatile, so a value written on one thread is seen by reads
     * on other threads.
     */
    private static volatile boolean isReady = false;


    /**
     * Must run before any handler below is called, because the handlers log through the logger
     * assigned here. A failure while adding routes is printed, and routes added before the failure
     * stay registered.
     */
    public static void initialize(SmartRouter router)
    {
        logger = LogManager.getLogger(RTMPController.class);
        isReady = true;

        try {
            router.addRoute(new URLScheme("/storm/v2/:application", StormController.class, "stormMSEAction"));
            router.addRoute(new URLScheme("/storm_hls/v2/:application/:fileName", StormController.class, "stormHLSAction"));
            router.addRoute(new URLScheme("/test/showup/1", StormController.class, "testShowup1Action"));
            router.addRoute(new URLScheme("/test/showup/2", StormController.class, "testShowup2Action"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles only WebSocket traffic in full. An HTTP request gets an HTML 500 page, and any other
     * protocol is only logged, with no reply.
     */
    public static void stormMSEAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address)
    {
        if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS)) {

            // The connection is accepted before the application lookup, so that an unknown
            // application name can still be reported as a WebSocket event before the close.
            socketConnection.acceptConnection();

            String applicationName = parameters.get("application");
            IApplication application = ApplicationManager.get(applicationName);

            if (application != null) {
                // From here on, the attached wrapper is given the application and the full
                // address, including its query parameters.
                socketConnection.attachSocketWrapper(new WSPlayerWrapper(application, address));
            } else {
                logger.info("User: \"" + socketConnection.getTrueSocketAddress() + "\" tried to connect to non-existing application: \"" + applicationName + "\"");

                JSONObject answer = new JSONObject();
                answer.put("packetType", "event");
                answer.put("message", "Unknown application: " + applicationName);

                // Sent at once, so it is queued ahead of the close frame.
                socketConnection.send(answer.toString());
                socketConnection.close();
            }

        } else if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
            String header = CPanelBuilder.buildHeader("Incorrect Request Type");
            String content = "<h1>Incorrect Request Type: 500</h1><hr>";
            String footer = CPanelBuilder.buildFooter();

            ByteBuffer answer = HTTPResponseBuilder.createPacket(header + content + footer, 500, HTTPContentType.TEXT_HTML);
            // send is inherited from AbstractController. It is used here instead of calling
            // socketConnection.send directly.
            send(socketConnection, answer);
        } else {
            // No reply is sent and the connection is not closed here.
            logger.info("Unknown protocol requesting: " + address.toString());
        }
    }

    /**
     * Checks, in order, the application, the stream and its state, then the extension, and the
     * first failed check picks the reply: 404 for an unknown application, 404 for an unknown
     * stream, 400 for an unpublished stream, and 404 for any other extension.
     */
    public static void stormHLSAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address)
    {
        if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
            String content = "";
            String appName = parameters.get("application");
            String streamNameWithAppendix = parameters.get("fileName");

            // The split happens at the first dot. "live.m3u8" gives stream "live" with extension
            // "m3u8", "a.b.mp4" gives stream "a" with extension "b.mp4", which ends in the 404
            // default, and "live" with no dot gives an empty extension, which also ends in the 404
            // default.
            int dot = streamNameWithAppendix.indexOf(".");
            String streamName = dot < 0 ? streamNameWithAppendix : streamNameWithAppendix.substring(0, dot);
            String appendix = dot < 0 ? "" : streamNameWithAppendix.substring(dot + 1);

            IApplication application = ApplicationManager.get(appName);
            if (application != null) {
                IStreamPipeline videoStream = application.getStreamByStreamKey(streamName);
                if (videoStream != null) {
                    // A stream that exists but is in any state other than PUBLISHED gets status
                    // 400, not 404.
                    if (videoStream.getState().equals(PipelineState.PUBLISHED)) {
                        // An absent query parameter becomes an empty string, so the generated
                        // playlist line never contains the text "null".
                        String linkHash = address.getParameters().get("link") != null ? address.getParameters().get("link").getDecodedValue() : "";
                        String startTime = address.getParameters().get("startTime") != null ? address.getParameters().get("startTime").getDecodedValue() : "";

                        switch (appendix) {
                            // Builds a one-entry VOD playlist with a single 1-second segment and
                            // an end-list tag. Its only entry points back at this same route with
                            // the .mp4 extension.
                            case "m3u8": {
                                content += "#EXTM3U\r\n";
                                content += "#EXT-X-PLAYLIST-TYPE:VOD\r\n";
                                content += "#EXT-X-TARGETDURATION:1\r\n";
                                content += "#EXT-X-VERSION:3\r\n";
                                content += "#EXT-X-MEDIA-SEQUENCE:0\r\n";
                                content += "#EXTINF:1.0,\r\n";
                                // For a request to live.m3u8?link=ab&startTime=5, this writes
                                // "live.mp4?&link=ab&startTime=5", which sends both parameters on
                                // to the mp4 case.
                                content += streamName + ".mp4?&link=" + linkHash + "&startTime=" + startTime + "\r\n";
                                content += "#EXT-X-ENDLIST\r\n";

                                ByteBuffer answer = HTTPResponseBuilder.createMediaPacket(content, "application/vnd.apple.mpegurl");
                                send(socketConnection, answer);
                                break;
                            }
                            case "mp4": {
                                String acceptFormat = socketConnection.getDraft().getConnectionDataHeaders().getAccept();
                                if (acceptFormat.equals("video/mp4") || acceptFormat.equals("*/*")) {
                                    // The harness is constructed with the connection and the link
                                    // value and is not stored here, so the mp4 response is left to
                                    // the harness.
                                    new HLSPlaybackHarness(socketConnection, linkHash);
                                } else {
                                    // Builds a header-only reply with no status line code from
                                    // HTTPResponseBuilder, advertising video/mp4 and allowing any
                                    // origin.
                                    ResponseHeaderBuilder builder = new ResponseHeaderBuilder();
                                    builder.addHeader("Content-Type", "video/mp4");
                                    builder.addHeader("status", "ok");
                                    builder.addHeader("access-control-allow-origin", "*");

                                    ByteBuffer header = ByteBuffer.wrap(builder.getHeader());

                                    // The body is just CRLF, which ends the header block and sends
                                    // no media bytes.
                                    ByteBuffer body = ByteBuffer.wrap(new String("\r\n").getBytes());

                                    // The buffer is sized to the exact combined length, so after
                                    // the two puts it is full, and position(0) rewinds it so that
                                    // the write starts at the first header byte.
                                    socketConnection.write(ByteBuffer.allocate(header.capacity() + body.capacity()).put(header).put(body).position(0));
                                }
                                break;
                            }
                            // Reached by any extension other than the two exact strings above,
                            // including an empty one.
                            default: {
                                content += CPanelBuilder.buildHeader("File not found - 404");
                                content += "<h1>File not found: 404</h1><hr>";
                                content += CPanelBuilder.buildFooter();

                                ByteBuffer answer = HTTPResponseBuilder.createPacket(content, 404, HTTPContentType.TEXT_HTML);
                                send(socketConnection, answer);
                            }
                        }

                    } else {
                        // The stream exists, but it is not PUBLISHED.
                        content += CPanelBuilder.buildHeader("Stream not ready - 400");
                        content += "<h1>Stream not ready: 400</h1><hr>";
                        content += CPanelBuilder.buildFooter();

                        ByteBuffer answer = HTTPResponseBuilder.createPacket(content, 400, HTTPContentType.TEXT_HTML);
                        send(socketConnection, answer);
                    }
                } else {
                    content += CPanelBuilder.buildHeader("Stream not found - 404");
                    content += "<h1>Stream not found: 404</h1><hr>";
                    content += CPanelBuilder.buildFooter();

                    ByteBuffer answer = HTTPResponseBuilder.createPacket(content, 404, HTTPContentType.TEXT_HTML);
                    send(socketConnection, answer);
                }
            } else {
                content += CPanelBuilder.buildHeader("Application not found - 404");
                content += "<h1>Application not found: 404</h1><hr>";
                content += CPanelBuilder.buildFooter();

                ByteBuffer answer = HTTPResponseBuilder.createPacket(content, 404, HTTPContentType.TEXT_HTML);
                send(socketConnection, answer);
            }
        } else {
            logger.info("Unknown protocol requesting: " + address.toString());
        }
    }

    /**
     * Calls ShowupService.authRequest with a fixed token and ignores its result, so the reply is
     * always the same 200 "OK" page.
     */
    public static void testShowup1Action(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address)
    {
        String header, content, footer;

        header = CPanelBuilder.buildHeader("Storm Streaming Server");
        content = "<h1>Storm Streaming Server</h1><hr>";
        content += "<p>OK<p>";
        footer = CPanelBuilder.buildDefaultFooter();

        ShowupService.authRequest("YOUR_SHOWUP_TOKEN");

        ByteBuffer answer = HTTPResponseBuilder.createPacket(header + content + footer, 200, HTTPContentType.TEXT_HTML);
        send(socketConnection, answer);
    }

    /**
     * Same as testShowup1Action, except that it calls ShowupService.aliasRequest. The 200 page
     * does not depend on what that call does.
     */
    public static void testShowup2Action(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address)
    {
        String header, content, footer;

        header = CPanelBuilder.buildHeader("Storm Streaming Server");
        content = "<h1>Storm Streaming Server</h1><hr>";
        content += "<p>OK<p>";
        footer = CPanelBuilder.buildDefaultFooter();

        ShowupService.aliasRequest("YOUR_SHOWUP_TOKEN");

        ByteBuffer answer = HTTPResponseBuilder.createPacket(header + content + footer, 200, HTTPContentType.TEXT_HTML);
        send(socketConnection, answer);

    }
}
