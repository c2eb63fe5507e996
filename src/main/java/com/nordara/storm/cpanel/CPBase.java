/*
 * Serves the control panel's pages, each action rendering one HTML page for an HTTP client from
 * live server state and configuration. Every public action runs the same gate. An HTTP connection
 * is checked against the control panel settings using its Authorization header and true socket
 * address. A WebSocket connection gets a JSON error packet. Any other protocol is closed. An
 * authorized request builds the page as one string from CPanelBuilder's header, navigation menu,
 * the action's own tables and CPanelBuilder's footer, then sends it as a 200 text/html packet; the
 * figures come from Config, SystemCapabilities, MetricAnalyser, ThreadPoolManager and
 * FFMPEGManager, and testAction also starts a DummySimulator on the application registered as
 * "live".
 */
package com.nordara.storm.cpanel;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.http.builders.HTTPResponseBuilder;
import com.nordara.sockets.protocols.websockets.enums.HTTPContentType;
import com.nordara.storm.Config;
import com.nordara.storm.controller.AbstractController;
import com.nordara.storm.controller.ITrafficController;
import com.nordara.storm.cpanel.builder.CPanelBuilder;
import com.nordara.storm.ffmpeg.FFMPEGManager;
import com.nordara.storm.metric.MetricAnalyser;
import com.nordara.storm.server.ApplicationManager;
import com.nordara.storm.server.ThreadPoolManager;
import com.nordara.storm.simulator.DummySimulator;
import com.nordara.storm.streaming.applications.CloudOriginApplication;
import com.nordara.urlrouter.URLAddress;
import com.nordara.utilities.SystemCapabilities;

import java.nio.ByteBuffer;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Basic actions for control panel
 *
 */
public class CPBase extends AbstractController implements ITrafficController {
    /**
     * shows server info
     * @param socketConnection
     * @param parameters
     * @param address 
     */
    public static void homeAction(ISocketConnection socketConnection, HashMap<String,String> parameters, URLAddress address){

        // Only HTTP gets a page; the protocol comes from the connection's draft, and the two
        // branches below handle WebSockets and everything else.
        if(socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
            //check authorization
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();        
            // The true socket address is used twice: in the authorization check, and in the
            // warning logged when that check fails.
            String ipAddress = socketConnection.getTrueSocketAddress();
            // Both the Authorization header value and the client address go to the control panel
            // settings, so a request can be refused for either one; on refusal no page content is
            // built at all.
            if(Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress)){
                /*
                    Is authorized
                */

                //build header
                String header = CPanelBuilder.buildHeader("Storm Streaming Server :: Control Panel :: Server Info");

                //build page
                String content = CPanelBuilder.buildNavMenu("home");

                // The body is a single String grown by concatenation, and it must start with the
                // navigation menu because it is later joined as header + content + footer in that
                // order.
                content += "<h1>Home</h1>";
                content += "<hr>";
                
                    content += "<h2>Identity</h2>";
        
                    content += "<table>";
                    content += "    <tr>";
                    content += "        <th>Server Name</th>";
                    content += "        <th>Group Name</th>";
                    content += "    </tr>";
                    content += "    <tr>";
                    // Server and group names are read from the identity settings on every request,
                    // so a changed configuration shows up without any cache here.
                    content += "        <td>" + Config.getIdentitySettings().getServerName() + "</td>";
                    content += "        <td>" + Config.getIdentitySettings().getGroupName() + "</td>";
                    content += "    </tr>";
                    content += "</table>";
                    content += "<br>";
                
                    content += "<h2>Versioning</h2>";
        
                    content += "<table>";
                    content += "    <tr>";
                    content += "        <th>Version</th>";
                    content += "        <th>Branch</th>";
                    content += "        <th>Prot. rev.</th>";
                    content += "    </tr>";
                    content += "    <tr>";
                    // Version, branch and protocol revision are fixed literals in the markup
                    // rather than values read from configuration, so they change only when this
                    // code is edited.
                    content += "        <td>2.4</td>";
                    content += "        <td>Showup</td>";
                    content += "        <td>1</td>";
                    content += "    </tr>";
                    content += "</table>";
                    content += "<br>";
                                
                    content += "<h2>Operating system</h2>";
        
                    content += "<table>";
                    content += "    <tr>";
                    content += "        <th>Name</th>";
                    content += "        <th>Version</th>";
                    content += "        <th>Architecture</th>";
                    content += "    </tr>";
                    content += "    <tr>";
                    // The operating system name, version and architecture are taken from
                    // SystemCapabilities at request time and printed as returned.
                    content += "        <td>"+ SystemCapabilities.getOSName() +"</td>";
                    content += "        <td>"+ SystemCapabilities.getOSVersion() +"</td>";
                    content += "        <td>"+ SystemCapabilities.getOSArch() +"</td>";                    
                    content += "    </tr>";
                    content += "</table>";
                    content += "<br>";
                    
                    content += "<h2>Java Virtual Machine</h2>";
        
                    content += "<table>";
                    content += "    <tr>";
                    content += "        <th>Vendor</th>";
                    content += "        <th>Version</th>";
                    content += "    </tr>";
                    content += "    <tr>";
                    // JVM vendor and version likewise come straight from SystemCapabilities.
                    content += "        <td>"+ SystemCapabilities.getJavaVendor() +"</td>";
                    content += "        <td>"+ SystemCapabilities.getJavaVersion() +"</td>";                 
                    content += "    </tr>";
                    content += "</table>";
                    content += "<br>";
                    
                    content += "<h2>Hardware</h2>";
        
                    content += "<table>";
                    content += "    <tr>";
                    content += "        <th>CPU Count</th>";
                    content += "        <th>Physical Memory</th>";                 
                    content += "    </tr>";
                    content += "    <tr>";
                    content += "        <td>"+ SystemCapabilities.getNumberOfProc() +"</td>";
                    // Math.pow(1024, 3) is 1073741824.0, passed as the unit divisor so the printed
                    // figure matches the GB label that follows it.
                    content += "        <td>"+ SystemCapabilities.getPhysicalMemorySize(Math.pow(1024, 3)) +" GB </td>";                                       
                    content += "    </tr>";
                    content += "</table>";
                    content += "<br>";
                    
                // This closing rule ends the page body before the footer is appended.
                content += "<br><hr>";

                //build footer
                String footer = CPanelBuilder.buildFooter();

                //create final page
                final ByteBuffer answer = HTTPResponseBuilder.createPacket(header + content + footer, 200, HTTPContentType.TEXT_HTML);
                // The finished page goes out through the controller base's static send helper, as
                // one 200 response with the text/html content type.
                send(socketConnection, answer);

            }else{
                /*
                    Is not authorized
                */
                logger.warn("Unauthorized access: " + ipAddress  );
                // The refused client gets the authentication packet from HTTPResponseBuilder
                // instead of a page; the warning above records its address.
                ByteBuffer answer = HTTPResponseBuilder.createAuthPacket();
                socketConnection.send(answer);
            }

        }else if(socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS)){
            // A WebSocket client is answered with a JSON error by onWebSocket, and the connection
            // is left open in this branch.
            logger.warn("Unsupported protocol - sending error");
            onWebSocket(socketConnection);
        }else{
            logger.warn("Unsupported protocol - closing connection");
            // Any protocol other than HTTP and WebSockets is closed with no reply, only a log
            // warning.
            socketConnection.close();
        }
    }
    
    /**
     * shows server configuration
     * @param socketConnection
     * @param parameters
     * @param address 
     */
    public static void configurationAction(ISocketConnection socketConnection, HashMap<String,String> parameters, URLAddress address){

        // Same protocol and authorization gate as homeAction; only the page content differs.
        if(socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
            //check authorization
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();        
            String ipAddress = socketConnection.getTrueSocketAddress();
            if(Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress)){
                /*
                    Is authorized
                */

                //build header
                String header = CPanelBuilder.buildHeader("Storm Streaming Server :: Control Panel :: Configuration");

                //build page
                String content = CPanelBuilder.buildNavMenu("configuration");

                content += "<h1>Configuration</h1>";
                content += "<hr>";
                
                    // These thread counts are the configured values from the thread settings, not
                    // live pool sizes; serverloadAction shows the live ones.
                    content += "<h2>ThreadPools</h2>";
        
                    content += "<table>";
                    content += "    <tr>";
                    content += "        <th>Reader Threads</th>";
                    content += "        <th>Worker Threads</th>";    
                    content += "        <th>Transport Threads</th>";
                    content += "        <th>Writer Threads</th>";
                    content += "    </tr>";
                    content += "    <tr>";
                    content += "        <td>"+ Config.getThreadSettings().getReaderThreadCount() +"</td>";
                    content += "        <td>"+ Config.getThreadSettings().getWorkerThreadCount() +"</td>";
                    content += "        <td>"+ Config.getThreadSettings().getTransportThreadCount() +"</td>";
                    content += "        <td>"+ Config.getThreadSettings().getWriterThreadCount() +"</td>";                    
                    content += "    </tr>";
                    content += "</table>";
                    content += "<br>";
                    
                    content += "<h2>Vhosts</h2>";
        
                    content += "<table>";
                    content += "    <tr>";
                    content += "        <th>ID</th>";
                    content += "        <th>Host</th>";
                    content += "        <th>Port</th>";
                    content += "        <th>SSL</th>";
                    content += "        <th>Protocols</th>";
                    
                    content += "    </tr>";
                    // One table row per vhost; the ID column is the list index i, so it shifts if
                    // vhosts are reordered or removed in the configuration.
                    for(int i = 0; i < Config.getVHostSettings().size(); i++){
                        // The protocol list is rebuilt from empty for each vhost so one row's
                        // protocols never carry over to the next.
                        String protocols = "";
                        for(int j = 0; j < Config.getVHostSettings().get(i).getProtocols().length; j++){
                            // Each enum name is followed by ", ", so the list keeps a trailing
                            // separator; a vhost with HTTP and WEBSOCKETS shows "HTTP, WEBSOCKETS,
                            // ", and an empty protocol array leaves the cell blank.
                            protocols += Config.getVHostSettings().get(i).getProtocols()[j].name() + ", ";
                        }
                    content += "    <tr>";
                    content += "        <td>"+ i +"</td>";
                    content += "        <td>"+ Config.getVHostSettings().get(i).getHost() +"</td>";
                    content += "        <td>"+ Config.getVHostSettings().get(i).getPort() +"</td>";
                    // isSSL() is printed as the literal true or false.
                    content += "        <td>"+ Config.getVHostSettings().get(i).isSSL() +"</td>";
                    content += "        <td>"+ protocols +"</td>";                   
                    content += "    </tr>";                        
                    }
                    content += "</table>";
                    content += "<br>";
                    
                    content += "<h2>Transcoder</h2>";
        
                    content += "<table>";
                    content += "    <tr>";
                    content += "        <th>FFMPEG Path</th>";
                    content += "        <th>Enabled</th>";
                    content += "        <th>Initialized</th>";
                    content += "    </tr>";
                    content += "    <tr>";
                    // The path comes from configuration, while the Enabled and Initialized columns
                    // report FFMPEGManager's runtime state, so the two can disagree.
                    content += "        <td>"+ Config.getTranscoderSettings().getFFMPEGPath() +"</td>";
                    content += "        <td>"+ FFMPEGManager.getIfEnabled() +"</td>";
                    content += "        <td>"+ FFMPEGManager.getIfInitialized() +"</td>";                  
                    content += "    </tr>";
                    content += "</table>";
                    content += "<br>";
                    
                    content += "<table>";
                    content += "    <tr>";
                    content += "        <th>FFMPEG Command</th>";
                    content += "    </tr>";
                    content += "    <tr>";
                    // The FFMPEG command gets its own one-column table because it can be too long
                    // to share a row with the other transcoder fields.
                    content += "        <td>"+ Config.getTranscoderSettings().getFFMPEGCommand()  +"</td>";                 
                    content += "    </tr>";
                    content += "</table>";
                    content += "<br>";
                    
                    content += "<table>";
                    content += "    <tr>";
                    content += "        <th>Preset name</th>";
                    content += "        <th>Suffix</th>";                    
                    content += "        <th>Video Width</th>";
                    content += "        <th>Video Height</th>";
                    content += "        <th>Video Bitrate</th>";
                    content += "        <th>Audio Bitrate</th>";
                    content += "        <th>CPU Usage Preset</th>";
                    content += "        <th>Encoding Profile</th>";
                    content += "        <th>Tune</th>";                    
                    content += "    </tr>";
                // One row per transcoder preset, fetched through the settings on every cell; an
                // empty preset list leaves only the header row.
                for(int i = 0; i < Config.getTranscoderSettings().getPresets().size(); i++){
                    content += "    <tr>";
                    content += "        <td>"+ Config.getTranscoderSettings().getPresets().get(i).getName() +"</td>";
                    content += "        <td>"+ Config.getTranscoderSettings().getPresets().get(i).getSuffix() +"</td>";                    
                    content += "        <td>"+ Config.getTranscoderSettings().getPresets().get(i).getVideoWidth() +"</td>";
                    content += "        <td>"+ Config.getTranscoderSettings().getPresets().get(i).getVideoHeight() +"</td>";
                    content += "        <td>"+ Config.getTranscoderSettings().getPresets().get(i).getVideoBitrate() +"</td>";
                    content += "        <td>"+ Config.getTranscoderSettings().getPresets().get(i).getAudioBitrate() +"</td>";
                    content += "        <td>"+ Config.getTranscoderSettings().getPresets().get(i).getCPUUsagePreset() +"</td>";                    
                    content += "        <td>"+ Config.getTranscoderSettings().getPresets().get(i).getEncodingProfile() +"</td>";                    
                    content += "        <td>"+ Config.getTranscoderSettings().getPresets().get(i).getTune() +"</td>";
                    content += "    </tr>";                    
                }                  
                    content += "</table>";
                    content += "<br>";
                    
                    
                // Closes the configuration body before the shared footer is appended.
                content += "<br><hr>";

                //build footer
                String footer = CPanelBuilder.buildFooter();

                //create final page
                final ByteBuffer answer = HTTPResponseBuilder.createPacket(header + content + footer, 200, HTTPContentType.TEXT_HTML);
                send(socketConnection, answer);

            }else{
                /*
                    Is not authorized
                */
                logger.warn("Unauthorized access: " + ipAddress  );
                ByteBuffer answer = HTTPResponseBuilder.createAuthPacket();
                socketConnection.send(answer);
            }

        }else if(socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS)){
            logger.warn("Unsupported protocol - sending error");
            onWebSocket(socketConnection);
        }else{
            logger.warn("Unsupported protocol - closing connection");
            socketConnection.close();
        }
    }
    
    /**
     * shows server load
     * @param socketConnection
     * @param parameters
     * @param address 
     */
    public static void serverloadAction(ISocketConnection socketConnection, HashMap<String,String> parameters, URLAddress address){

        // Same gate as the other actions; unlike them, the refusal branch below sends through the
        // base class helper rather than the connection directly.
        if(socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
            //check authorization
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();        
            String ipAddress = socketConnection.getTrueSocketAddress();
            if(Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress)){
                /*
                    Is authorized
                */

                //build header
                String header = CPanelBuilder.buildHeader("Storm Streaming Server :: Control Panel :: Server Load");

                //build page
                String content = CPanelBuilder.buildNavMenu("load");

                content += "<h1>Server load</h1>";
                content += "<hr>";
                
                    // CPU loads are read as percentages; they are printed as given and divided by
                    // 100 for the meter, whose value range is 0 to 1.
                    double cpuAverage = MetricAnalyser.getAverageCPULoad();
                    double cpuCurrent = MetricAnalyser.getCurrentCPULoad();
                    
                
                    content += "<h2>CPU</h2>";
        
                    content += "<table>";
                    content += "    <tr>";
                    content += "        <th>Current load</th>";
                    content += "        <th>Average load (60 seconds)</th>";                    
                    content += "    </tr>";
                    content += "    <tr>";
                    // The meter's low and high bounds of 0.3 and 0.7 split it into bands; for
                    // example a current load of 45.0 gives value 0.45, which falls between them.
                    content += "        <td><meter id=\"cpu_current\" low=\"0.3\" high=\"0.7\" value=\""+ (cpuCurrent/100.0) +"\">"+ cpuCurrent +"%</meter> "+ cpuCurrent +"%</td>";
                    content += "        <td><meter id=\"cpu_avarage\" low=\"0.3\" high=\"0.7\" value=\""+ (cpuAverage/100.0) +"\">"+ cpuAverage +"%</meter> "+ cpuAverage +"%</td>";                    
                   
             
                    content += "    </tr>";
                    content += "</table>";
                    content += "<br>";
                    
                    
                    //memory
                    String uomType = "MiB";
                    // Total memory is treated as bytes. The display unit switches to GiB only when
                    // it is at least 1.1 GiB; for example 8589934592 bytes is 8.0 and picks GiB,
                    // while exactly 1073741824 bytes is 1.0 and stays in MiB, shown as 1024.0.
                    double totalMemory = MetricAnalyser.getTotalMemory();
                    if(totalMemory / 1024 / 1024 / 1024 >= 1.1){
                        uomType = "GiB";
                    }
                    double averageMemory = MetricAnalyser.getAverageMemoryLoad();
                    double currentMemory = MetricAnalyser.getCurrentMemoryLoad();
                    // Percentages are taken from the raw byte values before unit conversion and
                    // rounding, so rounding never skews the meter; a total of zero yields Infinity
                    // or NaN here rather than an exception, because this is double arithmetic.
                    double currentMemPercent = currentMemory * 100 /totalMemory;
                    double averageMemPercent = averageMemory * 100 /totalMemory;
                   
                    // The switch scales all three values by the unit chosen above, keeping
                    // current, average and total in the same unit; the cases are the only two
                    // values uomType can hold.
                    switch(uomType){
                        case "MiB":
                            averageMemory = averageMemory / 1024 / 1024;
                            currentMemory = currentMemory / 1024 / 1024;
                            totalMemory = totalMemory / 1024 / 1024;
                        break;
                        case "GiB":
                            averageMemory = averageMemory / 1024 / 1024 / 1024;
                            currentMemory = currentMemory / 1024 / 1024 / 1024;
                            totalMemory = totalMemory / 1024 / 1024 / 1024;
                        break;
                    }
                    // Math.round(x*100)/100.0d keeps two decimals; for example 3.14159 becomes
                    // Math.round(314.159) = 314, then 3.14, and the 100.0d divisor keeps the
                    // result a double.
                    averageMemory = Math.round(averageMemory*100) / 100.0d;
                    currentMemory = Math.round(currentMemory*100) / 100.0d;
                    totalMemory = Math.round(totalMemory*100) / 100.0d;
                    
                    
                    content += "<h2>Memory</h2>";
        
                    content += "<table>";
                    content += "    <tr>";
                    content += "        <th>Current usage</th>";
                    content += "        <th>Average usage (60 seconds)</th>";
                    content += "    </tr>";
                    content += "    <tr>";
                    // The meter uses the unrounded percentage as a 0-1 value, and the text shows
                    // used over total in the chosen unit, for example 3.14/8.0 GiB.
                    content += "        <td><meter id=\"memory_current\" low=\"0.3\" high=\"0.7\" value=\""+ (currentMemPercent/100.0) +"\">"+ currentMemPercent +"%</meter> "+ currentMemory +"/"+ totalMemory +" "+ uomType +"</td>";
                    content += "        <td><meter id=\"memory_average\" low=\"0.3\" high=\"0.7\" value=\""+ (averageMemPercent/100.0) +"\">"+ averageMemPercent +"%</meter> "+ averageMemory +"/"+ totalMemory +" "+ uomType +"</td>";         
                    content += "    </tr>";
                    content += "</table>";
                    content += "<br>";
                    
                    
                    //bandwidth - incoming
                        double averageIncomingBandwidth = MetricAnalyser.getAverageIncomingBandwidth();
                        double currentIncomingBandwidth = MetricAnalyser.getCurrentIncomingBandwidth();
                        
                        content += "<h2>Incoming Bandwidth</h2>";
            
                        content += "<table>";
                        content += "    <tr>";
                        content += "        <th>Current usage</th>";
                        content += "        <th>Average usage (60 seconds)</th>";                    
                        content += "    </tr>";
                        content += "    <tr>";
                        content += "        <td>"+ currentIncomingBandwidth +"</td>";
                        content += "        <td>"+ averageIncomingBandwidth +"</td>";                 
                   
                 
                        content += "    </tr>";
                        content += "</table>";
                        content += "<br>";
                        
                    //bandwidth - outgoing
                        double averageOutgoingBandwidth = MetricAnalyser.getAverageOutgoingBandwidth();
                        // Outgoing bandwidth is read and shown the same way as incoming.
                        double currentOutgoingBandwidth = MetricAnalyser.getCurrentOutgoingBandwidth();
                        
                        content += "<h2>Outgoing Bandwidth</h2>";
            
                        content += "<table>";
                        content += "    <tr>";
                        content += "        <th>Current usage</th>";
                        content += "        <th>Average usage (60 seconds)</th>";                    
                        content += "    </tr>";
                        content += "    <tr>";
                        content += "        <td>"+ currentOutgoingBandwidth +"</td>";
                        content += "        <td>"+ averageOutgoingBandwidth +"</td>";                 
                   
                 
                        content += "    </tr>";
                        content += "</table>";
                        content += "<br>";
                        
                        
                    //threadpool
                    int readersTotalCount = ThreadPoolManager.getReaderThreads().size();
                    int readersCurrentActiveCount = MetricAnalyser.getCurrentReaderThreadCount();
                    int readersAverageActiveCount = MetricAnalyser.getAverageReaderThreadCount();
                    int readersAwaitingJobCount = 0;
                    // Multiplying by 100.0 moves the division into doubles so it is not truncated;
                    // for example 3 active of 8 gives 37.5, and a total of 0 gives Infinity or NaN
                    // instead of throwing.
                    double readersCurrentActivePercent = ( readersCurrentActiveCount * 100.0 / readersTotalCount );
                    double readersAverageActivePercent = ( readersAverageActiveCount * 100.0 / readersTotalCount );
                    
                    // Worker capacity and queue length are read from the live worker pool, while
                    // active counts come from MetricAnalyser.
                    int workersTotalCount = ThreadPoolManager.getWorkerThreads().getPoolSize();
                    int workersCurrentActiveCount = MetricAnalyser.getCurrentWorkerThreadCount();
                    int workersAverageActiveCount = MetricAnalyser.getAverageWorkerThreadCount();
                    int workersAwaitingJobCount = ThreadPoolManager.getWorkerThreads().getAwaitingJobsCount();
                    double workersCurrentActivePercent = ( workersCurrentActiveCount * 100.0 / workersTotalCount  );
                    double workersAverageActivePercent = ( workersAverageActiveCount * 100.0 / workersTotalCount  );
                    
                    // Sender figures are read the same way from the sender pool.
                    int sendersTotalCount = ThreadPoolManager.getSenderThreads().getPoolSize();
                    int sendersCurrentActiveCount = MetricAnalyser.getCurrentSenderThreadCount();
                    int sendersAverageActiveCount = MetricAnalyser.getAverageSenderThreadCount();
                    int sendersAwaitingJobCount = ThreadPoolManager.getSenderThreads().getAwaitingJobsCount();
                    double sendersCurrentActivePercent = ( sendersCurrentActiveCount * 100.0 / sendersTotalCount );
                    double sendersAverageActivePercent = ( sendersAverageActiveCount * 100.0 / sendersTotalCount );  
                        
                        content += "<h2>Thread pools</h2>";
                        content += "<table>";
                        content += "    <tr>";
                        content += "        <th>Threadpool Type</th>";
                        content += "        <th>Current usage</th>";
                        content += "        <th>Average usage (60 seconds)</th>";                    
                        content += "        <th>Awaiting tasks count</th>";
                        content += "        <th>Tasks/s</th>";                     
                        content += "    </tr>";
                        
                        content += "    <tr>";
                        content += "        <td><strong>Reader Threads</strong></td>";
                        // Each cell pairs a meter holding the fraction with a text label giving
                        // the percentage and the active/total count.
                        content += "        <td><meter id=\"reader_threads\" low=\"0.3\" high=\"0.7\" value=\""+ (readersCurrentActivePercent/100.0) +"\">"+ readersCurrentActivePercent +"%</meter> "+ readersCurrentActiveCount +"/"+ readersTotalCount +"</td>";
                        content += "        <td><meter id=\"reader_threads\" low=\"0.3\" high=\"0.7\" value=\""+ (readersAverageActivePercent/100.0) +"\">"+ readersAverageActivePercent +"%</meter> "+ readersAverageActiveCount +"/"+ readersTotalCount +"</td>";
                        content += "        <td>-</td>";                 
                        // Tasks per second for each pool come from MetricAnalyser's completed-jobs
                        // rate.
                        content += "        <td>"+ MetricAnalyser.getReaderCompletedJobsPerSecond() +"</td>";
                        content += "    </tr>";
                        
                        content += "    <tr>";
                        content += "        <td><strong>Work Threads</strong></td>";
                        content += "        <td><meter id=\"reader_threads\" low=\"0.3\" high=\"0.7\" value=\""+ (workersCurrentActivePercent/100.0) +"\">"+ workersCurrentActivePercent +"%</meter> "+ workersCurrentActiveCount +"/"+ workersTotalCount +"</td>";
                        content += "        <td><meter id=\"reader_threads\" low=\"0.3\" high=\"0.7\" value=\""+ (workersAverageActivePercent/100.0) +"\">"+ workersAverageActivePercent +"%</meter> "+ workersAverageActiveCount +"/"+ workersTotalCount +"</td>";
                        content += "        <td>"+ workersAwaitingJobCount +"</td>";                 
                        content += "        <td>"+ MetricAnalyser.getWorkerCompletedJobsPerSecond() +"</td>";
                        content += "    </tr>";
                        
                        content += "    <tr>";
                        content += "        <td><strong>Sender Threads</strong></td>";
                        content += "        <td><meter id=\"reader_threads\" low=\"0.3\" high=\"0.7\" value=\""+ (sendersCurrentActivePercent/100.0) +"\">"+ sendersCurrentActivePercent +"%</meter> "+ sendersCurrentActiveCount +"/"+ sendersTotalCount +"</td>";
                        content += "        <td><meter id=\"reader_threads\" low=\"0.3\" high=\"0.7\" value=\""+ (sendersAverageActivePercent/100.0) +"\">"+ sendersAverageActivePercent +"%</meter> "+ sendersAverageActiveCount +"/"+ sendersTotalCount +"</td>";
                        content += "        <td>"+ sendersAwaitingJobCount +"</td>";                 
                        content += "        <td>"+ MetricAnalyser.getSenderCompletedJobsPerSecond() +"</td>";
                        content += "    </tr>";
                   
                    content += "</table>";
                    
                    
                    
                // Closes the load page body before the shared footer.
                content += "<br><hr>";

                //build footer
                String footer = CPanelBuilder.buildFooter();

                //create final page
                final ByteBuffer answer = HTTPResponseBuilder.createPacket(header + content + footer, 200, HTTPContentType.TEXT_HTML);
                send(socketConnection, answer);

            }else{
                /*
                    Is not authorized
                */
                logger.warn("Unauthorized access: " + ipAddress  );
                ByteBuffer answer = HTTPResponseBuilder.createAuthPacket();
                send(socketConnection, answer);
            }

        }else if(socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS)){
            logger.warn("Unsupported protocol - sending error");
            onWebSocket(socketConnection);
        }else{
            logger.warn("Unsupported protocol - closing connection");
            socketConnection.close();
        }
    }
    
    /**
     * starts a dummy simulator on the "live" application
     * @param socketConnection
     * @param parameters
     * @param address 
     */
    public static void testAction(ISocketConnection socketConnection, HashMap<String,String> parameters, URLAddress address){

        // testAction has a side effect beyond rendering: on each authorized request it may start a
        // simulator on the "live" application.
        if(socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
            //check authorization
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();        
            String ipAddress = socketConnection.getTrueSocketAddress();
            if(Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress)){
                /*
                    Is authorized
                */

                //build header
                String header = CPanelBuilder.buildHeader("Storm Streaming Server :: Control Panel :: Server Info");

                //build page
                String content = CPanelBuilder.buildNavMenu("home");

                // The page reuses the Server Info title and the "home" menu entry, so the menu
                // highlights Home while this action runs.
                content += "<h1>Home</h1>";
                content += "<hr>";
                
                    content += "<h2>Dummy tester</h2>";
      
                content += "<br><hr>";
                
                CloudOriginApplication cloud;

                // The lookup result is cast to CloudOriginApplication; a null result passes the
                // cast and is handled below, but an application of another type registered as
                // "live" would make the cast throw a ClassCastException.
                cloud = (CloudOriginApplication) ApplicationManager.get("live");
		
                // The marker text and the simulator both depend on the application being found;
                // otherwise the page shows only the headings.
                if(cloud != null){
                    content += "Jest cloud<br>";
                    
                        // The new DummySimulator is not kept in any variable here and is created
                        // on every authorized request, so repeated requests create repeated
                        // instances against the same application.
                        new DummySimulator(cloud, 500, 100, 5, 12);
                }
                
                
                
                //build footer
                String footer = CPanelBuilder.buildFooter();

                //create final page
                final ByteBuffer answer = HTTPResponseBuilder.createPacket(header + content + footer, 200, HTTPContentType.TEXT_HTML);
                send(socketConnection, answer);

            }else{
                /*
                    Is not authorized
                */
                logger.warn("Unauthorized access: " + ipAddress  );
                ByteBuffer answer = HTTPResponseBuilder.createAuthPacket();
                socketConnection.send(answer);
            }

        }else if(socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS)){
            logger.warn("Unsupported protocol - sending error");
            onWebSocket(socketConnection);
        }else{
            logger.warn("Unsupported protocol - closing connection");
            socketConnection.close();
        }
    }
    
    /**
     * Renders the same Dummy tester page as testAction through the same protocol and authorization
     * gate, but never looks up an application or creates a simulator.
     */
    public static void test2Action(ISocketConnection socketConnection, HashMap<String,String> parameters, URLAddress address){

        if(socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
            //check authorization
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();        
            String ipAddress = socketConnection.getTrueSocketAddress();
            if(Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress)){
                /*
                    Is authorized
                */

                //build header
                String header = CPanelBuilder.buildHeader("Storm Streaming Server :: Control Panel :: Server Info");

                //build page
                String content = CPanelBuilder.buildNavMenu("home");

                content += "<h1>Home</h1>";
                content += "<hr>";
                
                    content += "<h2>Dummy tester</h2>";
      
                // With no tester content, the body holds only the headings and rules between the
                // menu and the footer.
                content += "<br><hr>";
                
                //build footer
                String footer = CPanelBuilder.buildFooter();

                //create final page
                final ByteBuffer answer = HTTPResponseBuilder.createPacket(header + content + footer, 200, HTTPContentType.TEXT_HTML);
                send(socketConnection, answer);

            }else{
                /*
                    Is not authorized
                */
                logger.warn("Unauthorized access: " + ipAddress  );
                ByteBuffer answer = HTTPResponseBuilder.createAuthPacket();
                socketConnection.send(answer);
            }

        }else if(socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS)){
            logger.warn("Unsupported protocol - sending error");
            onWebSocket(socketConnection);
        }else{
            logger.warn("Unsupported protocol - closing connection");
            socketConnection.close();
        }
    }
    
    
    /**
     * Sends an information that this action is not supported
     */
    private static void onWebSocket(ISocketConnection socketConnection){
        // The error is nested as a data object inside the packet, so the client receives
        // {"packetType":"error","data":{"description":"Action is not supported"}}.
        JSONObject dataBlock = new JSONObject();
        dataBlock.put("description", "Action is not supported");
        JSONObject packetBlock = new JSONObject();
        packetBlock.put("packetType", "error");
        packetBlock.put("data", dataBlock);
        
        // The JSON is sent as a string through the connection's own send, and the connection is
        // not closed afterwards.
        socketConnection.send(packetBlock.toString());
    }
}
