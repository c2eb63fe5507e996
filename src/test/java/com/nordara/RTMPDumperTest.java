/*
 * End-to-end test of RTMPDumper against a running server. ffmpeg publishes five seconds of
 * generated H.264 and AAC as FLV to application "live" under key "test". Once the stream and its
 * metadata show up, a dumper plays it back, and its chunk callback appends each buffer to a shared
 * byte stream. The collected bytes must split exactly into top-level MP4 boxes starting ftyp,
 * moov, moof, mdat, with one moov holding two traks and at least 20 fragments.
 */
package com.nordara;

import static org.junit.jupiter.api.Assertions.*;

import com.nordara.storm.ServerTestSupport;
import com.nordara.storm.server.ApplicationManager;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * RTMPDumper plays a stream that ffmpeg publishes into the server, and its chunks make a
 * fragmented MP4.
 */
class RTMPDumperTest {
    /**
     * Static so the anonymous dumper subclass can append to it; it is read only after ffmpeg has
     * exited and the dumper is deleted.
     */
    static final ByteArrayOutputStream mp4 = new ByteArrayOutputStream();

    @BeforeAll
    static void startServer() throws Exception {
        ServerTestSupport.start(config -> config);
    }

    /** The types of the top-level boxes, which must fill the bytes exactly. */
    static List<String> boxTypes(byte[] data) {
        List<String> types = new ArrayList<>();
        for (int at = 0; at < data.length; ) {
            // Each box starts with a 4-byte big-endian size that includes its 8-byte header, so
            // the walk advances by size; a 24-byte ftyp at 0 puts the next box at 24.
            int size = ByteBuffer.wrap(data).getInt(at);
            // A size of 0 would keep the loop at the same offset forever, and a box reaching past
            // the end means the data was cut mid-box.
            assertTrue(size >= 8 && at + size <= data.length, "box size " + size + " at " + at);
            types.add(new String(data, at + 4, 4, StandardCharsets.US_ASCII));
            at += size;
        }
        return types;
    }

    @Test
    void dumpsAPublishedStreamIntoFragmentedMP4() throws Exception {
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-re", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25",
                "-f", "lavfi", "-i", "sine", "-c:v", "libx264", "-g", "25", "-c:a", "aac", "-t", "5", "-f", "flv",
                ServerTestSupport.rtmpUrl("live", "test")).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        RTMPDumper dumper = null;
        try {
            // Polls up to 100 times at 100 ms, about ten seconds, until the stream exists with
            // metadata; if it never appears, the loop falls through without failing.
            for (int i = 0; i < 100; i++) {
                IStreamPipeline stream = ApplicationManager.get("live").getStreamByStreamKey("test");
                if (stream != null && stream.getStreamMetaData() != null) {
                    break;
                }
                Thread.sleep(100);
            }
            dumper = new RTMPDumper("rtmp://127.0.0.1:" + ServerTestSupport.rtmpPort + "/live", "test") {
                @Override
                public void onChunkCreation(ByteBuffer buffer) {
                    byte[] bytes = new byte[buffer.remaining()];
                    buffer.get(bytes);
                    mp4.writeBytes(bytes);
                }
            };
            // -re makes ffmpeg publish in real time, so this waits roughly the 5 seconds of -t; a
            // non-zero exit fails the test.
            assertEquals(0, ffmpeg.waitFor());
            // Gives the last chunks a second to reach the callback before the dumper is deleted.
            Thread.sleep(1000);
        } finally {
            ffmpeg.destroy();
            if (dumper != null) {
                dumper.delete();
            }
        }

        byte[] data = mp4.toByteArray();
        List<String> types = boxTypes(data);
        assertEquals(List.of("ftyp", "moov", "moof", "mdat"), types.subList(0, 4));
        assertEquals(1, types.stream().filter("moov"::equals).count());
        assertTrue(types.stream().filter("moof"::equals).count() >= 20, "fragments: " + types);
        // the moov holds an audio and a video track
        int moov = ByteBuffer.wrap(data).getInt(0);
        // The first moov is the box at the ftyp's size, since ftyp is asserted first; its children
        // lie between its 8-byte header and its own size.
        List<String> moovChildren = boxTypes(Arrays.copyOfRange(data, moov + 8, moov + ByteBuffer.wrap(data).getInt(moov)));
        assertEquals(2, moovChildren.stream().filter("trak"::equals).count());
    }
}
