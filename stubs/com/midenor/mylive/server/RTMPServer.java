/*
 * Stand-in for the RTMP server of the mylive RTMP server library (com.midenor.mylive.server),
 * an outside library that no package registry serves. It binds and accepts, and no more: it
 * speaks no RTMP.
 */
package com.midenor.mylive.server;

import com.midenor.mylive.server.manager.StreamManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on a host and port ("*" for all interfaces) and accepts connections until the program
 * is stopped; each accepted connection is closed again.
 */
public class RTMPServer {

    private final String host;
    private final int port;
    private final StreamManager streamManager;
    private final int backlog;

    public RTMPServer(String host, int port, StreamManager streamManager, int backlog) {
        this.host = host;
        this.port = port;
        this.streamManager = streamManager;
        this.backlog = backlog;
    }

    /**
     * Binds and accepts on the calling thread; it returns only when binding or accepting fails.
     */
    public void run() throws Exception {
        try (ServerSocket serverSocket = new ServerSocket()) {
            serverSocket.bind(host.equals("*") ? new InetSocketAddress(port) : new InetSocketAddress(host, port), backlog);
            while (true) {
                Socket socket = serverSocket.accept();
                try {
                    socket.close();
                } catch (IOException e) {
                    // the connection is gone either way
                }
            }
        }
    }
}
