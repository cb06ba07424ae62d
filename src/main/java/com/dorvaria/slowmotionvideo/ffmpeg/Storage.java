/*
 * Holds one shared folder path. It is fixed when the class loads, with no check that external
 * storage is mounted.
 */
package com.dorvaria.slowmotionvideo.ffmpeg;

import android.os.Environment;

import java.io.File;

/**
 * The app's folder on external storage, where its videos and audio.txt go.
 */
public class Storage {
    public static File directory = new File(Environment.getExternalStorageDirectory(), "MyEditorAudio");
}
