/*
 * Lists video frame kinds, from keyframes to info frames, plus UNKNOWN.
 */
package com.nordara.media.muxer.codecs.video;

public enum VideoFrameType {
    KEYFRAME,
    INTERFRAME,
    DISPOSABLE_INTERFRAME,
    GENERATED_KEYFRAME,
    VIDEO_INFO,
    UNKNOWN
}
