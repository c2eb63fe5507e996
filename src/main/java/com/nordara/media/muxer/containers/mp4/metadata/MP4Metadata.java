package com.nordara.media.muxer.containers.mp4.metadata;

import com.nordara.media.muxer.MP4Track;
import com.nordara.media.muxer.codecs.video.VideoCodecType;
import com.nordara.media.muxer.containers.flv.metadata.RawMetaData;
import com.nordara.storm.streaming.containers.StreamMetaData;
import com.nordara.storm.streaming.containers.types.AudioCodecType;

import java.util.ArrayList;
import java.util.List;

/**
 * The two tracks MP4Muxer writes, built from a stream's metadata: the audio track first, then the
 * video track. The track IDs reported here are indexes into getMP4Tracks. Values the metadata
 * leaves out get the usual defaults: 44100 Hz, 16-bit stereo audio.
 */
public class MP4Metadata {

    private static final int AVC_CODEC_ID = 7;
    private static final int AAC_CODEC_ID = 10;
    private static final int VIDEO_TIME_SCALE = 90000;
    private static final int DEFAULT_SAMPLE_RATE = 44100;
    private static final int DEFAULT_SAMPLE_SIZE = 16;
    private static final int DEFAULT_CHANNELS = 2;

    private static final int AUDIO_TRACK_ID = 0;
    private static final int VIDEO_TRACK_ID = 1;

    private final List<MP4Track> tracks = new ArrayList<>();

    /**
     * From the metadata of the old RTMP client pipeline, which only carries H.264 and AAC.
     */
    public MP4Metadata(RawMetaData metaData) {
        int audioCodecID = (metaData.getSoundCodecType() == AudioCodecType.AAC) ? AAC_CODEC_ID : 0;
        int videoCodecID = (metaData.getVideoCodecType() == VideoCodecType.H264) ? AVC_CODEC_ID : 0;

        tracks.add(MP4Track.createAudioTrack(audioCodecID,
                orDefault(metaData.getAudioChannels(), DEFAULT_CHANNELS),
                orDefault(metaData.getAudioSampleSize(), DEFAULT_SAMPLE_SIZE),
                orDefault(metaData.getAudioSampleRate(), DEFAULT_SAMPLE_RATE)));
        tracks.add(MP4Track.createVideoTrack(videoCodecID, metaData.getVideoTimeScale(), metaData.getWidth(), metaData.getHeight()));
    }

    public MP4Metadata(StreamMetaData metaData) {
        tracks.add(MP4Track.createAudioTrack(metaData.getAudioCodecID(),
                orDefault(metaData.getAudioChannels(), DEFAULT_CHANNELS),
                orDefault(metaData.getAudioSampleSize(), DEFAULT_SAMPLE_SIZE),
                orDefault(metaData.getAudioSampleRate(), DEFAULT_SAMPLE_RATE)));
        tracks.add(MP4Track.createVideoTrack(metaData.getVideoCodecID(), VIDEO_TIME_SCALE, metaData.getWidth(), metaData.getHeight()));
    }

    private static int orDefault(int value, int fallback) {
        return (value > 0) ? value : fallback;
    }

    public List<MP4Track> getMP4Tracks() {
        return tracks;
    }

    public int getAudioTrackID() {
        return AUDIO_TRACK_ID;
    }

    public int getVideoTrackID() {
        return VIDEO_TRACK_ID;
    }
}
