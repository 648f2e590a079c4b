package com.selvivan.toolbox;

import android.media.MediaFormat;

/** What probeVideo reads from a video file: tracks, formats, size, timing and audio totals. */
public final class VideoInfo {
    public int videoTrack;
    public int audioTrack;
    public MediaFormat format;
    public MediaFormat audioFormat;
    public String mime;
    public int width;
    public int height;
    public int rotation;
    public int frameCount;
    public double frameRate;
    public long durationUs;
    public long startTimeUs;
    public long firstVideoTimeUs;
    public long lastVideoTimeUs;
    public long firstAudioTimeUs;
    public long lastAudioTimeUs;
    public long audioSampleCount;
    public long audioBytes;
}
