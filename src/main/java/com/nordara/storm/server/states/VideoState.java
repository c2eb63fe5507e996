/*
 * Six states a video can be in; no transition rules are defined here.
 */
package com.nordara.storm.server.states;

public enum VideoState { 
	INITIATED, 
	CONNECTED,
	STREAMING, 
	CLOSED,
	NOT_FOUND, 
	STARTED 
}
