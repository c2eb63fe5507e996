/*
 * Stand-in for the AMF0 value classes of the simplertmp RTMP client library
 * (com.github.faucamp.simplertmp), which no package registry serves in this form.
 */
package com.github.faucamp.simplertmp.amf;

/**
 * An AMF0 string.
 */
public class AmfString implements AmfData {

    private final String value;

    public AmfString(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
