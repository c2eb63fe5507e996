/*
 * Stand-in for the stream manager of the mylive RTMP server library
 * (com.midenor.mylive.server.manager), an outside library that no package registry serves.
 */
package com.midenor.mylive.server.manager;

/**
 * The streams an RTMPServer holds; the stand-in server takes in no stream, so it holds none.
 */
public class StreamManager {
}
