/*
 * Receives the RTMP connection's lifecycle callbacks and reports each one only by printing a short
 * marker line to standard output. The failure callback prints the same marker whatever reason it
 * is given.
 */
package com.nordara;

import net.midezo.rtmp.ConnectCheckerRtmp;

public class CheckerRtmpImpl implements ConnectCheckerRtmp {

    @Override
    public void onConnectionSuccessRtmp() {
        System.out.println("--> success");
    }

    @Override
    public void onConnectionFailedRtmp(final String reason) {
        System.out.println("--> fail");
    }

    @Override
    public void onDisconnectRtmp() {
        System.out.println("--> disconnect");
    }

    @Override
    public void onAuthErrorRtmp() {
        System.out.println("--> auth-error");
    }

    @Override
    public void onAuthSuccessRtmp() {
        System.out.println("--> auth-success");
    }
}
