package com.nordara.media.muxer;

import java.util.ArrayList;

/**
 * Packets cached by MP4Muxer, in arrival order.
 */
public class MP4PacketCollection extends ArrayList<MP4CachedPacket> {
}
