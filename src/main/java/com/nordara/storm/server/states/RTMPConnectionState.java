/*
 * Three states an RTMP connection can report: not connected, stream not found, stream ended.
 */
package com.nordara.storm.server.states;

public enum RTMPConnectionState { 
	NOT_CONNECTED, 
	STREAM_NOT_FOUND,
	STREAM_ENDED
}
