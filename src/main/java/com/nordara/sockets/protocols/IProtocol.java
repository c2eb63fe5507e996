/*
 * Contract for a subprotocol: decides on an offered protocol string, reports its own and copies
 * itself.
 */
package com.nordara.sockets.protocols;

public interface IProtocol {
    boolean acceptProvidedProtocol(String inputProtocol);

    String getProvidedProtocol();

    IProtocol copyInstance();

    String toString();
}
