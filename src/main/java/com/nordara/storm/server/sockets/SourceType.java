/*
 * Kind of source connection, and RTMPClient reports RTMP_CLIENT.
 */
package com.nordara.storm.server.sockets;

public enum SourceType {

	RTMP_SERVER, RTMP_CLIENT
}
