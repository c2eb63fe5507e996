/*
 * Maps caller frame numbers to numbers drawn from a counter that wraps at maxFrameNumber, reusing
 * a stored mapping for a key already seen until restart clears the map.
 */
package com.nordara.storm.encoder;

import java.util.HashMap;

public class FrameController {

    private final HashMap<Integer,Integer> frameAllocation;

    private int currFrameNumber;
    private int maxFrameNumber;


    public FrameController(int maxFrameNumber){
        frameAllocation = new HashMap<>();

        this.maxFrameNumber = maxFrameNumber;
        currFrameNumber = 0;

    }

    /**
     * maxFrameNumber stays 0 here until setMaxFrameNumber or restart(int), so each new key other
     * than -1 maps to 0.
     */
    public FrameController(){

        frameAllocation = new HashMap<>();
        currFrameNumber = 0;
    }

    /**
     * The argument -1 always draws a fresh number, wrapping to 1. Any other key returns its stored
     * number or draws a new one, wrapping to 0. With max 3 and the counter at 3, a new key 7 gets
     * 0.
     */
    public int getNextFrameNumber(int currFrameNumber){



        if(currFrameNumber == -1){

                this.currFrameNumber++;

                if (this.currFrameNumber > this.maxFrameNumber) {
                    this.currFrameNumber = 1;
                }

                frameAllocation.put(currFrameNumber, this.currFrameNumber);

                return this.currFrameNumber;
        }

            Integer existingAllocation = frameAllocation.get(currFrameNumber);

            if (existingAllocation != null) {

                return existingAllocation;

            } else {
                ++this.currFrameNumber;

                if (this.currFrameNumber > this.maxFrameNumber) {
                    this.currFrameNumber = 0;
                }

                frameAllocation.put(currFrameNumber, this.currFrameNumber);

                return this.currFrameNumber;

            }

    }

    public void setMaxFrameNumber(int maxFrameNumber){
        this.maxFrameNumber = maxFrameNumber;
    }


    public void restart() {
        currFrameNumber = 0;
        frameAllocation.clear();
    }

    public void restart(int maxFrameNumber) {
        currFrameNumber = 0;
        this.maxFrameNumber = maxFrameNumber;
        frameAllocation.clear();
    }
}
