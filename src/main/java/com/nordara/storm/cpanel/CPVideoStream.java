/*
 * Serves the HTML control-panel pages for one stream of one application: info, metadata, time
 * range, preview, connections and RTMP push. Every public action takes the same path. It checks
 * that the connection's draft speaks HTTP, then authorizes the Authorization header and the true
 * socket address through the control-panel settings. It looks up the application by "appName" and
 * the stream by "streamName" from the router parameters, applies any POSTed commands, and then
 * builds the page by string concatenation as header, navigation menu, body and footer, answered
 * with status 200. Unauthorized callers get the auth packet, WebSocket callers get a JSON error
 * from onWebSocket, and any other protocol has its connection closed.
 */
package com.nordara.storm.cpanel;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.drafts.Draft_RTMP;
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
import com.nordara.storm.streaming.pipeline.ISourcePipeline;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.ITransportPipeline;
import com.nordara.storm.streaming.pipeline.PipelineState;
import com.nordara.storm.streaming.pipeline.harness.DummyPlaybackHarness;
import com.nordara.storm.streaming.pipeline.harness.RTMPPushHarness;
import com.nordara.storm.streaming.pipeline.source.SourceType;
import com.nordara.storm.streaming.pipeline.stream.SubVideoStream;
import com.nordara.storm.utilities.RTMPURLStripper;
import com.nordara.urlrouter.URLAddress;
import com.nordara.utilities.time.TimeConverter;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Holds no instance state: every action is static and works only through its arguments and the
 * static Config and ApplicationManager lookups. The send method and the logger are not declared
 * here, so they come from the supertypes.
 */
public class CPVideoStream extends AbstractController implements ITrafficController {
    /**
     * Renders the stream overview page and, on POST, first runs the commands named by the
     * submitted button names. The commands run before any value is read, so the counts, states and
     * bandwidths shown already reflect their effect. Several command keys in one POST all run, in
     * the order written below.
     */
    public static void streamInfoAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        // The protocol check comes first because the Authorization header and request method are
        // only read from the HTTP draft's connection headers.
        if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
            //authorization
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();
            // The same address serves two purposes: it is an input to the authorization check and
            // it is the value logged on a refused request.
            String ipAddress = socketConnection.getTrueSocketAddress();

            // The header value and the address go to checkIfAuthorized together. A false result
            // skips all page building and sends only the auth packet from the else branch.
            if (Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress)) {
                //Getting application name and stream name
                String appName = parameters.get("appName");
                // Both names come from the router's path parameters. A missing parameter is null:
                // escapeHtml then prints it as the text "null", and the lookup below receives
                // null.
                String streamName = parameters.get("streamName");

                //Building response
                String header = CPanelBuilder.buildHeader("Storm Streaming Server :: Control Panel :: Application :: " + escapeHtml(appName));
                // The "applications" argument picks which navigation entry is marked, so stream
                // pages sit under the applications section of the menu.
                String content = CPanelBuilder.buildNavMenu("applications");

                // Getting application
                IApplication application = ApplicationManager.get(appName);
                // A missing application or stream is not an HTTP error. The page is still sent
                // with status 200, and only an error paragraph replaces the body.
                if (application != null) {
                    // Getting video stream
                    IStreamPipeline videoStream = application.getStreamByStreamKey(streamName);
                    if (videoStream != null) {
                        //Handling controls
                        if (socketConnection.getDraft().getConnectionDataHeaders().getMethod().equals("POST")) {
                            // The parser turns the request body into a map keyed by form field
                            // name. A submit button sends only its own name, so containsKey tells
                            // which button was pressed; the value is never read.
                            HashMap<String, String> postData = HTMLPayloadParser.parsePayload(
                                    socketConnection.getDraft().getConnectionDataHeaders().getContentType(),
                                    socketConnection.getDraft().getPayload()
                            );

                            // Shuts down the whole stream pipeline. The later commands still run
                            // against the same object if their keys are also present.
                            if (postData.containsKey("shutdown"))
                                videoStream.shutdown();

                            // Both source commands test for a null source first, so posting them
                            // to a stream without a source does nothing instead of failing.
                            if (postData.containsKey("source_shutdown") && videoStream.getSource() != null)
                                videoStream.getSource().shutdown();

                            if (postData.containsKey("source_error") && videoStream.getSource() != null)
                                videoStream.getSource().makeError();

                            if (postData.containsKey("empty_connections")) {
                                // The loop reads viewers from the iterator returned by
                                // getCopyOfConnectedViewers and shuts each down. Viewers that
                                // report isInternal() are skipped and left running, so only
                                // external viewers are disconnected.
                                Iterator<ITransportPipeline> viewers = videoStream.getCopyOfConnectedViewers();
                                while (viewers.hasNext()) {
                                    ITransportPipeline viewer = viewers.next();
                                    if (!viewer.isInternal())
                                        viewer.shutdown();
                                }
                            }

                            // Publish and unpublish both go through onPublishStateChange with true
                            // or false. If both keys arrive together, publish runs first and
                            // unpublish second, so the final state is unpublished.
                            if (postData.containsKey("publish"))
                                videoStream.onPublishStateChange(true);

                            if (postData.containsKey("unpublish"))
                                videoStream.onPublishStateChange(false);

                            // The harness is constructed with the stream and 60 * 60 = 3600, and
                            // the new object is not kept here; any effect comes from its
                            // constructor.
                            if (postData.containsKey("add_dummy"))
                                new DummyPlaybackHarness(videoStream, 60 * 60);
                        }

                        // Stream
                        content += "<h1>Stream: <strong>" + escapeHtml(streamName) + "</strong> from application: <a href=\"/cpanel/applications/" + escapeHtml(appName) + "\">" + escapeHtml(appName) + "</a></h1>";
                        content += "<hr>";

                        // Builing menu
                        content += CPanelBuilder.buildVideoStreamMenu(appName, streamName, "info");

                        //Commands
                        content += "<h2>Commands</h2>";
                        // The form has no action attribute, so the browser posts back to the
                        // current URL. That URL is the one this method serves, so the button names
                        // arrive in postData above.
                        content += "<form method=\"post\">";
                        content += "<input name=\"shutdown\" type=\"submit\" value=\"Shutdown\"> ";
                        content += "<input name=\"empty_connections\" type=\"submit\" value=\"Empty connections\"> ";
                        content += "<input name=\"publish\" type=\"submit\" value=\"Publish\"> ";
                        content += "<input name=\"unpublish\" type=\"submit\" value=\"Unpublish\"> ";
                        content += "<input name=\"add_dummy\" type=\"submit\" value=\"Add dumy\"> ";
                        content += "</form>";
                        content += "<br>";

                        //Getting source pipeline info
                        long inBandwidth = 0;
                        // These locals start at 0 or UNKNOWN. They keep those values when the
                        // stream has no source or a bandwidth meter is missing, so the tables
                        // below always have something to print.
                        long outBandwidth = 0;
                        long totalReceivedBytes = 0;
                        long totalSendBytes = 0;
                        int sourceVideoPackets = 0;
                        int sourceAudioPackets = 0;
                        int sourceDataPackets = 0;
                        int receivedDraftPackets = 0;
                        // The stream-level counters and state are read here, after the POST
                        // commands, so a shutdown just issued shows in the state cell.
                        int streamVideoPackets = videoStream.getVideoPacketCount();
                        int streamAudioPackets = videoStream.getAudioPacketCount();
                        int streamDataPackets = videoStream.getDataPacketCount();
                        int viewersCount = videoStream.getViewersOnlineCount();
                        SourceType sourceType = SourceType.UNKNOWN;
                        PipelineState sourceState = PipelineState.UNKNOWN;
                        PipelineState streamState = videoStream.getState();

                        if (videoStream.getSource() != null) {
                            // getSource() is read again and cast to ISourcePipeline, because the
                            // source type, socket connection and meter accessors used below are
                            // read through that type.
                            ISourcePipeline source = (ISourcePipeline) videoStream.getSource();
                            sourceType = source.getSourceType();
                            sourceState = source.getState();
                            sourceVideoPackets = source.getVideoPacketCount();
                            sourceAudioPackets = source.getAudioPacketCount();
                            sourceDataPackets = source.getDataPacketCount();
                            // The draft packet count is read only when the source's socket
                            // connection carries a Draft_RTMP; otherwise it stays 0.
                            if (source.getSocketConnection() != null && source.getSocketConnection().getDraft() instanceof Draft_RTMP)
                                receivedDraftPackets = ((Draft_RTMP) source.getSocketConnection().getDraft()).getReceivedPacketsCount();

                            // Inbound figures come from the source's meter: its current bandwidth
                            // and its total bytes received. They stay 0 when the meter is null.
                            if (source.getBWMeter() != null) {
                                inBandwidth = source.getBWMeter().getCurrentBandwidth();
                                totalReceivedBytes = source.getBWMeter().getTotalBytesReceived();
                            }
                        }

                        // getting send data
                        if (videoStream.getBWMeter() != null) {
                            // The outgoing column uses the stream meter's average bandwidth, while
                            // the source column above uses the source meter's current bandwidth.
                            // The two numbers are therefore measured differently.
                            outBandwidth = videoStream.getBWMeter().getAverageBandwidth();
                            totalSendBytes = videoStream.getBWMeter().getTotalBytesReceived();
                        }

                        // Building stream
                        content += "<h2>Stream info</h2>";
                        content += "<table>";
                        content += "    <tr>";
                        content += "        <th>Video State</th>";
                        content += "        <th>Type</th>";
                        content += "        <th>Outgoing Bandwidth</th>";
                        content += "        <th>Total Send Bytes</th>";
                        content += "        <th>Received Video Packets</th>";
                        content += "        <th>Received Audio Packets</th>";
                        content += "        <th>Received Data Packets</th>";
                        content += "    </tr>";
                        content += "    <tr>";
                        content += "        <td>" + streamState + "</td>";
                        content += "        <td>" + videoStream.getVideoStreamType() + "</td>";
                        content += "        <td>" + outBandwidth + "</td>";
                        content += "        <td>" + totalSendBytes + "</td>";
                        content += "        <td>" + streamVideoPackets + "</td>";
                        content += "        <td>" + streamAudioPackets + "</td>";
                        content += "        <td>" + streamDataPackets + "</td>";
                        content += "    </tr>";
                        content += "</table>";
                        content += "<br>";

                        //Substreams
                        if (videoStream.getSubStreamsMap() != null) {
                            // The substream table is emitted only when the map is non-null. An
                            // empty map still produces the heading and a header-only table.
                            content += "<h3>Substreams info</h2>";
                            content += "<table>";
                            content += "    <tr>";
                            content += "        <th>StreamKey</th>";
                            content += "        <th>State</th>";
                            content += "        <th>Outgoing bandwidth</th>";
                            content += "        <th>Options</th>";
                            content += "    </tr>";

                            // Each substream becomes one row. Its link uses the same
                            // /cpanel/applications/{app}/streams/{key} shape as the other stream
                            // pages, so a substream is opened through the same stream lookup.
                            for (SubVideoStream subStreamUnit : videoStream.getSubStreamsMap().values()) {
                                content += "    <tr>";
                                content += "        <td>" + escapeHtml(subStreamUnit.getStreamKey()) + "</td>";
                                content += "        <td>" + subStreamUnit.getState() + "</td>";
                                // A substream without a meter shows 0 instead of throwing on a
                                // null meter.
                                content += "        <td>" + (subStreamUnit.getBWMeter() != null ? subStreamUnit.getBWMeter().getAverageBandwidth() : 0) + "</td>";
                                content += "        <td><a href=\"/cpanel/applications/" + escapeHtml(appName) + "/streams/" + escapeHtml(subStreamUnit.getStreamKey()) + "\">[more]</a></td>";
                                content += "    </tr>";
                            }

                            content += "</table>";
                            content += "<br>";
                        }

                        content += "<h3>Stream metrics</h3>";

                        //For metrics
                        String createdTime = TimeConverter.unixTimeToShortDate(videoStream.getStartTime());
                        // Both values start from getStartTime(). The first formats it as a short
                        // date. The second formats the difference between it and
                        // System.currentTimeMillis() with the pattern "DD day(s) HH:MM:SS", so the
                        // uptime is computed fresh on each page load.
                        String upTime = TimeConverter.getTimeDiffInFormat(videoStream.getStartTime(), System.currentTimeMillis(), "DD day(s) HH:MM:SS");

                        content += "<table>";
                        content += "    <tr>";
                        content += "        <th>Creation time</th>";
                        content += "        <th>Uptime</th>";
                        content += "        <th>Connections</th>";
                        content += "        <th>Max connections</th>";
                        content += "        <th>Viewer hours</th>";
                        content += "    </tr>";
                        content += "    <tr>";
                        content += "        <td>" + createdTime + "</td>";
                        content += "        <td>" + upTime + "</td>";
                        content += "        <td>" + viewersCount + "</td>";
                        content += "        <td>" + 0 + "</td>";
                        content += "        <td>" + 0 + "</td>";
                        content += "    </tr>";
                        content += "</table>";
                        content += "<br>";


                        //Connections
                        content += "<h3>Connections</h3>";
                        content += "<table>";
                        content += "    <tr>";
                        content += "        <th>RTMP</th>";
                        content += "        <th>Storm WebSockets</th>";
                        content += "        <th>Storm HLS</th>";
                        content += "        <th>H5Live WebSockets</th>";
                        content += "        <th>H5Live HLS</th>";
                        content += "        <th>Generic HLS</th>";
                        content += "    </tr>";
                        content += "    <tr>";
                        content += "        <td>" + 0 + "</td>";
                        content += "        <td>" + 0 + "</td>";
                        content += "        <td>" + 0 + "</td>";
                        content += "        <td>" + 0 + "</td>";
                        content += "        <td>" + 0 + "</td>";
                        content += "        <td>" + 0 + "</td>";
                        content += "    </tr>";
                        content += "</table>";
                        content += "<br>";

                        // Source
                        content += "<h2>Source info: </h2>";
                        // This table reads only the locals filled from the source above. With no
                        // source, it shows UNKNOWN type and state and zeros.
                        content += "<table>";
                        content += "    <tr>";
                        content += "        <th>Source Type</th>";
                        content += "        <th>Source State</th>";
                        content += "        <th>Bandwidth</th>";
                        content += "        <th>Total Received Bytes</th>";
                        content += "        <th>Received Video Packets</th>";
                        content += "        <th>Received Audio Packets</th>";
                        content += "        <th>Received Data Packets</th>";
                        content += "        <th>Received Draft Packets</th>";
                        content += "        <th>Options</th>";
                        content += "    </tr>";
                        content += "    <tr>";
                        content += "        <td>" + sourceType + "</td>";
                        content += "        <td>" + sourceState + "</td>";
                        content += "        <td>" + inBandwidth + "</td>";
                        content += "        <td>" + totalReceivedBytes + "</td>";
                        content += "        <td>" + sourceVideoPackets + "</td>";
                        content += "        <td>" + sourceAudioPackets + "</td>";
                        content += "        <td>" + sourceDataPackets + "</td>";
                        content += "        <td>" + receivedDraftPackets + "</td>";
                        // This second form posts back with source_shutdown or source_error, which
                        // the POST block above acts on only when the stream still has a source.
                        content += "        <td><form method=\"post\"><input name=\"source_shutdown\" type=\"submit\" value=\"Shutdown\"><input name=\"source_error\" type=\"submit\" value=\"Error\"></form></td>";
                        content += "    </tr>";
                        content += "</table>";
                        content += "<br>";
                    } else {
                        // The error text says whether the stream or the application could not be
                        // found. The nesting order means an unknown application is reported before
                        // any stream lookup happens.
                        content += "<hr>";
                        content += "<h1>Error</h1>";
                        content += "<hr>";
                        content += "<p>Could not find any stream with the given name</p>";
                    }
                } else {
                    content += "<hr>";
                    content += "<h1>Error</h1>";
                    content += "<hr>";
                    content += "<p>Could not find any application with the given name</p>";
                }

                // Every authorized branch, error pages included, reaches this point, so the footer
                // and the closing rule are always appended.
                content += "<hr>";
                String footer = CPanelBuilder.buildFooter();

                // The header, content and footer strings are joined once and passed with status
                // 200 and the HTML content type. Any error message sits inside this 200 body.
                ByteBuffer answer = HTTPResponseBuilder.createPacket(header + content + footer, 200, HTTPContentType.TEXT_HTML);
                send(socketConnection, answer);
            } else {
                // The refusal is logged with only the address; the Authorization value is not
                // written to the log.
                logger.warn("Unauthorized access: " + ipAddress);

                //Sending auth packet
                ByteBuffer answer = HTTPResponseBuilder.createAuthPacket();
                // The auth packet replaces the page entirely, so no application or stream lookup
                // happens for a refused caller.
                send(socketConnection, answer);
            }
        } else if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS)) {
            // A WebSocket caller gets a JSON error packet through onWebSocket, and its connection
            // is not closed in this branch.
            logger.warn("Unsupported protocol - sending error");
            onWebSocket(socketConnection);
        } else {
            logger.warn("Unsupported protocol - closing connection");
            // Any protocol that is neither HTTP nor WebSockets has its connection closed without a
            // reply.
            socketConnection.close();
        }
    }

    /**
     * Renders the stream's metadata as three tables: video, audio and encoder. It has no POST
     * handling, so this page only reads state. Authorization, lookup and the error paths match the
     * info page.
     */
    public static void streamMetadataAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
            //authorization
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();
            String ipAddress = socketConnection.getTrueSocketAddress();

            if (Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress)) {
                //Getting application name and stream name
                String appName = parameters.get("appName");
                String streamName = parameters.get("streamName");

                //Building response
                String header = CPanelBuilder.buildHeader("Storm Streaming Server :: Control Panel :: Application :: " + escapeHtml(appName));
                String content = CPanelBuilder.buildNavMenu("applications");

                // Getting application
                IApplication application = ApplicationManager.get(appName);
                if (application != null) {
                    // Getting video stream
                    IStreamPipeline videoStream = application.getStreamByStreamKey(streamName);
                    if (videoStream != null) {

                        // Stream
                        content += "<h1>Stream: <strong>" + escapeHtml(streamName) + "</strong> from application: <a href=\"/cpanel/applications/" + escapeHtml(appName) + "\">" + escapeHtml(appName) + "</a></h1>";
                        content += "<hr>";

                        // Builing menu
                        content += CPanelBuilder.buildVideoStreamMenu(appName, streamName, "metadata");

                        // getStreamMetaData() is called again for each cell rather than stored. A
                        // null result on this first check gives the "Could not grab any MetaData"
                        // block instead of the tables.
                        if (videoStream.getStreamMetaData() != null) {
                            content += "<h2>Metadata</h2>";
                            content += "<table>";
                            content += "    <tr>";
                            content += "        <th>Video Codec</th>";
                            content += "        <th>Video Width</th>";
                            content += "        <th>Video Height</th>";
                            content += "        <th>Framerate</th>";
                            content += "        <th>Variable Framerate</th>";
                            content += "    </tr>";
                            content += "    <tr>";
                            // The codec, audio codec and encoder names are strings and are
                            // escaped. The width, height, rates and channel count are inserted as
                            // they are.
                            content += "        <td>" + escapeHtml(videoStream.getStreamMetaData().getVideoCodec()) + "</td>";
                            content += "        <td>" + videoStream.getStreamMetaData().getWidth() + "</td>";
                            content += "        <td>" + videoStream.getStreamMetaData().getHeight() + "</td>";
                            content += "        <td>" + videoStream.getStreamMetaData().getFrameRate() + "</td>";
                            // The "Variable Framerate" cell prints the boolean returned by
                            // isFrameRateSpecified(), as true or false.
                            content += "        <td>" + videoStream.getStreamMetaData().isFrameRateSpecified() + "</td>";
                            content += "    </tr>";
                            content += "</table>";
                            content += "<br>";

                            content += "<table>";
                            content += "    <tr>";
                            content += "        <th>Audio Codec</th>";
                            content += "        <th>Audio Data Rate</th>";
                            content += "        <th>Audi Sample Size</th>";
                            content += "        <th>Audio Sample Rate</th>";
                            content += "        <th>Audio Channels</th>";
                            content += "    </tr>";
                            content += "    <tr>";
                            content += "        <td>" + escapeHtml(videoStream.getStreamMetaData().getAudioCodec()) + "</td>";
                            content += "        <td>" + videoStream.getStreamMetaData().getAudioDataRate() + "</td>";
                            content += "        <td>" + videoStream.getStreamMetaData().getAudioSampleSize() + "</td>";
                            content += "        <td>" + videoStream.getStreamMetaData().getAudioSampleRate() + "</td>";
                            content += "        <td>" + videoStream.getStreamMetaData().getAudioChannels() + "</td>";
                            content += "    </tr>";
                            content += "</table>";
                            content += "<br>";


                            content += "<table>";
                            content += "    <tr>";
                            content += "        <th>Encoder</th>";
                            content += "    </tr>";
                            content += "    <tr>";
                            // The encoder name is escaped like the codec names, so characters such
                            // as < or & in it appear as text rather than markup.
                            content += "        <td>" + escapeHtml(videoStream.getStreamMetaData().getEncoderName()) + "</td>";
                            content += "    </tr>";
                            content += "</table>";
                        } else {
                            // This error block sits inside the found-stream branch, so the stream
                            // heading and menu are still shown above it.
                            content += "<hr>";
                            content += "<h1>Error</h1>";
                            content += "<hr>";
                            content += "<p>Could not grab any MetaData</p>";
                        }

                        content += "<br>";
                    } else {
                        content += "<hr>";
                        content += "<h1>Error</h1>";
                        content += "<hr>";
                        content += "<p>Could not find any stream with the given name</p>";
                    }
                } else {
                    content += "<hr>";
                    content += "<h1>Error</h1>";
                    content += "<hr>";
                    content += "<p>Could not find any application with the given name</p>";
                }

                // The closing rule and footer are added here for all three outcomes: page built,
                // stream missing or application missing.
                content += "<hr>";
                String footer = CPanelBuilder.buildFooter();

                ByteBuffer answer = HTTPResponseBuilder.createPacket(header + content + footer, 200, HTTPContentType.TEXT_HTML);
                send(socketConnection, answer);
            } else {
                logger.warn("Unauthorized access: " + ipAddress);

                // Sending auth packet
                ByteBuffer answer = HTTPResponseBuilder.createAuthPacket();
                send(socketConnection, answer);
            }
        } else if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS)) {
            logger.warn("Unsupported protocol - sending error");
            onWebSocket(socketConnection);
        } else {
            logger.warn("Unsupported protocol - closing connection");
            socketConnection.close();
        }
    }

    /**
     * Shows the text returned by the stream's audio time chain print(). It follows the same
     * authorization, lookup and response steps as the other pages and reads nothing from POST
     * data.
     */
    public static void timeRangeAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
            //authorization
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();
            String ipAddress = socketConnection.getTrueSocketAddress();

            if (Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress)) {
                //Getting application name and stream name
                String appName = parameters.get("appName");
                String streamName = parameters.get("streamName");

                //Building response
                String header = CPanelBuilder.buildHeader("Storm Streaming Server :: Control Panel :: Application :: " + escapeHtml(appName));
                String content = CPanelBuilder.buildNavMenu("applications");

                // Getting application
                IApplication application = ApplicationManager.get(appName);
                if (application != null) {
                    // Getting video stream
                    IStreamPipeline videoStream = application.getStreamByStreamKey(streamName);
                    if (videoStream != null) {

                        // Stream
                        content += "<h1>Stream: <strong>" + escapeHtml(streamName) + "</strong> from application: <a href=\"/cpanel/applications/" + escapeHtml(appName) + "\">" + escapeHtml(appName) + "</a></h1>";
                        content += "<hr>";

                        // Builing menu
                        content += CPanelBuilder.buildVideoStreamMenu(appName, streamName, "timerange");

                        // The heading and the printed chain appear only when getAudioTimeChain()
                        // is non-null; otherwise the error block is shown under the menu.
                        if (videoStream.getAudioTimeChain() != null) {
                            content += "<h2>TimeRange</h2>";
                            // The string from print() is appended without escapeHtml, so any
                            // markup it contains is rendered by the browser as HTML.
                            content += videoStream.getAudioTimeChain().print();
                        } else {
                            content += "<hr>";
                            content += "<h1>Error</h1>";
                            content += "<hr>";
                            content += "<p>Could not grab any MetaData</p>";
                        }

                        content += "<br>";
                    } else {
                        content += "<hr>";
                        content += "<h1>Error</h1>";
                        content += "<hr>";
                        content += "<p>Could not find any stream with the given name</p>";
                    }
                } else {
                    content += "<hr>";
                    content += "<h1>Error</h1>";
                    content += "<hr>";
                    content += "<p>Could not find any application with the given name</p>";
                }

                content += "<hr>";
                String footer = CPanelBuilder.buildFooter();

                ByteBuffer answer = HTTPResponseBuilder.createPacket(header + content + footer, 200, HTTPContentType.TEXT_HTML);
                send(socketConnection, answer);
            } else {
                logger.warn("Unauthorized access: " + ipAddress);

                //Sending auth packet
                ByteBuffer answer = HTTPResponseBuilder.createAuthPacket();
                send(socketConnection, answer);
            }
        } else if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS)) {
            logger.warn("Unsupported protocol - sending error");
            onWebSocket(socketConnection);
        } else {
            logger.warn("Unsupported protocol - closing connection");
            socketConnection.close();
        }
    }

    /**
     * Builds a page that embeds a browser player for this stream. The player settings are written
     * into an inline script, with the application name and stream key inserted as JavaScript
     * string literals.
     */
    public static void streamPreviewAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
            //authorization
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();
            String ipAddress = socketConnection.getTrueSocketAddress();

            if (Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress)) {
                //Getting application name and stream name
                String appName = parameters.get("appName");
                String streamName = parameters.get("streamName");

                //Building response
                String header = CPanelBuilder.buildHeader("Storm Streaming Server :: Control Panel :: Application :: " + escapeHtml(appName));
                String content = CPanelBuilder.buildNavMenu("applications");

                // Getting application
                IApplication application = ApplicationManager.get(appName);
                if (application != null) {
                    // Getting video stream
                    IStreamPipeline videoStream = application.getStreamByStreamKey(streamName);
                    if (videoStream != null) {

                        // Stream
                        content += "<h1>Stream: <strong>" + escapeHtml(streamName) + "</strong> from application: <a href=\"/cpanel/applications/" + escapeHtml(appName) + "\">" + escapeHtml(appName) + "</a></h1>";
                        content += "<hr>";

                        // Builing menu
                        content += CPanelBuilder.buildVideoStreamMenu(appName, streamName, "preview");

                        // Preview
                        content += "<h2>Preview</h2>";
                        // The div's id "container" must match containerID in playerConfig below,
                        // because that is how the player finds where to draw.
                        content += "<div id=\"container\" style=\"display: inline-block; width: 100%\"></div>";
                        content += "<script>";
                        // The two script objects are written as concatenated strings with no line
                        // breaks. Each statement therefore relies on its own semicolon, and the
                        // trailing commas are valid in JavaScript object literals.
                        content += "    const streamConfig = {";
                        content += "        configurationType: \"gateway\",";
                        content += "        stream: {";
                        content += "            serverList: [";
                        content += "                {";
                        content += "                    host: \"127.0.0.1\",";
                        // JSONObject.quote wraps the name in double quotes and escapes quotes,
                        // backslashes and control characters. For example, live becomes "live" and
                        // a"b becomes "a\"b". It also writes </ as <\/, so the value cannot end
                        // the script element.
                        content += "                    application:" + JSONObject.quote(appName) + ",";
                        content += "                    port: 8080,";
                        content += "                    ssl: false ";
                        content += "                }";
                        content += "            ],";
                        // String.valueOf is applied before quoting, so a null stream key becomes
                        // the quoted text "null".
                        content += "            streamKey:" + JSONObject.quote(String.valueOf(videoStream.getStreamKey()));
                        content += "        },";
                        content += "        settings: {";
                        content += "            restartOnError:true,";
                        // The settings turn restartOnError on and set reconnectTime to 0.0.
                        content += "            reconnectTime: 0.0,";
                        content += "        }";
                        content += "    };";

                        // Mixing "content = content +" with "+=" makes no difference here; both
                        // append to the same page string.
                        content = content + "    const playerConfig = {";
                        content += "        containerID: \"container\",";
                        content += "        width: \"100%\",";
                        content += "        aspectRatio: \"16:9\",";
                        content = content + "    };";
                        // The player is created from both config objects and then started with
                        // initialize(), in that order, after the container div has been written
                        // above.
                        content = content + "    const storm = stormPlayer(playerConfig, streamConfig, true);";
                        content = content + "    storm.initialize();";
                        content = content + "</script>";

                        content += "<br>";
                    } else {
                        content += "<hr>";
                        content += "<h1>Error</h1>";
                        content += "<hr>";
                        content += "<p>Could not find any stream with the given name</p>";
                    }
                } else {
                    content += "<hr>";
                    content += "<h1>Error</h1>";
                    content += "<hr>";
                    content += "<p>Could not find any application with the given name</p>";
                }

                content += "<hr>";
                String footer = CPanelBuilder.buildFooter();

                ByteBuffer answer = HTTPResponseBuilder.createPacket(header + content + footer, 200, HTTPContentType.TEXT_HTML);
                send(socketConnection, answer);
            } else {
                logger.warn("Unauthorized access: " + ipAddress);

                //Sending auth packet
                ByteBuffer answer = HTTPResponseBuilder.createAuthPacket();
                send(socketConnection, answer);
            }
        } else if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS)) {
            logger.warn("Unsupported protocol - sending error");
            onWebSocket(socketConnection);
        } else {
            logger.warn("Unsupported protocol - closing connection");
            socketConnection.close();
        }
    }

    /**
     * Lists the stream's viewer connections, one row each with a shutdown button. A POST carrying
     * connection_id shuts that one viewer down before the list is built, so a removed viewer can
     * already be gone from the table the reply shows.
     */
    public static void connectionsAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
            //authorization
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();
            String ipAddress = socketConnection.getTrueSocketAddress();

            if (Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress)) {
                //Getting application name and stream name
                String appName = parameters.get("appName");
                String streamName = parameters.get("streamName");

                //Building response
                String header = CPanelBuilder.buildHeader("Storm Streaming Server :: Control Panel :: Application :: " + escapeHtml(appName));
                String content = CPanelBuilder.buildNavMenu("applications");

                // Getting application
                IApplication application = ApplicationManager.get(appName);
                if (application != null) {
                    // Getting video stream
                    IStreamPipeline videoStream = application.getStreamByStreamKey(streamName);
                    if (videoStream != null) {
                        //Handling controls
                        if (socketConnection.getDraft().getConnectionDataHeaders().getMethod().equals("POST")) {
                            // Only connection_id is read from the parsed body; any other fields
                            // posted here are ignored.
                            HashMap<String, String> postData = HTMLPayloadParser.parsePayload(
                                    socketConnection.getDraft().getConnectionDataHeaders().getContentType(),
                                    socketConnection.getDraft().getPayload()
                            );

                            // A missing or non-numeric connection_id is treated as an unknown ID.
                            ITransportPipeline connection = null;
                            try {
                                // Integer.valueOf turns the posted text into the lookup ID; for
                                // example "42" becomes 42. A null or non-numeric value throws
                                // NumberFormatException, which is caught and leaves connection
                                // null.
                                connection = videoStream.getViewerConnectionByID(Integer.valueOf(postData.get("connection_id")));
                            } catch (NumberFormatException e) {
                            }
                            // No viewer is shut down when the ID is unknown to
                            // getViewerConnectionByID or could not be parsed.
                            if (connection != null)
                                connection.shutdown();
                        }


                        // Stream
                        content += "<h1>Stream: <strong>" + escapeHtml(streamName) + "</strong> from application: <a href=\"/cpanel/applications/" + escapeHtml(appName) + "\">" + escapeHtml(appName) + "</a></h1>";
                        content += "<hr>";

                        // Builing menu
                        content += CPanelBuilder.buildVideoStreamMenu(appName, streamName, "connections");

                        //Showing connection
                        content += "<h2>Connections</h2>";
                        content += "<table>";
                        content += "    <tr>";
                        content += "        <th>ID</th>";
                        content += "        <th>IP</th>";
                        content += "        <th>Bandwidth</th>";
                        content += "        <th>State</th>";
                        content += "        <th>Type</th>";
                        content += "        <th>Video packets</th>";
                        content += "        <th>Audio packets</th>";
                        content += "        <th>Options</th>";
                        content += "    </tr>";

                        // getting viewers
                        Iterator<ITransportPipeline> iterator = videoStream.getCopyOfConnectedViewers();

                        // Looping thru
                        while (iterator.hasNext()) {
                            // Each pipeline gets its own defaults: bandwidth 0 and IP "none". They
                            // are only replaced when a meter or socket connection is present.
                            ITransportPipeline pipeline = iterator.next();
                            long bandwidth = 0;
                            // Viewers without a socket connection show "none" in the IP column.
                            String trueIPAddress = "none";

                            // Uses the average rate, as the stream's outgoing column does, so the
                            // per-viewer and stream-level figures are measured the same way.
                            if (pipeline.getBWMeter() != null)
                                bandwidth = pipeline.getBWMeter().getAverageBandwidth();

                            if (pipeline.getSocketConnection() != null)
                                trueIPAddress = pipeline.getSocketConnection().getTrueSocketAddress();

                            content += "    <tr>";
                            // The ID printed here is the same value written into the row's hidden
                            // connection_id field. Posting that form sends back a value that
                            // getViewerConnectionByID can match.
                            content += "        <td>" + pipeline.getID() + "</td>";
                            content += "        <td>" + trueIPAddress + "</td>";
                            content += "        <td>" + bandwidth + "</td>";
                            content += "        <td>" + pipeline.getState() + "</td>";
                            content += "        <td>" + pipeline.getPipelineType() + "</td>";
                            content += "        <td>" + pipeline.getVideoPacketCount() + "</td>";
                            content += "        <td>" + pipeline.getAudioPacketCount() + "</td>";
                            // Each row has its own form, so a click posts only that row's hidden
                            // connection_id. The button carries no name, so it adds no field of
                            // its own.
                            content += "        <td><form method=\"POST\"><input name=\"connection_id\" type=\"hidden\" value=\"" + pipeline.getID() + "\" ><button type=\"submit\" value=\"x\">Shutdown</button></form></td>";
                            content += "    </tr>";

                        }

                        content += "</table>";
                        content += "<br>";
                    } else {
                        content += "<hr>";
                        content += "<h1>Error</h1>";
                        content += "<hr>";
                        content += "<p>Could not find any stream with the given name</p>";
                    }
                } else {
                    content += "<hr>";
                    content += "<h1>Error</h1>";
                    content += "<hr>";
                    content += "<p>Could not find any application with the given name</p>";
                }

                content += "<hr>";
                String footer = CPanelBuilder.buildFooter();

                ByteBuffer answer = HTTPResponseBuilder.createPacket(header + content + footer, 200, HTTPContentType.TEXT_HTML);
                send(socketConnection, answer);
            } else {
                logger.warn("Unauthorized access: " + ipAddress);

                //Sending auth packet
                ByteBuffer answer = HTTPResponseBuilder.createAuthPacket();
                send(socketConnection, answer);
            }
        } else if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS)) {
            logger.warn("Unsupported protocol - sending error");
            onWebSocket(socketConnection);
        } else {
            logger.warn("Unsupported protocol - closing connection");
            socketConnection.close();
        }
    }

    /**
     * Shows a form for pushing this stream to an external RTMP server and, on POST, starts that
     * push. The target URL is split into host, application and stream name, and the chosen
     * method_type decides which RTMPPushHarness factory runs and which credential fields it gets.
     */
    public static void pushAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
            //authorization
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();
            String ipAddress = socketConnection.getTrueSocketAddress();
            // The two flags start false and only decide which banner appears above the form. A
            // plain GET leaves both false, so no banner is shown.
            Boolean isStreamCreated = false;
            Boolean missingParameters = false;

            if (Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress)) {
                //Getting application name and stream name
                String appName = parameters.get("appName");
                String streamName = parameters.get("streamName");

                //Building response
                String header = CPanelBuilder.buildHeader("Storm Streaming Server :: Control Panel :: Application :: " + escapeHtml(appName));
                String content = CPanelBuilder.buildNavMenu("applications");

                // Getting application
                IApplication application = ApplicationManager.get(appName);
                if (application != null) {
                    // Getting video stream
                    IStreamPipeline videoStream = application.getStreamByStreamKey(streamName);
                    if (videoStream != null) {
                        //Handling controls
                        if (socketConnection.getDraft().getConnectionDataHeaders().getMethod().equals("POST")) {

                            HashMap<String, String> postData = HTMLPayloadParser.parsePayload(
                                    socketConnection.getDraft().getConnectionDataHeaders().getContentType(),
                                    socketConnection.getDraft().getPayload()
                            );

                            // Nothing happens unless rtmp_url is present. A present but empty
                            // value sets the missing-parameters banner instead of creating
                            // anything.
                            if (postData.containsKey("rtmp_url")) {
                                // Making connection
                                if (!postData.get("rtmp_url").isEmpty()) {
                                    // The flag is set before the URL is parsed or a method is
                                    // chosen, so the success banner depends only on rtmp_url being
                                    // non-empty.
                                    isStreamCreated = true;
                                    String rtmpURL = postData.get("rtmp_url");
                                    // All four fields are read whatever method is chosen. Each
                                    // branch below passes on only the ones it uses, and any field
                                    // not posted is null.
                                    String username = postData.get("username");
                                    String password = postData.get("password");
                                    String token = postData.get("token");
                                    String method = postData.get("method_type");

                                    // RTMPURLStripper returns a map of named parts. The keys
                                    // protocol, hostname, port, applicationName and streamName are
                                    // read from it.
                                    HashMap<String, String> strippedURL = RTMPURLStripper.strip(rtmpURL);
                                    String host = strippedURL.get("protocol") + "://" + strippedURL.get("hostname") + ":" + strippedURL.get("port");
                                    String exAppName = strippedURL.get("applicationName");
                                    String exStreamName = strippedURL.get("streamName");

                                    // The case labels are the option values of the method_type
                                    // select below. A value matching no case creates no harness.
                                    switch (method) {
                                        case "none":
                                            logger.info("Creating new Push Client Connection (without credentials) to external RTMP Server: " + rtmpURL + " in \"" + appName + "\" application");
                                            // The "none" case passes no username, password or
                                            // token, only the host, external names and this stream
                                            // as the source.
                                            RTMPPushHarness.createWithNoAuth(host, exAppName, exStreamName, videoStream);
                                            break;
                                        case "token":
                                            logger.info("Creating new Push Client Connection (with token) to external RTMP Server: " + rtmpURL + " in \"" + appName + "\" application");
                                            // The token case passes only the token, so any
                                            // username and password posted with it are dropped.
                                            RTMPPushHarness.createWithToken(host, exAppName, exStreamName, token, videoStream);
                                            break;
                                        case "credentials":
                                            logger.info("Creating new Push Client Connection (with credentials) to external RTMP Server: " + rtmpURL + " in \"" + appName + "\" application");
                                            // The "credentials" and "adobe" cases pass the same
                                            // username and password but call different factories,
                                            // so the choice of method decides how the credentials
                                            // are used.
                                            RTMPPushHarness.createWithCredentials(host, exAppName, exStreamName, username, password, videoStream);
                                            break;
                                        case "adobe":
                                            logger.info("Creating new Push Client Connection (with adobe) to external RTMP Server: " + rtmpURL + " in \"" + appName + "\" application");
                                            RTMPPushHarness.createWithAdobe(host, exAppName, exStreamName, username, password, videoStream);
                                            break;
                                    }

                                } else {
                                    // An empty rtmp_url sets only this flag, and no harness is
                                    // created.
                                    missingParameters = true;
                                }
                            }
                        }

                        // Stream
                        content += "<h1>Stream: <strong>" + escapeHtml(streamName) + "</strong> from application: <a href=\"/cpanel/applications/" + escapeHtml(appName) + "\">" + escapeHtml(appName) + "</a></h1>";
                        content += "<hr>";

                        // Builing menu
                        content += CPanelBuilder.buildVideoStreamMenu(appName, streamName, "push");

                        //Page
                        if (isStreamCreated) {
                            // The banners come after the menu and before the form, so the result
                            // of the POST just handled appears on the re-rendered form page.
                            content += "<div style=\"background:green;padding:10px;color:#ffffff\">New stream has been created...</div>";
                        }

                        // Both flags cannot be true at once: one request sets at most one of them.
                        if (missingParameters) {
                            content += "<div style=\"background:red;padding:10px;color:#ffffff\">Missing parameters...</div>";
                        }

                        content += "<h2>RTMP Push Client Request</h2>";
                        content += "<form method=\"POST\">";
                        // The form's single submit button has no name, so the request carries only
                        // the text, select and input fields.
                        content += "<input placeholder=\"RTMP URL\" type=\"text\" id=\"rtmp_url\" name=\"rtmp_url\"> <input type=\"submit\" value=\"Submit\">";
                        content += "<h3>Credentials</h3>";
                        // The option values must stay equal to the Java switch's case labels. The
                        // first option, none, is selected by default, so an untouched form posts
                        // method_type=none.
                        content += "<select name=\"method_type\" id=\"method_type\" onchange=\"onChange()\">\n" +
                                "  <option value=\"none\">None</option>\n" +
                                "  <option value=\"token\">Token</option>\n" +
                                "  <option value=\"credentials\">Credentials</option>\n" +
                                "  <option value=\"adobe\">Adobe</option>\n" +
                                "</select><br><br>";
                        // These inputs start hidden with display:none and are shown by onChange.
                        // Hidden inputs are still submitted with the form, so all three fields
                        // always arrive, and the Java switch decides which are used.
                        content += "<input placeholder=\"Username\" type=\"text\" id=\"username\" name=\"username\" style=\"display:none\"> <input placeholder=\"Password\" type=\"text\" id=\"password\" name=\"password\" style=\"display:none\">";
                        content += "<input placeholder=\"Token\" type=\"text\" id=\"token\" name=\"token\" style=\"display:none\">";
                        content += "</form>";

                        // script
                        content += "<script>";
                        // onChange is bound through the select's onchange attribute. It shows only
                        // the inputs each method needs: none shows nothing, token shows the token,
                        // and credentials or adobe show username and password.
                        content += "    function onChange(){";
                        content += "        var value = document.getElementById(\"method_type\").value;";
                        content += "        switch(value){";
                        content += "            case \"none\":";
                        content += "                document.getElementById(\"username\").style.display = 'none';";
                        content += "                document.getElementById(\"password\").style.display = 'none';";
                        content += "                document.getElementById(\"token\").style.display = 'none';";
                        content += "            break;";
                        content += "            case \"token\":";
                        content += "                document.getElementById(\"username\").style.display = 'none';";
                        content += "                document.getElementById(\"password\").style.display = 'none';";
                        // 'inline-block' keeps the shown inputs on the same line as their
                        // neighbours, matching the space-separated layout of the form.
                        content += "                document.getElementById(\"token\").style.display = 'inline-block';";
                        content += "            break;";
                        content += "            case \"credentials\":";
                        content += "                document.getElementById(\"username\").style.display = 'inline-block';";
                        content += "                document.getElementById(\"password\").style.display = 'inline-block';";
                        content += "                document.getElementById(\"token\").style.display = 'none';";
                        content += "            break;";
                        content += "            case \"adobe\":";
                        content += "                document.getElementById(\"username\").style.display = 'inline-block';";
                        content += "                document.getElementById(\"password\").style.display = 'inline-block';";
                        content += "                document.getElementById(\"token\").style.display = 'none';";
                        content += "            break;";
                        content += "        }";
                        content += "    }";
                        content += "</script>";
                        content += "<br>";
                    } else {
                        content += "<hr>";
                        content += "<h1>Error</h1>";
                        content += "<hr>";
                        content += "<p>Could not find any stream with the given name</p>";
                    }
                } else {
                    content += "<hr>";
                    content += "<h1>Error</h1>";
                    content += "<hr>";
                    content += "<p>Could not find any application with the given name</p>";
                }

                content += "<hr>";
                String footer = CPanelBuilder.buildFooter();

                ByteBuffer answer = HTTPResponseBuilder.createPacket(header + content + footer, 200, HTTPContentType.TEXT_HTML);
                send(socketConnection, answer);
            } else {
                logger.warn("Unauthorized access: " + ipAddress);

                //Sending auth packet
                ByteBuffer answer = HTTPResponseBuilder.createAuthPacket();
                send(socketConnection, answer);
            }
        } else if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS)) {
            logger.warn("Unsupported protocol - sending error");
            onWebSocket(socketConnection);
        } else {
            logger.warn("Unsupported protocol - closing connection");
            socketConnection.close();
        }
    }

    /**
     * Replaces the five characters that can open a tag, close an attribute or start an entity. For
     * example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. String.valueOf makes a null argument
     * the text "null". Each character is handled once per call, so escaping the same text twice
     * turns "&amp;" into "&amp;amp;".
     */
    static String escapeHtml(Object value) {
        String text = String.valueOf(value);
        // The builder starts with the input's length as capacity. It grows by itself when entities
        // make the output longer, for example when one & becomes five characters.
        StringBuilder builder = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': builder.append("&amp;"); break;
                case '<': builder.append("&lt;"); break;
                case '>': builder.append("&gt;"); break;
                case '"': builder.append("&quot;"); break;
                // The apostrophe uses the numeric entity &#39;, which also closes off
                // single-quoted attribute values.
                case '\'': builder.append("&#39;"); break;
                default: builder.append(c);
            }
        }
        return builder.toString();
    }

    static void onWebSocket(ISocketConnection socketConnection) {
        // The inner object carries the human-readable description, which is then nested under
        // "data".
        JSONObject dataBlock = new JSONObject();
        dataBlock.put("description", "Action is not supported");

        // The finished packet is {"packetType":"error","data":{"description":"Action is not
        // supported"}}, and only the key order may differ.
        JSONObject packetBlock = new JSONObject();
        packetBlock.put("packetType", "error");
        packetBlock.put("data", dataBlock);

        // The packet is sent as text through the connection's own send method. The connection is
        // left open afterward.
        socketConnection.send(packetBlock.toString());
    }
}
