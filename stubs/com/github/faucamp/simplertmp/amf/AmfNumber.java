/*
 * Stand-in for the AMF0 value classes of the simplertmp RTMP client library
 * (com.github.faucamp.simplertmp), which no package registry serves in this form.
 */
package com.github.faucamp.simplertmp.amf;

/**
 * An AMF0 number, a 64-bit floating-point value.
 */
public class AmfNumber implements AmfData {

    private final double value;

    public AmfNumber(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }

    /**
     * Whole numbers are written without a fraction, so a time scale of 90000 reads "90000".
     */
    @Override
    public String toString() {
        return (value == Math.rint(value) && !Double.isInfinite(value)) ? Long.toString((long) value) : Double.toString(value);
    }
}
