/*
 * Checks how StreamMetaData.parse turns an onMetaData map into typed fields: first a full map as
 * an encoder sends it, then one with codec names, conflicting channel hints and missing keys to
 * show the defaults. Numbers are put in as Double, as AMF0 numbers are decoded.
 */
package com.nordara.storm.streaming.containers;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

class StreamMetaDataTest {

    @Test
    void parsesAnFFmpegOnMetaData() {
        HashMap<String, Object> onMetaData = new HashMap<>();
        onMetaData.put("duration", 0.0);
        onMetaData.put("width", 1280.0);
        onMetaData.put("height", 720.0);
        onMetaData.put("videodatarate", 2500.0);
        onMetaData.put("framerate", 29.97);
        onMetaData.put("videocodecid", 7.0);
        onMetaData.put("audiodatarate", 128.0);
        onMetaData.put("audiosamplerate", 48000.0);
        onMetaData.put("audiosamplesize", 16.0);
        onMetaData.put("stereo", false);
        onMetaData.put("audiocodecid", 10.0);
        onMetaData.put("encoder", "Lavf59.27.100");

        StreamMetaData metaData = new StreamMetaData();
        metaData.parse(onMetaData);

        assertEquals(1280, metaData.getWidth());
        assertEquals(720, metaData.getHeight());
        assertEquals(2500, metaData.getVideoDataRate());
        // The frame rate keeps its fraction.
        assertEquals(29.97, metaData.getFrameRate());
        assertTrue(metaData.isFrameRateSpecified());
        assertEquals(7, metaData.getVideoCodecID());
        assertEquals("H.264", metaData.getVideoCodec());
        assertEquals(128, metaData.getAudioDataRate());
        assertEquals(48000, metaData.getAudioSampleRate());
        assertEquals(16, metaData.getAudioSampleSize());
        assertEquals(1, metaData.getAudioChannels(), "stereo false is one channel");
        assertEquals(10, metaData.getAudioCodecID());
        assertEquals("AAC", metaData.getAudioCodec());
        assertEquals("Lavf59.27.100", metaData.getEncoderName());
    }

    @Test
    void codecNamesAndAbsentKeysGetUsableValues() {
        HashMap<String, Object> onMetaData = new HashMap<>();
        // Codec ids given as four-character names rather than numbers.
        onMetaData.put("videocodecid", "hvc1");
        onMetaData.put("audiocodecid", "mp4a");
        onMetaData.put("audiochannels", 2.0);
        onMetaData.put("stereo", false);
        // A zero frame rate counts as not specified and gives 30.
        onMetaData.put("framerate", 0.0);

        StreamMetaData metaData = new StreamMetaData();
        metaData.parse(onMetaData);

        assertEquals(0x68766331, metaData.getVideoCodecID());
        assertEquals("H.265", metaData.getVideoCodec());
        // "mp4a" yields audio codec id 10, the same as the numeric id in the first test.
        assertEquals(10, metaData.getAudioCodecID());
        assertEquals(2, metaData.getAudioChannels(), "an explicit channel count wins over the stereo flag");
        assertFalse(metaData.isFrameRateSpecified());
        assertEquals(30, metaData.getFrameRate());
        // Absent sample rate and size default to 44100 and 16.
        assertEquals(44100, metaData.getAudioSampleRate());
        assertEquals(16, metaData.getAudioSampleSize());
    }
}
