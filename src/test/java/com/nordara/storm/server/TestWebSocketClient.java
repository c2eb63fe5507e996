/*
 * Makes AbstractWebSocketClient usable in tests by answering each wrapper, application, listener
 * and event method with null, false or nothing. Subclasses such as WebSocketTest.Client supply the
 * callbacks that receive messages.
 */
package com.nordara.storm.server;

import com.nordara.sockets.ISocketApplication;
import com.nordara.sockets.ISocketListener;
import com.nordara.sockets.ISocketWrapper;
import com.nordara.sockets.client.AbstractWebSocketClient;
import com.nordara.sockets.events.ISocketEventHandler;
import com.nordara.sockets.events.SocketEventType;

import java.net.URI;

/**
 * A WebSocket client of the tests: nothing is attached to it, as to the project's own clients.
 */
public abstract class TestWebSocketClient extends AbstractWebSocketClient {

    public TestWebSocketClient(URI uri) {
        super(uri);
    }

    @Override
    public ISocketListener getSocketListener() {
        // Returns null, so the client has no socket listener; hasSocketApplication returns false
        // to match getSocketApplication's null.
        return null;
    }

    @Override
    public void addEventListener(SocketEventType event, ISocketEventHandler handler) {
    }

    @Override
    public void dispatchEvent(SocketEventType event) {
    }

    @Override
    public ISocketApplication getSocketApplication() {
        return null;
    }

    @Override
    public boolean hasSocketApplication() {
        return false;
    }

    @Override
    public void setSocketApplication(ISocketApplication socketApplication) {
    }

    @Override
    public void attachSocketWrapper(ISocketWrapper socketWrapper) {
    }

    @Override
    public void acceptConnection() {
    }

    @Override
    public ISocketWrapper getSocketWrapper() {
        return null;
    }
}
