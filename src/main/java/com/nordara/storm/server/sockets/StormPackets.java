package com.nordara.storm.server.sockets;

/**
 * Packet ids of the player and cluster protocol that the server sends (as "packetID" of a JSON
 * packet). The cluster client reads the first three under these exact values.
 */
public class StormPackets {
    public static final String SERVER_HANDSHAKE_PACKET = "serverHandshake";
    public static final String APPLICATION_DATA = "appData";
    public static final String AUTH_RESULT_PACKET = "appAuthResultPacket";
    public static final String SUBSCRIPTION_RESULT_PACKET = "subscriptionResultPacket";
    public static final String SUBSCRIPTION_UPDATE_PACKET = "subscriptionUpdatePacket";
    public static final String PLAY_RESULT_PACKET = "playResultPacket";
    public static final String PLAYBACK_METADATA = "playbackMetadata";
    public static final String PLAYBACK_PROGRESS = "playbackProgress";
    public static final String PLAYBACK_STOP_PACKET = "playbackStopPacket";
    public static final String PLAYBACK_LINKING_PACKET = "playbackLinkingPacket";
}
