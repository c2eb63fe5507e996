/*
 * Stand-in for the AMF0 value classes of the simplertmp RTMP client library
 * (com.github.faucamp.simplertmp), which no package registry serves in this form.
 */
package com.github.faucamp.simplertmp.amf;

/**
 * An AMF0 value.
 */
public interface AmfData {
}
