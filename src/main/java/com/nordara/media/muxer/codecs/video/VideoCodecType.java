/*
 * Lists the video codec kinds, with UNKNOWN for any other value.
 */
package com.nordara.media.muxer.codecs.video;

public enum VideoCodecType {
	JPEG,         
	H263,         
	H264, 
	SCREEN_VIDEO,
	ON2P6,         
	ON2VP6A,     
    SCREEN_VIDEO2,
	UNKNOWN
}
