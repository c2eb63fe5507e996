/*
 * Turns FLV-style audio and video packets into fragmented MP4 and hands each output buffer to the
 * pipeline client: first an init segment of ftyp and moov, then moof and mdat fragments. Codec
 * configuration packets are kept as per-track initialization data; once every track has it, the
 * header is built and the state moves from NEED_HEADER_DATA to MAIN_PACKETS. Other packets are
 * cached with their track ID, and when at least five wait, chunkConstantRateFPS cuts a fragment
 * from the front of the cache. Video sample durations come from the rounded frame rate and audio
 * ones from per-frame sample counts, while each MP4TrackState carries its decode time and sample
 * count from one fragment to the next.
 */
package com.nordara.media.muxer;

import com.nordara.media.muxer.containers.flv.iso.AbstractFLVPacket;
import com.nordara.media.muxer.containers.mp4.iso.DataChunk;
import com.nordara.media.muxer.containers.mp4.iso.FileTypeBox;
import com.nordara.media.muxer.containers.mp4.iso.moof.MediaDataBox;
import com.nordara.media.muxer.containers.mp4.iso.moof.MovieFragmentBox;
import com.nordara.media.muxer.containers.mp4.iso.moof.MovieFragmentHeaderBox;
import com.nordara.media.muxer.containers.mp4.iso.moof.track.TrackFragmentBox;
import com.nordara.media.muxer.containers.mp4.iso.moof.track.TrackFragmentDecodeTimeBox;
import com.nordara.media.muxer.containers.mp4.iso.moof.track.TrackFragmentHeaderBox;
import com.nordara.media.muxer.containers.mp4.iso.moof.track.TrackRunBox;
import com.nordara.media.muxer.containers.mp4.iso.moof.track.TrackRunSample;
import com.nordara.media.muxer.containers.mp4.iso.moov.HandlerReferenceBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.MediaBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.MediaExtendsHeaderBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.MediaHeaderBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.MediaInformationBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.MovieBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.MovieExtendsBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.MovieHeaderBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.SampleTableBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.SoundMediaHeaderBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.TrackBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.TrackExtendsBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.TrackHeaderBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.VideoMediaHeaderBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.data.DataInformationBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.data.DataReferenceBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.data.DataReferenceURLBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.editbox.EditBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.editbox.EditListBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.editbox.EditListEntry;
import com.nordara.media.muxer.containers.mp4.iso.moov.entries.ChunkOffsetBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.entries.DecodingTimeToSampleBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.entries.SampleDescriptionBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.entries.SampleSizeBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.entries.SampleToChunkBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.entries.codec.RawCodecBox;
import com.nordara.media.muxer.containers.mp4.iso.samples.AudioSampleEntry;
import com.nordara.media.muxer.containers.mp4.iso.samples.VideoSampleEntry;
import com.nordara.media.muxer.containers.mp4.metadata.MP4Metadata;
import com.nordara.media.muxer.framerate.FrameRateAnalyser;
import com.nordara.storm.streaming.containers.IMediaPacket;
import com.nordara.storm.streaming.containers.flv.FLVAudioPacket;
import com.nordara.storm.streaming.containers.flv.FLVVideoPacket;
import com.nordara.storm.streaming.containers.types.AVCPacketType;
import com.nordara.storm.streaming.containers.types.AudioPacketType;
import com.nordara.storm.streaming.containers.types.EXPacketType;
import com.nordara.storm.streaming.containers.types.PacketType;
import com.nordara.storm.streaming.containers.types.VideoFrameType;
import com.nordara.storm.streaming.pipeline.IMuxerPipeline;
import com.nordara.utilities.bytes.ByteUtilities;
import com.nordara.utilities.bytes.InfiniteByteArray;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds the muxing state for one stream: one MP4TrackState per metadata track, a packet cache, and
 * counters for fragment numbering and bytes written. No method is synchronized; only the two
 * removal flags are volatile.
 */
public class MP4Muxer {

    private static final double MIN_FIX_DELAY_TIME = 0.3;
    private static final double MAX_FIX_DELAY_TIME = -0.3;

    /**
     * Cache size that triggers a fragment attempt: once at least this many packets wait and the
     * header is out, pushPacket calls chunkConstantRateFPS.
     */
    private static final int DEFAULT_MAX_PACKETS_IN_CHUNK = 5;
    private static final boolean SPLIT_AT_KEYFRAMES = true;
    private static final DecimalFormat df = new DecimalFormat("0.0000");

    private final int maxPacketsInChunk;

    private InfiniteByteArray total = new InfiniteByteArray();

    /**
     * Starts as NEED_HEADER_DATA, becomes MAIN_PACKETS once the ftyp and moov are pushed, and
     * CLOSED after closeMuxer; pushPacket checks it on each call.
     */
    private MP4MuxerState state;

    /**
     * Point at entries of trackStates picked by the metadata's audio and video indexes; each stays
     * null if no index matches.
     */
    private MP4TrackState videoTrackState;
    private MP4TrackState audioTrackState;

    private MP4Metadata metaData;
    /**
     * One state per metadata track, in metadata order; that order sets the traf order in each moof
     * and the order of track data inside each mdat.
     */
    private LinkedList<MP4TrackState> trackStates;
    /**
     * Packets waiting for the next fragment, in arrival order; after each fragment it is replaced
     * by a new collection holding only the packets left out.
     */
    private List<MP4CachedPacket> cachedPackets;

    private final MuxerStats muxerStats;

    private int framesToSkip = 0;

    /**
     * Running count of bytes handed to the client: the header's length plus the length of every
     * fragment.
     */
    private int filePos;

    /**
     * Fragment sequence number; it is pre-incremented, so the first moof carries 1.
     */
    private int chunkIndex;

    /**
     * The ftyp plus moov bytes; null until every track has initialization data.
     */
    private byte[] headerBytes;

    private IMuxerPipeline client;

    /**
     * Lets markFirstPackageArrival run only once, on the first fragment attempt after the header.
     */
    private boolean firstDataPackage = true;

    /**
     * Supplies the frame rate that sets every video sample duration; cached packet timestamps are
     * not used for fragment timing.
     */
    private final FrameRateAnalyser fpsController;
    private double fpsModifier = 0;
    private int cycle = 0;
    private double decodeTotalTime = 0;
    private int sLastTime = 0;

    private boolean variableFPS = true;
    private boolean keyFrameCompensation = true;

    private boolean fistPacket = true;
    private volatile boolean isRemoving = false;
    private volatile boolean isRemoved = false;

    public MP4Muxer(MP4Metadata metaData, IMuxerPipeline client, FrameRateAnalyser fpsAnalyser, boolean variableFPS, boolean keyFrameCompensation)
    {
        this.metaData = metaData;

        this.maxPacketsInChunk = DEFAULT_MAX_PACKETS_IN_CHUNK;

        this.client = client;

        this.fpsController = fpsAnalyser;

        this.variableFPS = variableFPS;
        this.keyFrameCompensation = keyFrameCompensation;

        this.muxerStats = new MuxerStats(this);

        this.trackStates = new LinkedList<>();

        // Track IDs are the list index plus one, since MP4 track IDs start at 1, while the
        // metadata's audio and video IDs are compared with the zero-based index: an audio ID of 0
        // selects the state with track ID 1.
        for (int i=0;i<metaData.getMP4Tracks().size();i++)
        {
            MP4TrackState state = new MP4TrackState();
            state.setTrackID(i + 1);
            state.setTrackInfo(metaData.getMP4Tracks().get(i));
            state.setCachedDuration(0);
            state.setInitlizationData(null);

            if (this.metaData.getAudioTrackID() == i) {
                this.audioTrackState = state;
            }

            if (this.metaData.getVideoTrackID() == i) {
                this.videoTrackState = state;
            }

            trackStates.add(state);
        }

        checkIfNeedHeaderData();

        this.filePos = 0;

        this.cachedPackets = new MP4PacketCollection();
        this.chunkIndex = 0;
    }

    /**
     * Takes in an input packet from the previous pipeline element.
     * @param packet packet input.
     */
    public void pushPacket(IMediaPacket packet)
    {
        // After closeMuxer every packet is dropped here; a packet already past these checks finishes.
        if (state == MP4MuxerState.CLOSED) { return; }
        if (isRemoving || isRemoved) { return; }

        // In CAN_GENERATE_HEADER the header is attempted before this packet is looked at, so a
        // header built here precedes the packet in the output.
        if (this.state == MP4MuxerState.CAN_GENERATE_HEADER)
        {
            tryGenerateHeader();
        }

        Boolean skipped = true;

        if (packet instanceof FLVVideoPacket)
        {
            FLVVideoPacket videoPacket = (FLVVideoPacket) packet;

            final MP4TrackState videoTrack = videoTrackState;
            // Codec configuration packets are stored as the track's initialization data and return
            // early, so they never enter the cache or any mdat; a later one replaces the earlier.
            // Only AVC and HEVC are checked; other video codecs go straight to the cache.
            switch (videoPacket.getVideoCodecType())
            {
                case AVC_H264:
                    if (videoPacket.getAVCPacketType() == AVCPacketType.SEQUENCE_HEADER)
                    {
                        // The whole backing array of the frame data is stored, and
                        // tryGenerateHeader places it unchanged in the avcC box.
                        videoTrack.setInitlizationData(videoPacket.getVideoFrameData().array());
                        return;
                    }
                    break;
                case HEVC_H265:
                    if (videoPacket.getExPacketType() == EXPacketType.SEQUENCE_START)
                    {
                        videoTrack.setInitlizationData(videoPacket.getVideoFrameData().array());
                        return;
                    }
                    break;
            }

            // The timestamp is cut to an int and kept with the packet; fragment timing is derived
            // from sample counts and the frame rate instead.
            cachedPackets.add(new MP4CachedPacket(packet, videoPacket.getTimestamp().intValue(), videoTrack.getTrackID()));
        }
        else if (packet instanceof FLVAudioPacket)
        {
            FLVAudioPacket audioPacket = (FLVAudioPacket) packet;

            final MP4TrackState audioTrack = audioTrackState;
            // Only an AAC sequence header is held back as initialization data; any other audio
            // goes to the cache.
            switch (audioPacket.getAudioCodec())
            {
                case AAC:

                    if (audioPacket.getAudioPacketType() == AudioPacketType.SEQUENCE_HEADER)
                    {
                        audioTrack.setInitlizationData(audioPacket.getAudioFrameData().array());
                        return;
                    }
                    break;
            }

            cachedPackets.add(new MP4CachedPacket(packet, audioPacket.getTimestamp().intValue(),  audioTrack.getTrackID()));
        }

        if (skipped)
        {
            // While the header is still missing, every cached packet triggers another attempt; it
            // does nothing until all tracks have initialization data, and packets cached meanwhile
            // stay for the first fragment.
            if (this.state == MP4MuxerState.NEED_HEADER_DATA)
            {
                tryGenerateHeader();
            }

            // chunkConstantRateFPS may return without taking any packets, so the cache can grow
            // past the limit and each later packet retries.
            if ((cachedPackets.size() >= maxPacketsInChunk) && state == MP4MuxerState.MAIN_PACKETS)
            {
                if (firstDataPackage)
                {
                    firstDataPackage = false;
                    muxerStats.markFirstPackageArrival();
                }

                chunkConstantRateFPS();
            }
        }

    }

    /**
     * Takes in a packet of the older pipeline: FLVVideo and FLVAudio go in as FLVVideoPacket and
     * FLVAudioPacket of their whole tag body at their absolute timestamp; other types are ignored.
     */
    public void pushPacket(AbstractFLVPacket packet)
    {
        if (packet.getPacketType() == AbstractFLVPacket.VIDEO_PACKET_TYPE)
        {
            // The new packet wraps the tag's whole data array and takes its absolute timestamp,
            // then follows the IMediaPacket path above.
            pushPacket(new FLVVideoPacket(ByteBuffer.wrap(packet.getData().array()), packet.getAsFLVVideo().getAbsoluteTimeStamp(), 0));
        }
        else if (packet.getPacketType() == AbstractFLVPacket.AUDIO_PACKET_TYPE)
        {
            pushPacket(new FLVAudioPacket(ByteBuffer.wrap(packet.getData().array()), packet.getAsFLVAudio().getAbsoluteTimeStamp(), 0));
        }
    }

    /**
     * Builds the ftyp and moov only when every track has initialization data, otherwise changes
     * nothing. For each track the codec ID picks the sample entry and codec string, and whether it
     * is the audio or the video state picks the box tree. It reads tracks 0 and 1, so it needs at
     * least two tracks, then adds the header length to filePos and switches to MAIN_PACKETS.
     */
    private void tryGenerateHeader() {

        Boolean allInitializationDataExists = true;

        for (int i=0;i<trackStates.size();i++)
        {
            if (trackStates.get(i).isInitializationDataPresent() == false)
            {
                allInitializationDataExists = false;
                break;
            }
        }

        if (allInitializationDataExists)
        {
            List<TrackBox> tracks = new ArrayList<>();

            for (int i=0;i<trackStates.size();i++)
            {
                MP4TrackState trackState = trackStates.get(i);
                MP4Track trackInfo = trackState.getTrackInfo();

                AudioSampleEntry audioSampleEntry = null;
                VideoSampleEntry videoSampleEntry = null;
                RawCodecBox audioCodecBox = null;
                byte[] audioSpecificConfig = null;
                // track enabled | track in movie
                int trackFlags = 3;
                TrackBox track = null;

                switch (trackInfo.getCodecID())
                {
                    case 10: // AAC

                        // The stored AAC sequence header body is used as the AudioSpecificConfig.
                        audioSpecificConfig = trackState.getInitializationData();
                        audioCodecBox = new RawCodecBox("esds");
                        // The ES and decoder config descriptor lengths grow with the AudioSpecificConfig,
                        // which is 2 bytes for plain AAC-LC and 5 with a sync extension.
                        audioCodecBox.appendData(ByteUtilities.hexStringToByteArray(String.format("0000000003%02X00000004%02X401500034F00030FA80002EDF905%02X",
                                23 + audioSpecificConfig.length, 15 + audioSpecificConfig.length, audioSpecificConfig.length)));
                        audioCodecBox.appendData(audioSpecificConfig);
                        audioCodecBox.appendData(ByteUtilities.hexStringToByteArray("060102"));

                        // Channel count, sample size and sample rate come from the track metadata,
                        // not from the AudioSpecificConfig.
                        audioSampleEntry = new AudioSampleEntry("mp4a", 1, trackInfo.getChannels(), trackInfo.getSampleSize(), trackInfo.getSampleRate());
                        audioSampleEntry.addEntry(audioCodecBox);
                        // The shift keeps the top five bits of the first AudioSpecificConfig byte,
                        // the audio object type, and appends it to the prefix after a dot. A first
                        // byte of 0x12 gives 2.
                        trackState.setMIMETypeCodec("mp4a.40." + ((audioSpecificConfig[0] & 0xFF) >> 3));
                        break;

                    case 7: // AVC / H.264
                        byte[] avcC = trackState.getInitializationData();

                        videoSampleEntry = new VideoSampleEntry("avc1", 1, (int)trackInfo.getWidth(), (int)trackInfo.getHeight());
                        videoSampleEntry.addEntry(new RawCodecBox("avcC", avcC));
                        // The avcC record keeps profile, profile compatibility and level in bytes
                        // 1 to 3; packed they give six hex digits, so bytes 0x64, 0x00, 0x1F give
                        // avc1.64001F.
                        int codecProfile = ((avcC[1] & 0xFF) << 16 | (avcC[2] & 0xFF) << 8 | (avcC[3] & 0xFF));
                        trackState.setMIMETypeCodec("avc1." + String.format("%06X", codecProfile));
                        break;

                    case 1752589105: // HEVC / H.265 ('hvc1')
                        byte[] hvcC = trackState.getInitializationData();

                        videoSampleEntry = new VideoSampleEntry("hvc1", 1, (int)trackInfo.getWidth(), (int)trackInfo.getHeight());
                        videoSampleEntry.addEntry(new RawCodecBox("hvcC", hvcC));
                        // Profile, compatibility, tier, level and constraint fields from the hvcC record.
                        trackState.setMIMETypeCodec(hevcCodecString(hvcC));
                        break;
                }

                // Only the audio and video states get a box tree. Apart from the sample
                // description, the sample-table boxes get just a zero argument and no entries,
                // since the samples go into moof fragments.
                if (trackState == audioTrackState)
                {
                    track = new TrackBox(new TrackHeaderBox(trackFlags, trackState.getTrackID(), 0, 0, 0),
                            new EditBox(new EditListBox(new EditListEntry(0, 0, 1))),
                            new MediaBox(new MediaHeaderBox(trackInfo.getTimeScale(), 0, trackInfo.getLanguage()),
                                    new HandlerReferenceBox("soun", "AudioHandler"),
                                    new MediaInformationBox(new SoundMediaHeaderBox(0),
                                            new DataInformationBox(
                                                    new DataReferenceBox(0, new DataReferenceURLBox(1))),
                                            new SampleTableBox(
                                                    new SampleDescriptionBox(0, audioSampleEntry),
                                                    new DecodingTimeToSampleBox(0),
                                                    new SampleToChunkBox(0),
                                                    new SampleSizeBox(0),
                                                    new ChunkOffsetBox(0)
                                            )
                                    )
                            )
                    );
                } else if (trackState == videoTrackState) {
                    // Unlike the audio tree, the video track header carries the width and height,
                    // cast from the metadata values.
                    track = new TrackBox(new TrackHeaderBox(trackFlags, trackState.getTrackID(), 0, (int)trackInfo.getWidth(), (int)trackInfo.getHeight()),
                            new EditBox(new EditListBox(new EditListEntry(0, 0, 1))),
                            new MediaBox(new MediaHeaderBox(trackInfo.getTimeScale(),0,trackInfo.getLanguage()),
                                    new HandlerReferenceBox("vide","VideoHandler"),
                                    new MediaInformationBox(new VideoMediaHeaderBox(1),
                                            new DataInformationBox(
                                                    new DataReferenceBox(0, new DataReferenceURLBox(0))),
                                            new SampleTableBox(
                                                    new SampleDescriptionBox(0, videoSampleEntry),
                                                    new DecodingTimeToSampleBox(0),
                                                    new SampleToChunkBox(0),
                                                    new SampleSizeBox(0),
                                                    new ChunkOffsetBox(0)
                                            )
                                    )
                            ));
                }

                tracks.add(track);
            }

            // filePos starts at 0, so after this it equals the header length.
            this.filePos += this.compileHeaderFile(tracks.get(0), tracks.get(1));
            this.state = MP4MuxerState.MAIN_PACKETS;
        }

    }

    /**
     * Writes ftyp then moov into one buffer, keeps its array as headerBytes, pushes it to the
     * client and returns its length. The movie header's third argument is one past the highest
     * track ID given in the constructor, and mvex holds TrackExtendsBox entries only for track IDs
     * 1 and 2.
     */
    private int compileHeaderFile(TrackBox audioTrackBox, TrackBox videoTrackBox) {

        FileTypeBox fileTypeBox = new FileTypeBox();
        byte[] fileTypeByte = fileTypeBox.build();

        MovieBox movieBox = new MovieBox(
                new MovieHeaderBox(1000, 0, this.trackStates.size() + 1),
                new MovieExtendsBox(
                        new MediaExtendsHeaderBox(1000),
                        new TrackExtendsBox(1, 1, 0, 0, 0),
                        new TrackExtendsBox(2, 1, 0, 0, 0)
                ),
                audioTrackBox,
                videoTrackBox
        );

        byte[] movieBoxByte = movieBox.build();

        ByteBuffer buffer = ByteBuffer.allocate(fileTypeByte.length + movieBoxByte.length);
        buffer.put(fileTypeByte);
        buffer.put(movieBoxByte);

        // headerBytes is the buffer's own backing array, so the client gets a buffer over the same
        // bytes that getHeaderBytes returns.
        this.headerBytes = buffer.array();
        // After the two puts the position is at the end; pushChunk rewinds it so the client reads
        // from the first byte.
        pushChunk(buffer);

        return headerBytes.length;
    }

    /**
     * Cuts one moof plus mdat fragment from the front of the cache. It takes a prefix ending
     * before the newest non-video packet, requires both audio and video in it, groups it by track,
     * fills one traf per track with durations, sizes and flags, patches data offsets, pushes the
     * result and keeps the rest. With no usable prefix it returns and the cache stays as it was.
     */
    private void chunkConstantRateFPS() {

        // Shadows the field: this local list holds only the packets taken for this fragment.
        List<MP4CachedPacket> cachedPackets = new MP4PacketCollection();

        Boolean hasKeyFrame = false;
        Boolean hasAudioFrame = false;
        Boolean hasVideoFrame = false;

        int originalListSize = 0;

        // With no video state this list stays empty and the size check below returns, so no
        // fragment is cut.
        if (this.videoTrackState != null) {

            // Walks back from the newest packet past trailing video packets; everything before that point forms this chunk.
            int j = this.cachedPackets.size() - 1;
            int videoTrackID = this.videoTrackState.getTrackID();
            // checkIfKeyFrame is only true for video packets, so the walk stops at the newest
            // non-video packet. With A0 V1 A2 V3 V4 it stops at A2 (index 2), the chunk takes A0
            // and V1, and A2 heads the leftovers. If it reaches index 0 nothing is taken.
            for (; j>0 && ((this.cachedPackets.get(j).getTrackID() == videoTrackID || checkIfKeyFrame(this.cachedPackets.get(j)) == true));j--) {};
            if (j > 0) {
                for (int n=0;n<j;n++) {
                    cachedPackets.add(this.cachedPackets.get(n));
                }
            }

            for (int i = 0; i < cachedPackets.size(); i++) {
                if (cachedPackets.get(i).getPacket().getPacketType() == PacketType.VIDEO_PACKET) {
                    hasVideoFrame = true;
                }

                if (cachedPackets.get(i).getPacket().getPacketType() == PacketType.AUDIO_PACKET) {
                    hasAudioFrame = true;
                }
            }

            // A prefix with only audio or only video is not used; nothing is removed and the next
            // pushed packet retries.
            if (hasAudioFrame == false || hasVideoFrame == false) {
                return;
            }
        }

        if (cachedPackets.size() == 0) { return; }

        // Number of packets taken; the leftovers start at this index in the field's list.
        originalListSize = cachedPackets.size();

        // Rounded to a whole rate, so 29.97 becomes 30 and every video duration below uses 30.
        double videoFrameRate = Math.round(fpsController.getCurrentFPS());
        // Byte offset within the mdat payload where the next sample goes; it keeps growing across
        // tracks.
        int tdatPosition = 0;

        InfiniteByteArray tdatParts = new InfiniteByteArray();
        List<TrackFragmentBox> trafs = new ArrayList<>();
        // Start of each traf's data in the mdat payload, in traf order. It is added only after the
        // empty-track check, so its indexes match trafs.
        List<Integer> trafDataStarts = new ArrayList<>();

        for (int i=0;i<this.trackStates.size();i++)
        {
            MP4TrackState trackState = this.trackStates.get(i);
            MP4Track trackInfo = trackState.getTrackInfo();

            int trackID = trackState.getTrackID();

            MP4PacketCollection trackPackets = new MP4PacketCollection();
            for (int k=0;k<cachedPackets.size();k++)
            {
                if (cachedPackets.get(k).getTrackID() == trackID)
                {
                    trackPackets.add(cachedPackets.get(k));
                }
            }

            if (trackPackets.size() == 0) { continue; }

            // The base decode time is the duration carried over from earlier fragments of this
            // track, zero on the first.
            TrackFragmentDecodeTimeBox tfdt = new TrackFragmentDecodeTimeBox(trackState.getCachedDuration());
            TrackFragmentHeaderBox tfhd = null;
            TrackRunBox trun = null;

            ArrayList<TrackRunSample> trunSample = new ArrayList<>();

            trafDataStarts.add(tdatPosition);

            switch (trackInfo.getCodecID())
            {
                case 10: // AAC

                    for (int j = 0; j < trackPackets.size(); j++)
                    {
                        FLVAudioPacket audioPacket = (FLVAudioPacket) trackPackets.get(j).getPacket();

                        // The frame's audio sample count is used as the trun sample duration, and
                        // frameDuration is the same in seconds: 1024 samples at 44100 Hz give
                        // about 0.0232.
                        int audioFrameTime = audioPacket.getAudioSamples();
                        double frameDuration = (double) audioPacket.getAudioSamples() / trackInfo.getSampleRate();

                        tdatParts.put(audioPacket.getAudioFrameData().array());
                        tdatPosition += audioPacket.getAudioFrameData().array().length;

                        trunSample.add(new TrackRunSample(audioFrameTime, audioPacket.getAudioFrameData().array().length));

                        trackState.setSamplesProcessed(trackState.getSamplesProcessed() + audioPacket.getAudioSamples());

                        muxerStats.addAudioTime(audioFrameTime);
                        muxerStats.addAudioDuration(frameDuration);
                        muxerStats.incrementAudioFrameCount();
                    }

                    // default-base-is-moof
                    tfhd = new TrackFragmentHeaderBox(131072, trackID, 0, 0, 0, 0, 33554432);

                    // data offset | sample duration | sample size
                    int trunFlags = 769;
                    trun = new TrackRunBox(trunFlags, 0, trunSample);

                    // Decode time after this fragment, from all samples so far; with a time scale
                    // equal to the sample rate, ten frames of 1024 give 10240.
                    trackState.setCachedDuration(Math.round(trackState.getSamplesProcessed() * (trackInfo.getTimeScale() / trackInfo.getSampleRate())));
                    break;
                case 7: // AVC / H.264
                case 1752589105: // HEVC / H.265

                    int samplesProcessed = trackState.getSamplesProcessed();
                    int timeScale = trackInfo.getTimeScale();
                    // Cumulative time of frames already written. Each duration is the difference
                    // of two rounded cumulative times, so rounding never drifts: at time scale
                    // 1000 and 30 fps, frame 1 ends at 33, frame 2 at round(66.67) = 67 and frame
                    // 3 at 100, giving 33, 34 and 33.
                    double lastTime = Math.round((double) samplesProcessed * timeScale / videoFrameRate);

                    for (int j=0;j<trackPackets.size();j++)
                    {
                        FLVVideoPacket videoPacket = (FLVVideoPacket) trackPackets.get(j).getPacket();

                        // Packets with a negative duration still add their bytes but get zero
                        // duration and leave samplesProcessed alone, so the timeline after them is
                        // unchanged.
                        if (videoPacket.getDuration() >= 0)
                        {
                            samplesProcessed++;
                            double nextTime = Math.round((double) samplesProcessed * timeScale / videoFrameRate);

                            int videoFrameTime = (int)(nextTime - lastTime);
                            double videoFrameDuration = 1.0 / videoFrameRate;
                            lastTime = nextTime;

                            // A negative composition time is replaced by 1 ms.
                            int videoCompositionTime = videoPacket.getCompositionTime() >= 0 ? videoPacket.getCompositionTime() : 1;
                            int compositionTime = (int)(nextTime + (double)Math.round((double) videoCompositionTime * timeScale / 1000.0));

                            // Because nextTime is whole, this equals the composition time
                            // converted from milliseconds to the track time scale: 40 ms at 90000
                            // gives 3600.
                            int finalCompositionTime = (int) (compositionTime - nextTime);

                            tdatParts.put(videoPacket.getVideoFrameData().array());
                            tdatPosition += videoPacket.getVideoFrameData().array().length;

                            // hasKeyFrame stays set once any video sample in the chunk is a keyframe.
                            hasKeyFrame = hasKeyFrame || videoPacket.getVideoFrameType() == VideoFrameType.KEYFRAME;

                            int frameFlags = videoPacket.getVideoFrameType() == VideoFrameType.KEYFRAME ? 33554432 : 16842752;
                            trunSample.add(new TrackRunSample(videoFrameTime, videoPacket.getVideoFrameData().array().length, frameFlags, finalCompositionTime));

                            muxerStats.addVideoTime(videoFrameTime);
                            muxerStats.addVideoDuration(videoFrameDuration);
                            muxerStats.incrementVideoFrameCount();

                        } else {
                            tdatParts.put(videoPacket.getVideoFrameData().array());
                            tdatPosition += videoPacket.getVideoFrameData().array().length;

                            hasKeyFrame = hasKeyFrame || videoPacket.getVideoFrameType() == VideoFrameType.KEYFRAME;
                            int frameFlags = videoPacket.getVideoFrameType() == VideoFrameType.KEYFRAME ? 33554432 : 16842752;
                            // Zero duration and a composition offset of one tick.
                            trunSample.add(new TrackRunSample(0, videoPacket.getVideoFrameData().array().length, frameFlags, 1));

                            muxerStats.addVideoTime(0);
                            muxerStats.addVideoDuration(0);
                            muxerStats.incrementVideoFrameCount();
                        }

                    }

                    // default-base-is-moof
                    tfhd = new TrackFragmentHeaderBox(131072, trackID, 0, 0, 0, 0, 33554432);

                    // data offset | sample duration | sample size | sample flags | composition time offset
                    trunFlags = 3841;
                    trun = new TrackRunBox(trunFlags, 0, trunSample, 0);

                    // lastTime is the end of the last timed frame and becomes the next fragment's
                    // base decode time.
                    trackState.setCachedDuration((int)lastTime);
                    trackState.setSamplesProcessed(samplesProcessed);
                    break;
            }

            TrackFragmentBox traf = new TrackFragmentBox(tfhd, tfdt, trun);
            trafs.add(traf);
        }

        // Stats are updated once per fragment, after the samples of all tracks were counted.
        muxerStats.signTempo();
        muxerStats.output();

        List<MP4CachedPacket> tempPackets = new MP4PacketCollection();

        // Packets from originalListSize onward were not taken and start the next cache.
        for (int j = originalListSize;j<this.cachedPackets.size();j++)
        {
            tempPackets.add(this.cachedPackets.get(j));
        }

        this.cachedPackets = tempPackets;

        MovieFragmentHeaderBox moofHeader = new MovieFragmentHeaderBox(++this.chunkIndex);
        MovieFragmentBox moof = new MovieFragmentBox(moofHeader, trafs);
        // The moof is built first to learn its length, which the data offsets below need.
        byte[] moofByte = moof.build();

        MediaDataBox mdat = new MediaDataBox(tdatParts.getByteArray());

        // The 8 covers the mdat size and type fields; with default-base-is-moof the offsets count
        // from the moof's first byte. For a 600-byte moof with 2000 bytes of audio first, the
        // audio run gets 608 and the video run 2608.
        int tdatOffset = moofByte.length + 8;
        for (int l=0;l<trafs.size();l++)
        {
            trafs.get(l).getTFRunBox().setDataOffset(tdatOffset + trafDataStarts.get(l));
        }

        // The DataChunk also carries whether any video sample in this fragment was a keyframe.
        DataChunk dataChunk = new DataChunk(moof, mdat, hasKeyFrame);

        ByteBuffer chunk = dataChunk.compile();
        this.filePos += chunk.array().length;
        chunk.position(0);
        pushChunk(chunk);
    }

    /**
     * Builds the codec string from the HEVCDecoderConfigurationRecord: byte 1 holds profile space,
     * tier flag and profile, bytes 2 to 5 the compatibility flags, bytes 6 to 11 the constraint
     * flags and byte 12 the level, so at least 13 bytes are needed. Compatibility flags are
     * bit-reversed before hex output and trailing zero constraint bytes are dropped; byte 1 of
     * 0x01, flags 0x60000000, level 93 and constraint 0x90 give hvc1.1.6.L93.90.
     */
    private static String hevcCodecString(byte[] hvcC) {
        int profileSpace = (hvcC[1] & 0xFF) >> 6;
        StringBuilder codec = new StringBuilder("hvc1.");
        if (profileSpace > 0) { codec.append((char) ('A' + profileSpace - 1)); }
        codec.append(hvcC[1] & 0x1F);
        int compatibility = (hvcC[2] & 0xFF) << 24 | (hvcC[3] & 0xFF) << 16 | (hvcC[4] & 0xFF) << 8 | (hvcC[5] & 0xFF);
        codec.append('.').append(Integer.toHexString(Integer.reverse(compatibility)).toUpperCase());
        codec.append('.').append((hvcC[1] & 0x20) != 0 ? 'H' : 'L').append(hvcC[12] & 0xFF);
        int lastConstraint = 11;
        while (lastConstraint >= 6 && hvcC[lastConstraint] == 0) { lastConstraint--; }
        for (int i = 6; i <= lastConstraint; i++) {
            codec.append('.').append(Integer.toHexString(hvcC[i] & 0xFF).toUpperCase());
        }
        return codec.toString();
    }

    /**
     * True only for a video packet whose frame type is KEYFRAME; any other packet gives false.
     */
    private boolean checkIfKeyFrame(MP4CachedPacket mp4CachedPacket) {

        if (mp4CachedPacket.getPacket().getPacketType() == PacketType.VIDEO_PACKET)
        {
            FLVVideoPacket video = (FLVVideoPacket) mp4CachedPacket.getPacket();
            return video.getVideoFrameType() == VideoFrameType.KEYFRAME;
        }

        return false;
    }

    /**
     * Rewinds before handing the buffer over; the client receives this buffer itself.
     */
    private void pushChunk(ByteBuffer dataChunk) {
        dataChunk.position(0);
        this.client.onPacketCreation(dataChunk);
    }

    public void setFramesToSkip(int framesToSkip) {
        this.framesToSkip = framesToSkip;
    }

    private void flush() {

    }

    /**
     * Null until the header is built; the array is shared with the buffer pushed to the client.
     */
    public byte[] getHeaderBytes() {
        return this.headerBytes;
    }

    /**
     * isRemoving is set first and isRemoved last. Both are volatile, so pushPacket on another
     * thread stops taking packets once either is visible. The fields a packet already past those
     * checks uses are left in place.
     */
    public void closeMuxer() {
        this.isRemoving = true;
        this.total = null;
        this.state = MP4MuxerState.CLOSED;
        this.isRemoved = true;
    }

    /**
     * Built once in the constructor and updated on each fragment.
     */
    public MuxerStats getMuxerStats() {
        return this.muxerStats;
    }

    /**
     * Sets the state unconditionally; the constructor calls it once, after the track states exist.
     */
    private void checkIfNeedHeaderData() {
        this.state = MP4MuxerState.NEED_HEADER_DATA;
    }
}
