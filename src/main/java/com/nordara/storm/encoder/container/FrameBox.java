/*
 * Holds a frame number together with the NAL boxes assigned to it, which are appended in order and
 * can be counted.
 */
package com.nordara.storm.encoder.container;

import java.util.ArrayList;

public class FrameBox {

    private final int number;
    private final ArrayList<NALBox> nalBoxList;

    public FrameBox(int number, ArrayList<NALBox> nalBoxList) {
        this.number = number;
        this.nalBoxList = nalBoxList;
    }

    public FrameBox(int number) {
        this.number = number;
        this.nalBoxList = new ArrayList<NALBox>();
    }

    public void addNALBox(NALBox nalBox) {
        this.nalBoxList.add(nalBox);
    }

    public int getNALCount() {
        // A null list passed to the first constructor counts as zero NALs.
        if (nalBoxList != null) {
            return nalBoxList.size();
        } else {
            return 0;
        }
    }
}
