package com.nordara.media.muxer;

/**
 * Stages of MP4Muxer: waiting for every track's initialization data, ready to write the
 * header, writing fragments, and closed.
 */
public enum MP4MuxerState {
    NEED_HEADER_DATA,
    CAN_GENERATE_HEADER,
    MAIN_PACKETS,
    CLOSED
}
