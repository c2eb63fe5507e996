package com.nordara.storm.streaming.containers.types;

/**
 * Video codec of an FLV video tag: the low nibble of the first byte, or the FourCC of an
 * extended header.
 */
public enum VideoCodecType {
    JPEG,
    SORENSON_H263,
    SCREEN_VIDEO,
    ON2P6,
    ON2VP6A,
    SCREEN_VIDEO2,
    AVC_H264,
    HEVC_H265,
    AV1,
    VP9,
    UNKNOWN
}
