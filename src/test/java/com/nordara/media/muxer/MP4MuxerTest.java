/*
 * Tests MP4Muxer's fragmented output. FLV video and audio packets are built from a hex tag header
 * plus a payload and pushed into a muxer whose callback collects each emitted buffer. The result
 * is walked with small box parsers (boxes, children, child) that read big-endian size and type and
 * assert that every box fits its parent. The tests check the init segment's track order,
 * timescales and codec records, and that fragments carry each sample with the right duration,
 * size, flags and data offset. When ffmpeg and ffprobe are installed, a real FLV is also muxed and
 * read back with matching codec, size and frame count.
 */
package com.nordara.media.muxer;

import static org.junit.jupiter.api.Assertions.*;

import com.nordara.media.muxer.containers.mp4.metadata.MP4Metadata;
import com.nordara.media.muxer.framerate.FrameRateAnalyser;
import com.nordara.storm.streaming.containers.IMediaPacket;
import com.nordara.storm.streaming.containers.MediaCache;
import com.nordara.storm.streaming.containers.StreamMetaData;
import com.nordara.storm.streaming.containers.flv.FLVAudioPacket;
import com.nordara.storm.streaming.containers.flv.FLVVideoPacket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MP4MuxerTest {

    /**
     * Must come back unchanged as the content of the avcC box.
     */
    static final byte[] AVC_CONFIG = hex("0164001FFFE100046764001F01000468EE3C80");
    // AAC-LC, 44.1 kHz, stereo, with the sync extension ffmpeg's encoder adds
    static final byte[] AUDIO_CONFIG = hex("121056E500");

    /** A box found in a byte array: its type and the span [start, end) it covers. */
    record Box(String type, int start, int end) {
    }

    /**
     * Two hex characters make one byte; an odd trailing character is dropped by the integer
     * division.
     */
    static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    static byte[] concat(byte[]... parts) {
        // Capacity is the exact total length, so array() returns the joined bytes with no slack.
        ByteBuffer all = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (byte[] part : parts) {
            all.put(part);
        }
        return all.array();
    }

    static FLVVideoPacket video(String tagHeader, byte[] body, int timestamp) {
        // The tag header bytes come before the payload, so the packet sees the layout of an FLV
        // video tag body.
        return new FLVVideoPacket(ByteBuffer.wrap(concat(hex(tagHeader), body)), timestamp, 0);
    }

    static FLVAudioPacket audio(String tagHeader, byte[] body, int timestamp) {
        return new FLVAudioPacket(ByteBuffer.wrap(concat(hex(tagHeader), body)), timestamp, 0);
    }

    /** The boxes directly inside data[from, to). */
    static List<Box> boxes(byte[] data, int from, int to) {
        List<Box> found = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(data);
        for (int at = from; at < to; ) {
            // The size counts the 8-byte header. Under 8 would stall or misread the walk, and past
            // `to` means the box overruns its parent.
            int size = buffer.getInt(at);
            assertTrue(size >= 8 && at + size <= to, "box size " + size + " at " + at);
            found.add(new Box(new String(data, at + 4, 4, StandardCharsets.US_ASCII), at, at + size));
            at += size;
        }
        return found;
    }

    /** The children of a box with the given type, in order; bodyOffset skips fields before them. */
    static List<Box> children(byte[] data, Box parent, int bodyOffset, String type) {
        // Skips the parent's 8-byte header plus bodyOffset bytes of fields that come before its
        // child boxes, then keeps only children of the given type.
        return boxes(data, parent.start() + 8 + bodyOffset, parent.end()).stream().filter(b -> b.type().equals(type)).toList();
    }

    static Box child(byte[] data, Box parent, String path) {
        Box box = parent;
        for (String type : path.split("/")) {
            // Fixed fields before child boxes in the ISO base media format: stsd and dref have
            // version/flags plus an entry count (8), an audio sample entry has 28 and a visual
            // sample entry 78.
            int skip = switch (box.type()) {
                case "stsd", "dref" -> 8;
                case "mp4a" -> 28;
                case "avc1", "hvc1" -> 78;
                default -> 0;
            };
            List<Box> found = children(data, box, skip, type);
            // Each step of the path must find exactly one box, so a missing or duplicate box fails
            // here, naming the parent it was sought in.
            assertEquals(1, found.size(), type + " in " + box.type());
            box = found.get(0);
        }
        return box;
    }

    static int u32(byte[] data, int at) {
        return ByteBuffer.wrap(data).getInt(at);
    }

    /** A muxer for a 320x240 stream at 25 fps whose output buffers land in output. */
    static MP4Muxer muxer(List<byte[]> output, int videoCodecID) {
        StreamMetaData metaData = new StreamMetaData();
        metaData.setVideoCodecID(videoCodecID);
        metaData.setAudioCodecID(10);
        metaData.setWidth(320);
        metaData.setHeight(240);
        FrameRateAnalyser analyser = new FrameRateAnalyser();
        analyser.setDeclaredFPS(25);
        // Each emitted buffer is drained into a new array, so the list holds one entry per output
        // call in order.
        return new MP4Muxer(new MP4Metadata(metaData), buffer -> {
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            output.add(bytes);
        }, analyser, false, false);
    }

    @Test
    void initSegmentDescribesAudioThenVideoTrack() {
        List<byte[]> output = new ArrayList<>();
        MP4Muxer muxer = muxer(output, 7);

        // The video config and a first frame produce nothing yet; the assert below shows the init
        // segment waits for the audio config as well.
        muxer.pushPacket(video("1700000000", AVC_CONFIG, 0));
        muxer.pushPacket(video("1701000000", hex("0000000265AA"), 0));
        assertTrue(output.isEmpty(), "no header before the audio configuration");
        muxer.pushPacket(audio("AF00", AUDIO_CONFIG, 0));
        muxer.pushPacket(audio("AF01", hex("2110"), 0));

        // After the audio config and one audio frame there is exactly one buffer, the init
        // segment; no fragment has been formed yet.
        assertEquals(1, output.size());
        byte[] init = output.get(0);
        assertArrayEquals(init, muxer.getHeaderBytes());
        List<Box> top = boxes(init, 0, init.length);
        assertEquals(List.of("ftyp", "moov"), top.stream().map(Box::type).toList());
        // The major brand follows the 8-byte ftyp header directly.
        assertEquals("isom", new String(init, 8, 4, StandardCharsets.US_ASCII));

        Box moov = top.get(1);
        // In a version-0 mvhd, next_track_ID sits 104 bytes in (8 header + 96 bytes of fields); 3
        // follows the two tracks.
        assertEquals(3, u32(init, child(init, moov, "mvhd").start() + 104), "next track ID");
        List<Box> traks = children(init, moov, 0, "trak");
        assertEquals(2, traks.size());

        // Audio is the first trak; in a version-0 tkhd, track_ID is at 20 (8 header +
        // version/flags + two 4-byte times).
        Box audioTrak = traks.get(0);
        assertEquals(1, u32(init, child(init, audioTrak, "tkhd").start() + 20));
        // handler_type follows the 8-byte header, version/flags and pre_defined, at 16.
        assertEquals("soun", new String(init, child(init, audioTrak, "mdia/hdlr").start() + 16, 4, StandardCharsets.US_ASCII));
        // In a version-0 mdhd, timescale is at 20, after the header, version/flags and two 4-byte
        // times.
        assertEquals(44100, u32(init, child(init, audioTrak, "mdia/mdhd").start() + 20), "audio time scale is the sample rate");
        Box mp4a = child(init, audioTrak, "mdia/minf/stbl/stsd/mp4a");
        // The channel count sits after the 8-byte header, 6 reserved bytes, the data reference
        // index and 8 more reserved bytes, at 24.
        assertEquals(2, ByteBuffer.wrap(init).getShort(mp4a.start() + 24), "channels");
        // esds: ES descriptor > decoder config descriptor > decoder specific info (the config), then SL config
        Box esds = child(init, audioTrak, "mdia/minf/stbl/stsd/mp4a/esds");
        // 12 skips the esds header and its version/flags. The ES descriptor is then tag, length,
        // 2-byte ES_ID and a flags byte, so the decoder config starts 5 bytes later. Its tag,
        // length, object type, stream type, 3-byte buffer size and two 4-byte bitrates put the
        // specific info 15 bytes further.
        int es = esds.start() + 12;
        assertEquals(3, init[es]);
        // Lengths are single bytes here, so the ES descriptor covers everything from its tag to
        // the box end minus its own tag and length.
        assertEquals(esds.end() - es - 2, init[es + 1], "ES descriptor length");
        int decoderConfig = es + 5;
        int specificInfo = decoderConfig + 15;
        assertEquals(4, init[decoderConfig]);
        // The decoder config ends where the specific info does. With the 5-byte config: 15 + 2 + 5
        // - 2 = 20.
        assertEquals(specificInfo + 2 + AUDIO_CONFIG.length - decoderConfig - 2, init[decoderConfig + 1], "decoder config length");
        assertEquals(5, init[specificInfo]);
        // The length byte and config must be followed by a fixed three-byte trailer that ends the
        // box exactly.
        assertArrayEquals(concat(new byte[]{(byte) AUDIO_CONFIG.length}, AUDIO_CONFIG, hex("060102")), Arrays.copyOfRange(init, specificInfo + 1, esds.end()));

        Box videoTrak = traks.get(1);
        Box tkhd = child(init, videoTrak, "tkhd");
        assertEquals(2, u32(init, tkhd.start() + 20));
        // tkhd width and height are 16.16 fixed-point values at 84 and 88 in a version-0 box.
        assertEquals(320 << 16, u32(init, tkhd.start() + 84));
        assertEquals(240 << 16, u32(init, tkhd.start() + 88));
        // The video timescale is 90000, while audio uses its sample rate.
        assertEquals(90000, u32(init, child(init, videoTrak, "mdia/mdhd").start() + 20));
        Box avcC = child(init, videoTrak, "mdia/minf/stbl/stsd/avc1/avcC");
        assertArrayEquals(AVC_CONFIG, Arrays.copyOfRange(init, avcC.start() + 8, avcC.end()));

        List<Box> trex = children(init, child(init, moov, "mvex"), 0, "trex");
        // trex track_ID follows the header and version/flags at 12; both tracks need one for
        // fragments to play.
        assertEquals(List.of(1, 2), trex.stream().map(b -> u32(init, b.start() + 12)).toList());
    }

    @Test
    void enhancedHevcStreamGetsAnHvc1Track() {
        List<byte[]> output = new ArrayList<>();
        // A FourCC codec value instead of a classic codec number takes the enhanced-header path.
        MP4Muxer muxer = muxer(output, 0x68766331);
        byte[] hvcC = hex("01016000000090000000000000F000FCFDF8F800000F03");

        // extended header: key frame and sequence start, FourCC "hvc1", then the record
        muxer.pushPacket(video("90" + "68766331", hvcC, 0));
        muxer.pushPacket(audio("AF00", AUDIO_CONFIG, 0));
        FLVVideoPacket frame = video("91" + "68766331" + "000028", hex("0000000326010A"), 0);
        // The frame data must exclude the extended header and the three composition-time bytes;
        // the time itself is read as 40.
        assertArrayEquals(hex("0000000326010A"), frame.getVideoFrameData().array(), "coded frame data follows the composition time");
        assertEquals(40, frame.getCompositionTime());
        muxer.pushPacket(frame);

        byte[] init = output.get(0);
        // As in the first test, audio is trak 0, so the video sample entry is in trak 1.
        Box hvcCBox = child(init, children(init, boxes(init, 0, init.length).get(1), 0, "trak").get(1), "mdia/minf/stbl/stsd/hvc1/hvcC");
        assertArrayEquals(hvcC, Arrays.copyOfRange(init, hvcCBox.start() + 8, hvcCBox.end()));
    }

    @Test
    void fragmentsCarryTheSamplesWithTheirTiming() {
        List<byte[]> output = new ArrayList<>();
        MP4Muxer muxer = muxer(output, 7);
        byte[][] videoFrames = {hex("0000000265AA"), hex("00000003419A01"), hex("00000002419B"), hex("00000004419C0102")};
        byte[][] audioFrames = {hex("2110"), hex("211101"), hex("21120202"), hex("2113")};

        muxer.pushPacket(video("1700000000", AVC_CONFIG, 0));
        muxer.pushPacket(audio("AF00", AUDIO_CONFIG, 0));
        // cts 40 ms on the key frame, none on the rest
        muxer.pushPacket(video("1701000028", videoFrames[0], 0));
        for (int i = 0; i < 4; i++) {
            // Audio timestamps 0, 23, 46 and 69 ms interleave with video at 40, 80 and 120 ms.
            muxer.pushPacket(audio("AF01", audioFrames[i], i * 23));
            if (i < 3) {
                muxer.pushPacket(video("2701000000", videoFrames[i + 1], (i + 1) * 40));
            }
        }

        // header, then [V0 A0 V1] and [A1 V2 A2 V3]; A3 waits for the next fragment
        assertEquals(3, output.size());
        // tfdt base times are in each track's timescale: the second audio fragment starts after
        // one 1024-sample frame, and the second video fragment after two 40 ms frames, 2 × 3600 =
        // 7200 at 90 kHz.
        long[][] expected = {
                // sequence, audio samples, audio base time, video samples, video base time
                {1, 1, 0, 2, 0},
                {2, 2, 1024, 2, 7200}};
        int audioFrame = 0;
        int videoFrame = 0;
        for (int f = 0; f < 2; f++) {
            byte[] chunk = output.get(f + 1);
            List<Box> top = boxes(chunk, 0, chunk.length);
            assertEquals(List.of("moof", "mdat"), top.stream().map(Box::type).toList());
            Box moof = top.get(0);
            assertEquals(expected[f][0], u32(chunk, child(chunk, moof, "mfhd").start() + 12));

            List<Box> trafs = children(chunk, moof, 0, "traf");
            assertEquals(2, trafs.size());
            for (int t = 0; t < 2; t++) {
                Box traf = trafs.get(t);
                boolean isAudio = t == 0;
                assertEquals(t + 1, u32(chunk, child(chunk, traf, "tfhd").start() + 12), "track ID");
                assertEquals(expected[f][isAudio ? 2 : 4], ByteBuffer.wrap(chunk).getLong(child(chunk, traf, "tfdt").start() + 12));

                Box trun = child(chunk, traf, "trun");
                int count = u32(chunk, trun.start() + 12);
                assertEquals(expected[f][isAudio ? 1 : 3], count);
                // trun's data_offset, at 16 after sample_count at 12, is relative to the moof
                // start; a track's samples then follow one another in mdat.
                int dataAt = moof.start() + u32(chunk, trun.start() + 16);
                // Audio records carry duration and size, and video adds flags and composition
                // offset, so each record is 8 or 16 bytes from offset 20.
                int fieldsPerSample = isAudio ? 2 : 4;
                for (int s = 0; s < count; s++) {
                    int at = trun.start() + 20 + s * fieldsPerSample * 4;
                    byte[] sample = isAudio ? audioFrames[audioFrame++] : videoFrames[videoFrame++];
                    // An AAC frame is 1024 samples, and 40 ms at 90 kHz is 3600 ticks.
                    assertEquals(isAudio ? 1024 : 3600, u32(chunk, at), "duration");
                    assertEquals(sample.length, u32(chunk, at + 4), "size");
                    assertArrayEquals(sample, Arrays.copyOfRange(chunk, dataAt, dataAt + sample.length), "sample data");
                    assertTrue(dataAt >= top.get(1).start() + 8 && dataAt + sample.length <= top.get(1).end());
                    dataAt += sample.length;
                    if (!isAudio) {
                        // videoFrame has already been incremented, so 1 means the sample just
                        // checked was the first, the key frame.
                        boolean key = videoFrame == 1;
                        assertEquals(key ? 0x02000000 : 0x01010000, u32(chunk, at + 8), "flags");
                        // The key frame's 40 ms composition time becomes 3600 ticks; the other
                        // frames were pushed with none.
                        assertEquals(key ? 3600 : 0, u32(chunk, at + 12), "composition offset");
                    }
                }
            }
        }
        assertEquals(4, videoFrame);
        // Three audio samples were found in the fragments.
        assertEquals(3, audioFrame);
        // Duration is in seconds: four video frames of 40 ms give 0.16.
        assertEquals(4 * 0.04, muxer.getMuxerStats().getTotalVideoDuration(), 1e-9);
    }

    /** Runs a command and returns what it wrote to stdout; its stderr must stay empty. */
    static String run(Path dir, String... command) throws Exception {
        // stderr goes to a file so it can be asserted empty after exit, and stdout is read to the
        // end before waitFor, so a full pipe cannot stall the process.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectError(dir.resolve("stderr.txt").toFile()).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), String.join(" ", command));
        assertEquals("", Files.readString(dir.resolve("stderr.txt")), String.join(" ", command));
        return out;
    }

    static boolean installed(String tool) {
        try {
            // A tool that cannot start or exits non-zero counts as absent, which makes the ffmpeg
            // test a skip rather than a failure.
            return new ProcessBuilder(tool, "-version").start().waitFor() == 0;
        } catch (IOException | InterruptedException exception) {
            return false;
        }
    }

    /** The audio and video tags of an FLV file as pipeline packets, dropping invalid ones as the RTMP sources do. */
    static List<IMediaPacket> readFLV(byte[] flv) {
        List<IMediaPacket> packets = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(flv);
        // The first tag starts at the header size stored at offset 5, plus the 4-byte previous-tag
        // size; each tag has an 11-byte header.
        for (int at = buffer.getInt(5) + 4; at + 11 <= flv.length; ) {
            int type = flv[at];
            // The type is the int's top byte, so the mask keeps the 24-bit data size.
            int size = buffer.getInt(at) & 0xFFFFFF;
            // Bytes 4 to 6 hold the low 24 bits of the timestamp and byte 7 the top 8 bits; bytes
            // 00 01 F4 with 00 give 500 ms.
            int timestamp = (buffer.getInt(at + 4) >>> 8) | ((flv[at + 7] & 0xFF) << 24);
            ByteBuffer body = ByteBuffer.wrap(Arrays.copyOfRange(flv, at + 11, at + 11 + size));
            // Script tags such as onMetaData, and any other type, are skipped; the metadata is
            // built by hand below.
            IMediaPacket packet = (type == 9) ? new FLVVideoPacket(body, timestamp, 0) : (type == 8) ? new FLVAudioPacket(body, timestamp, 0) : null;
            if (packet != null && packet.isValid()) {
                packets.add(packet);
            }
            // Steps past the header, the data and the trailing 4-byte previous-tag size.
            at += 11 + size + 4;
        }
        return packets;
    }

    @Test
    void ffprobeReadsARealStreamMuxedFromFLV(@TempDir Path dir) throws Exception {
        Assumptions.assumeTrue(installed("ffmpeg") && installed("ffprobe"), "ffmpeg and ffprobe are not installed");
        run(dir, "ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-f", "lavfi", "-i", "sine",
                "-c:v", "libx264", "-g", "25", "-c:a", "aac", "-t", "3", "-f", "flv", "in.flv");

        // what ffmpeg announces in its onMetaData
        HashMap<String, Object> onMetaData = new HashMap<>();
        onMetaData.put("width", 320.0);
        onMetaData.put("height", 240.0);
        onMetaData.put("framerate", 25.0);
        onMetaData.put("videocodecid", 7.0);
        onMetaData.put("audiosamplerate", 44100.0);
        onMetaData.put("audiosamplesize", 16.0);
        // Mono, matching the single channel ffprobe must report below.
        onMetaData.put("stereo", false);
        onMetaData.put("audiocodecid", 10.0);
        StreamMetaData metaData = new StreamMetaData();
        metaData.parse(onMetaData);
        MediaCache cache = new MediaCache();
        cache.addMetaData(metaData);

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        MP4Muxer muxer = new MP4Muxer(new MP4Metadata(metaData), buffer -> {
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            file.writeBytes(bytes);
        }, cache.getFPSAnalyser(), false, false);
        for (IMediaPacket packet : readFLV(Files.readAllBytes(dir.resolve("in.flv")))) {
            // Each packet reaches the cache before the muxer, and the muxer was given the cache's
            // frame-rate analyser.
            cache.add(packet);
            muxer.pushPacket(packet);
        }
        Files.write(dir.resolve("out.mp4"), file.toByteArray());

        // The frame count comes from the muxed duration at 25 fps; 3 seconds of input is about 75
        // frames, and 70 is the floor.
        long frames = Math.round(muxer.getMuxerStats().getTotalVideoDuration() * 25);
        assertTrue(frames >= 70, "frames written: " + frames);
        // ffprobe must count exactly as many frames as the muxer reports having written.
        assertEquals("h264,320,240," + frames, run(dir, "ffprobe", "-v", "error", "-count_frames", "-select_streams", "v",
                "-show_entries", "stream=codec_name,width,height,nb_read_frames", "-of", "csv=p=0", "out.mp4").trim());
        assertEquals("aac,44100,1", run(dir, "ffprobe", "-v", "error", "-select_streams", "a",
                "-show_entries", "stream=codec_name,sample_rate,channels", "-of", "csv=p=0", "out.mp4").trim());
        // every sample decodes without a complaint
        run(dir, "ffmpeg", "-v", "error", "-i", "out.mp4", "-f", "null", "-");
    }
}
