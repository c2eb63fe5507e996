/*
 * Starts an RTMP dump of a fixed URL and stream name, then builds a WSDumper, printing a marker if
 * that throws.
 */
package com.nordara;

public class Main {

    public static void main(String[] args) {
	    System.out.println("abcdef");
        new RTMPDumper("rtmp://cdn.stream.example:1935/live","test");

        try {
            WSDumper wsdumper = new WSDumper();
        } catch (Exception ex) {
            System.out.println("abcdef");
        }
    }
}
