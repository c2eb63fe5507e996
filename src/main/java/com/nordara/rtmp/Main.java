/*
 * Boots the RTMP server on port 1935 by constructing StormRTMPServer.
 */
package com.nordara.rtmp;

//Main Server
public class Main {

	public static void main(String[] args)
	{
		StormRTMPServer server = new StormRTMPServer("*",1935);
	}
}
