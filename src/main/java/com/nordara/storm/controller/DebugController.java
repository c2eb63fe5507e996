/*
 * Serves a debug page at "/debug" whose inline script opens a WebSocket to "/latency" and shows
 * the milliseconds until it opens. latencyAction holds each WebSocket handshake for 2000 ms before
 * accepting it, so the figure shown includes that wait on top of network and page time. A plain
 * HTTP request to "/latency" gets a 500 page, and other protocols are only logged.
 */
package com.nordara.storm.controller;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.http.builders.HTTPResponseBuilder;
import com.nordara.sockets.protocols.websockets.enums.HTTPContentType;
import com.nordara.storm.cpanel.builder.CPanelBuilder;
import com.nordara.urlrouter.SmartRouter;
import com.nordara.urlrouter.URLAddress;
import com.nordara.urlrouter.URLScheme;

import java.nio.ByteBuffer;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;

public class DebugController extends AbstractController implements ITrafficController {
    
    /**
     * If the first addRoute throws, the exception is printed and "/latency" is never registered.
     */
    public static void initialize(SmartRouter router) {
        logger = LogManager.getLogger(DebugController.class);
        try {   
            router.addRoute(new URLScheme("/debug",DebugController.class,"htmlAction"));
            router.addRoute(new URLScheme("/latency",DebugController.class,"latencyAction"));
            
        }catch(Exception e) {
            e.printStackTrace();
        } 
    }
    
    public static void htmlAction(ISocketConnection socketConnection,HashMap<String, String> parameters,URLAddress address) {
        if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)){
            
            String header = CPanelBuilder.buildHeader("Debug");
            
            String content = "<h1>Debug</h1><hr><p>Latency: <span id=\"latency\">connecting...</span></p>"
                           + "<script>var start = Date.now();"
                           + "var socket = new WebSocket((location.protocol == \"https:\" ? \"wss://\" : \"ws://\") + location.host + \"/latency\");"
                           + "socket.onopen = function() { document.getElementById(\"latency\").textContent = (Date.now() - start) + \" ms\"; socket.close(); };"
                           + "socket.onerror = function() { document.getElementById(\"latency\").textContent = \"connection failed\"; };</script>";
            
            String footer = CPanelBuilder.buildFooter();
            
            ByteBuffer answer = HTTPResponseBuilder.createPacket(
                              header+content+footer,
                              200,
                              HTTPContentType.TEXT_HTML);
            send(socketConnection,answer);
        }else{
            // Requests that are not HTTP, WebSocket included, are only logged and get no answer
            // here.
            logger.info("Unknown protocol requesting: "+address.toString());
        }
    }
    
    //debug components  
    public static void latencyAction(ISocketConnection socketConnection,HashMap<String, String> parameters,URLAddress address){
        if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS)) {
            try {               
                // Blocks the calling thread for 2000 ms. If the sleep is interrupted, the
                // exception is swallowed and acceptConnection is skipped, so this method never
                // accepts that handshake.
                Thread.sleep(2000);
                socketConnection.acceptConnection();
            }catch(Exception e) {
                
            }
        }else if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)){
            
            String header = CPanelBuilder.buildHeader("Incorrect Request Type");
            
            String content = "<h1>Incorrect Request Type: 500</h1><hr>";
            
            String footer = CPanelBuilder.buildFooter();
            
            ByteBuffer answer = HTTPResponseBuilder.createPacket(
                              header+content+footer,
                              500,
                              HTTPContentType.TEXT_HTML);
            send(socketConnection,answer);
        }else{
            logger.info("Unknown protocol requesting: "+address.toString());
        }
    }
    
    
}
