package com.nordara.rtmp;

import com.midenor.mylive.server.RTMPServer;
import com.midenor.mylive.server.manager.StreamManager;

//Main Server
public class StormRTMPServer {

	public static StormRTMPServer ref;
	StreamManager streamManager;
	
	public StormRTMPServer(String host, int port)
	{
		// Set before run() is called, so anything reached during startup can already find this
		// instance.
		this.ref = this;		
		// this is the main application class
		// it bootstraps and starts the application
		this.streamManager = new StreamManager();
		RTMPServer server = new RTMPServer(host, port, streamManager, 100);

		// Failures are only printed, and construction still completes.
		try {
			server.run();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public StreamManager getStreamManager() {
		return this.streamManager;
	}
	
}
