/*
 * Answers simple status requests on a socket connection. push maps a command string to a text or
 * HTML body and hands it to HTTPAnswerer, which sends it with status 200; any other command gets
 * the 404 answer instead. getInstance keeps one shared instance in a static field and creates it
 * on the first call.
 */
package com.nordara.storm.server.http;

import com.nordara.sockets.ISocketConnection;
import com.nordara.storm.server.StreamingServerCore;

public class DockerController {
	
	private static DockerController ref;
	
	private final StreamingServerCore serverCore;
	
	/**
	 * serverCore is used only when the first instance is created; later calls return the stored
	 * instance and ignore the argument.
	 */
	public static DockerController getInstance(StreamingServerCore serverCore) {
      	DockerController controller = null;
        if (ref == null) {
            controller = new DockerController(serverCore);
            ref = controller;
        } else {
            controller = ref;
        }
        return controller;
    }
    
    public DockerController(StreamingServerCore serverCore) {
    	this.serverCore = serverCore;
	}

	public void push(ISocketConnection conn, String command) {
		String output = "";
		// A null command makes this String switch throw NullPointerException before any answer is
		// sent.
		switch (command) {
		case "healthcheck":
			output += "StormStream Server Status: Running";
			break;
		case "info":
			output += "<p>StormStream Server</p>";
			output += "<ol>";
			output += "<li>Version: 1.2.3</li>";
			output += "<li>Branch: Main</li>";
			output += "</ol>";
			output += "<p>System</p>";
			output += "<ol>";
			// These values describe the JVM and host this server is running on.
			output += "<li>Architecture: "+System.getProperty("os.arch")+"</li>";
			output += "<li>System name: "+System.getProperty("os.name")+"</li>";
			output += "<li>System version: "+System.getProperty("os.version")+"</li>";
			output += "<li>Runtime version: "+Runtime.version()+"</li>";
			output += "</ol>";
			break;
		default:
			HTTPAnswerer.answerWith404(conn);
			// Returning here keeps the 404 as the only response; falling through would also send a
			// 200.
			return;
		}
		HTTPAnswerer.answer(conn, output);
	}
}
