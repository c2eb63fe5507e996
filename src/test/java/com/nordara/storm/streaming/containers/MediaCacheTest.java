/*
 * Checks MediaCache on hand-built FLV packets: which packets it keeps as sequence headers, last
 * key frame and frames after that key frame, what clear() empties, and how its frame-rate analyser
 * moves from the declared rate to a measured one and back after clear(). video() and audio() build
 * minimal payloads whose leading bytes select the packet kind, and the tests only pass those
 * values through.
 */
package com.nordara.storm.streaming.containers;

import static org.junit.jupiter.api.Assertions.*;

import com.nordara.storm.streaming.containers.flv.FLVAudioPacket;
import com.nordara.storm.streaming.containers.flv.FLVVideoPacket;

import java.nio.ByteBuffer;
import java.util.List;

import org.junit.jupiter.api.Test;

class MediaCacheTest {

    static FLVVideoPacket video(int firstByte, int avcPacketType, int timestamp) {
        return new FLVVideoPacket(ByteBuffer.wrap(new byte[]{(byte) firstByte, (byte) avcPacketType, 0, 0, 0, 0, 0, 0, 1, 0x65}), timestamp, 0);
    }

    static FLVAudioPacket audio(int aacPacketType, int timestamp) {
        return new FLVAudioPacket(ByteBuffer.wrap(new byte[]{(byte) 0xAF, (byte) aacPacketType, 0x12, 0x10}), timestamp, 0);
    }

    @Test
    void keepsTheSequenceHeadersAndTheGroupSinceTheLastKeyFrame() {
        MediaCache cache = new MediaCache();
        FLVVideoPacket videoHeader = video(0x17, 0, 0);
        FLVAudioPacket audioHeader = audio(0, 0);
        cache.add(videoHeader);
        cache.add(audioHeader);
        cache.add(video(0x17, 1, 0));
        cache.add(audio(1, 10));
        // Packets before the second key frame; the assertions below show none of them remain once
        // it arrives.
        cache.add(video(0x27, 1, 40));

        FLVVideoPacket keyFrame = video(0x17, 1, 80);
        FLVAudioPacket audioAfter = audio(1, 90);
        FLVVideoPacket frameAfter = video(0x27, 1, 120);
        // A new key frame replaces the old one and restarts the intermediate list, which then
        // holds only later packets.
        cache.add(keyFrame);
        cache.add(audioAfter);
        cache.add(frameAfter);

        assertSame(videoHeader, cache.getVideoSeqHeader());
        assertSame(audioHeader, cache.getAudioSeqHeader());
        assertSame(keyFrame, cache.getLastKeyFrame());
        assertEquals(List.of(audioAfter, frameAfter), cache.getIntermediateFrames());
        // Follows the newest packet, 120.
        assertEquals(120, cache.getLastFrameTimestamp());

        cache.clear();
        assertNull(cache.getVideoSeqHeader());
        assertNull(cache.getLastKeyFrame());
        assertTrue(cache.getIntermediateFrames().isEmpty());
    }

    @Test
    void measuresTheFrameRateOnceASecondOfFramesHasArrived() {
        MediaCache cache = new MediaCache();
        StreamMetaData metaData = new StreamMetaData();
        metaData.setFrameRate(25);
        cache.addMetaData(metaData);

        // Twenty frames 50 apart, timestamps 0 to 950: less than a second of span, so the declared
        // 25 is still reported.
        for (int timestamp = 0; timestamp < 1000; timestamp += 50) {
            cache.add(video(timestamp == 0 ? 0x17 : 0x27, 1, timestamp));
        }
        assertEquals(25, cache.getFPSAnalyser().getCurrentFPS(), "the declared rate until a second has passed");
        // The frame at 1000 completes a second; with frames 50 apart the measured rate is 20.
        cache.add(video(0x27, 1, 1000));
        cache.add(video(0x17, 0, 1000));
        assertEquals(20, cache.getFPSAnalyser().getCurrentFPS(), 1e-9);

        // a restarted source measures anew
        cache.clear();
        cache.add(video(0x17, 1, 0));
        cache.add(video(0x27, 1, 40));
        // Reports 25 again, not the earlier measured 20.
        assertEquals(25, cache.getFPSAnalyser().getCurrentFPS());
    }
}
