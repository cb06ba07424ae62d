/*
 * Callbacks for one Ffmpeg.execute run. onStart comes synchronously inside execute; the rest are
 * posted to the main looper.
 */
package com.dorvaria.slowmotionvideo.ffmpeg;

/**
 * Called on the main thread: onStart, onProgress for each output line, onSuccess or onFailure with
 * the whole output, then onFinish.
 */
public interface FfmpegResponseHandler {
    void onStart();

    void onProgress(String message);

    void onSuccess(String message);

    void onFailure(String message);

    void onFinish();
}
