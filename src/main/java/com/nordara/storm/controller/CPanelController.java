/*
 * Registers the control-panel routes, mapping each path pattern to a named static action on one of
 * the CP classes. Colon-prefixed parts such as ":appName", ":streamName" and ":taskID" are
 * placeholders taken from the request URL. Some fixed paths have the same shape as a placeholder
 * route, for example "/cpanel/applications/app-list" also fits "/cpanel/applications/:appName";
 * which action answers such a URL depends on SmartRouter's matching, and here the fixed route is
 * added first. The file also has a helper that sends a JSON error packet over a WebSocket
 * connection.
 */
package com.nordara.storm.controller;

import com.nordara.sockets.ISocketConnection;
import com.nordara.storm.cpanel.CPApplication;
import com.nordara.storm.cpanel.CPBase;
import com.nordara.storm.cpanel.CPCluster;
import com.nordara.storm.cpanel.CPLicense;
import com.nordara.storm.cpanel.CPTranscoding;
import com.nordara.storm.cpanel.CPVideoStream;
import com.nordara.urlrouter.SmartRouter;
import com.nordara.urlrouter.URLScheme;

import org.apache.logging.log4j.LogManager;
import org.json.JSONObject;

public class CPanelController extends AbstractController implements ITrafficController{
    
    public static void initialize(SmartRouter router) {
        // The logger is obtained under DefaultController's name, so messages written through it
        // are labelled with that class.
        logger = LogManager.getLogger(DefaultController.class);
        // All routes are added in one try block: if any addRoute throws, the exception is printed
        // and every later route stays unregistered, while earlier ones remain in place.
        try {
            // The two test routes go to CPBase, the same class that handles the control-panel
            // home, server load and configuration pages.
            router.addRoute(new URLScheme("/test",CPBase.class,"testAction"));
            router.addRoute(new URLScheme("/test2",CPBase.class,"test2Action"));
            //CPanel home
            router.addRoute(new URLScheme("/cpanel",CPBase.class,"homeAction"));
            //SERVER LOAD
            router.addRoute(new URLScheme("/cpanel/server-load",CPBase.class,"serverloadAction"));
            //Configuration
            router.addRoute(new URLScheme("/cpanel/configuration",CPBase.class,"configurationAction"));
            //Applications
            router.addRoute(new URLScheme("/cpanel/applications",CPApplication.class,"appsInfoAction"));
            //Application List
            router.addRoute(new URLScheme("/cpanel/applications/app-list",CPApplication.class,"appListAction"));
            //Specific Application
            router.addRoute(new URLScheme("/cpanel/applications/:appName",CPApplication.class,"appInfoAction"));
            //Specific App Settings
            router.addRoute(new URLScheme("/cpanel/applications/:appName/settings",CPApplication.class,"appSettingsAction"));
            //Specific App Stream List
            router.addRoute(new URLScheme("/cpanel/applications/:appName/stream-list",CPApplication.class,"appStreamListAction"));
            //Specific App Create Stream
            router.addRoute(new URLScheme("/cpanel/applications/:appName/create-stream",CPApplication.class,"appCreateStreamAction"));
            //Specific App Pull Stream
            router.addRoute(new URLScheme("/cpanel/applications/:appName/pull-stream",CPApplication.class,"appCreatePullStreamAction"));
            //Specific Stream
            router.addRoute(new URLScheme("/cpanel/applications/:appName/streams/:streamName",CPVideoStream.class,"streamInfoAction"));
            //Specific Stream Preview
            router.addRoute(new URLScheme("/cpanel/applications/:appName/streams/:streamName/preview",CPVideoStream.class,"streamPreviewAction"));
            //Specific Stream Metadata
            router.addRoute(new URLScheme("/cpanel/applications/:appName/streams/:streamName/metadata",CPVideoStream.class,"streamMetadataAction"));
            //Specific Stream Time Range
            router.addRoute(new URLScheme("/cpanel/applications/:appName/streams/:streamName/timerange",CPVideoStream.class,"timeRangeAction"));
            //Specific Stream Connected users
            router.addRoute(new URLScheme("/cpanel/applications/:appName/streams/:streamName/connections",CPVideoStream.class,"connectionsAction"));
            //Push Broadcast on Stream
            router.addRoute(new URLScheme("/cpanel/applications/:appName/streams/:streamName/push",CPVideoStream.class,"pushAction"));
            
            // Transcoding has a list page and a per-task page selected by the ":taskID"
            // placeholder.
            router.addRoute(new URLScheme("/cpanel/transcoding",CPTranscoding.class,"transcodingAction"));
            router.addRoute(new URLScheme("/cpanel/transcoding/:taskID",CPTranscoding.class,"taskInfoAction"));
            //Cluster
            router.addRoute(new URLScheme("/cpanel/cluster",CPCluster.class,"motherInfoAction"));
            // These cluster pages use fixed last segments, unlike the application and stream
            // routes above, which take names from placeholders.
            router.addRoute(new URLScheme("/cpanel/cluster/app-list",CPCluster.class,"appListAction"));
            router.addRoute(new URLScheme("/cpanel/cluster/stream-list",CPCluster.class,"streamListAction"));
            
            //License Manager
            router.addRoute(new URLScheme("/cpanel/license",CPLicense.class,"licenseAction"));
        }catch(Exception e) {
            e.printStackTrace();
        } 
    }
    
    /**
     * Sends {"packetType":"error","data":{"description":"Action is not supported"}} as a single
     * text message and leaves the connection open.
     */
    private static void onWebSocket(ISocketConnection socketConnection) {
        JSONObject dataBlock = new JSONObject();
        dataBlock.put("description", "Action is not supported");
        
        JSONObject packetBlock = new JSONObject();
        packetBlock.put("packetType","error");
        packetBlock.put("data", dataBlock);
       
        socketConnection.send(packetBlock.toString());
    }
}
