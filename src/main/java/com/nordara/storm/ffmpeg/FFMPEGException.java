package com.nordara.storm.ffmpeg;

/**
 * A transcoding task could not be set up.
 */
public class FFMPEGException extends Exception {
    public FFMPEGException(String message) {
        super(message);
    }
}
