/*
 * Drives EncoderV2 with hand-built FLV packets and collects whatever it passes to its pipeline in
 * a list, to check which packets it releases and when. One test gives no frame rate in the
 * metadata, so the encoder must measure it; the other gives a fixed rate of 30.
 */
package com.nordara.storm.encoder;

import static org.junit.jupiter.api.Assertions.*;

import com.github.faucamp.simplertmp.amf.AmfNumber;
import com.github.faucamp.simplertmp.amf.AmfObject;
import com.nordara.media.muxer.IDataPipeline;
import com.nordara.media.muxer.containers.flv.iso.AbstractFLVPacket;
import com.nordara.media.muxer.containers.flv.iso.FLVAudio;
import com.nordara.media.muxer.containers.flv.iso.FLVVideo;
import com.nordara.media.muxer.containers.flv.metadata.RawMetaData;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EncoderV2Test {

    /**
     * Every video packet has the same body, and only the first byte and the timestamp vary: 0x17
     * where the tests want a key frame, 0x27 otherwise.
     */
    static FLVVideo video(int firstByte, int timestamp) {
        return new FLVVideo(ByteBuffer.wrap(new byte[]{(byte) firstByte, 1, 0, 0, 0, 0, 0, 0, 1, 0x41}), timestamp);
    }

    static FLVAudio audio(int timestamp) {
        return new FLVAudio(ByteBuffer.wrap(new byte[]{(byte) 0xAF, 1, 0x21, 0x10}), timestamp);
    }

    static EncoderV2 encoder(AmfObject onMetaData, List<AbstractFLVPacket> out) {
        // Only transportPacket records anything and onChunkCreation is ignored, so the list shows
        // the released packets in order.
        return new EncoderV2(new RawMetaData(onMetaData), new IDataPipeline() {
            public void transportPacket(AbstractFLVPacket flvPacket) {
                out.add(flvPacket);
            }

            public void onChunkCreation(ByteBuffer buffer) {
            }
        });
    }

    @Test
    void variableRateHoldsTheFirstPacketsUntilTheRateIsMeasuredAndAKeyFrameCame() {
        List<AbstractFLVPacket> out = new ArrayList<>();
        EncoderV2 encoder = encoder(new AmfObject(), out);

        FLVVideo first = video(0x17, 0);
        FLVAudio firstAudio = audio(0);
        encoder.push(first);
        encoder.push(firstAudio);
        // Frames every 40 ms from 40 to 1000 give 26 frames over one second, from which the
        // encoder measures 1000 / 40 = 25 fps.
        for (int timestamp = 40; timestamp <= 1000; timestamp += 40) {
            encoder.push(video(0x27, timestamp));
            encoder.push(audio(timestamp));
        }
        assertTrue(out.isEmpty(), "nothing before the rate is known and a key frame arrives");
        assertEquals(25, encoder.getFrameRateController().getCurrentFPS(), 1e-9);

        FLVVideo keyFrame = video(0x17, 1040);
        FLVAudio nextAudio = audio(1040);
        encoder.push(keyFrame);
        encoder.push(nextAudio);
        // The held first key frame and audio come out ahead of the new key frame, and the non-key
        // frames between them are not passed on.
        assertEquals(List.of(first, firstAudio, keyFrame, nextAudio), out);
    }

    @Test
    void fixedRateLetsTheFirstKeyFrameThrough() {
        AmfObject onMetaData = new AmfObject();
        onMetaData.properties.put("framerate", new AmfNumber(30));
        List<AbstractFLVPacket> out = new ArrayList<>();
        EncoderV2 encoder = encoder(onMetaData, out);

        FLVVideo keyFrame = video(0x17, 0);
        encoder.push(keyFrame);
        // With framerate set in onMetaData the rate is known at once, so the first key frame goes
        // straight through.
        assertEquals(30, encoder.getFrameRateController().getCurrentFPS());
        assertEquals(List.of(keyFrame), out);
    }
}
