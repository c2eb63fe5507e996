/*
 * Groups VideoMegaPacket objects that share one frame number, taken from the first packet given;
 * later packets are kept in insertion order only when their number matches.
 */
package com.nordara.storm.encoder.container;

import java.util.LinkedList;
import java.util.List;

public class FramePacket {

    private final int frameNum;
    private final List<VideoMegaPacket> list = new LinkedList<>();

    public FramePacket(VideoMegaPacket videoMegaPacket) {
        this.frameNum = videoMegaPacket.getFrameNumber();
        list.add(videoMegaPacket);
    }

    /**
     *
     * @param videoMegaPacket
     * @return true if success, false if frameNumbers do not match
     */
    public boolean add(VideoMegaPacket videoMegaPacket) {
        // A packet with another number is not stored, so the caller must start a new FramePacket
        // for it.
        if (videoMegaPacket.getFrameNumber() == this.frameNum) {
            list.add(videoMegaPacket);
            return true;
        }
        return false;
    }

    public VideoMegaPacket get(int index) {
        return list.get(index);
    }

    public List<VideoMegaPacket> getAllPackets() {
        // Returns the live list, so changes made through it change this packet.
        return list;
    }

    public int getFrameNum() {
        return frameNum;
    }

}
