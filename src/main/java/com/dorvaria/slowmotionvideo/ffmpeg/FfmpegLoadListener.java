/*
 * Ffmpeg.load calls this after clearing its program, so later execute calls throw.
 */
package com.dorvaria.slowmotionvideo.ffmpeg;

/**
 * Told when the ffmpeg program was looked for but there is none to run on this device.
 */
public interface FfmpegLoadListener {
    void onLoadFailed();
}
