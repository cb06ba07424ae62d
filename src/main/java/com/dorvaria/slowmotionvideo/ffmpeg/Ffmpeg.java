/*
 * Wraps the ffmpeg executable that the JavaCPP Loader unpacks. load finds its path once, and
 * execute runs it as a child process with the given arguments. One shared instance holds the path
 * and a running flag, so a second command is refused until the first one's result has been
 * delivered on the main looper. A reader thread collects the combined output, posting each line as
 * progress, then posts success or failure by exit code, followed by onFinish. load must leave a
 * usable program before execute is called, or execute throws.
 */
package com.dorvaria.slowmotionvideo.ffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dorvaria.slowmotionvideo.error.ExportException;
import com.dorvaria.slowmotionvideo.error.ProcessingException;

import org.bytedeco.javacpp.Loader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs the ffmpeg program that org.bytedeco:ffmpeg ships, one command at a time, off the main
 * thread, and reports to the handler on the main thread.
 */
public class Ffmpeg {
    private static Ffmpeg instance;
    private String program;
    private boolean running;

    /**
     * Creates the single instance on the first call and returns it afterwards, so program and
     * running are shared by every caller.
     */
    public static Ffmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new Ffmpeg();
        }
        return instance;
    }

    /**
     * Throws when the program can't be exported from its package for this device; tells the
     * listener when the loader gives no program that can run.
     */
    public void load(FfmpegLoadListener listener) throws ExportException {
        try {
            // Loader.load returns the path of the program it unpacked. A link error means the
            // native libraries could not be loaded on this device.
            program = Loader.load(org.bytedeco.ffmpeg.ffmpeg.class);
        } catch (UnsatisfiedLinkError e) {
            // String.valueOf turns a null message into the text "null" rather than passing null
            // on.
            throw new ExportException(String.valueOf(e.getMessage()));
        }
        // A null or non-executable path counts as no program. Clearing the field makes every later
        // execute throw "ffmpeg is not loaded".
        if (program == null || !new File(program).canExecute()) {
            program = null;
            listener.onLoadFailed();
        }
    }

    public void execute(final String[] command, final FfmpegResponseHandler handler) throws ProcessingException {
        if (program == null) {
            throw new ProcessingException("ffmpeg is not loaded");
        }
        // running is cleared only in the final posted runnable, so a command started before the
        // previous one's callbacks ran is refused.
        if (running) {
            throw new ProcessingException("ffmpeg is already running");
        }
        // The program path goes first; for example, {"-i", "a.mp4"} becomes {program, "-i",
        // "a.mp4"}.
        String[] line = new String[command.length + 1];
        line[0] = program;
        System.arraycopy(command, 0, line, 1, command.length);
        final Process process;
        try {
            // ffmpeg writes its log to stderr. Merging that into stdout lets the one reader below
            // drain everything, so the child cannot block on a full pipe.
            process = new ProcessBuilder(line).redirectErrorStream(true).start();
            // Closing stdin means any read of input by the program ends at once instead of
            // waiting.
            process.getOutputStream().close();
        } catch (IOException e) {
            throw new ProcessingException(e.getMessage());
        }
        // Set only after the process started. A start failure throws with the flag still false and
        // no handler method called.
        running = true;
        // onStart runs on the caller's thread, before any of the posted callbacks.
        handler.onStart();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final StringBuilder output = new StringBuilder();
                int code;
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String text;
                    while ((text = reader.readLine()) != null) {
                        output.append(text).append('\n');
                        // A final copy per line, because text is reassigned by the loop while the
                        // posted runnable runs later.
                        final String message = text;
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onProgress(message);
                            }
                        });
                    }
                    // Waited on only after the output ends. Exit code 0 alone counts as success.
                    code = process.waitFor();
                } catch (IOException | InterruptedException e) {
                    output.append(e).append('\n');
                    // An I/O error or interrupt is reported as failure, with the exception text
                    // appended to the output onFailure receives.
                    code = -1;
                }
                final boolean success = code == 0;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before the callbacks, so a handler can start the next command
                        // from onSuccess or onFailure.
                        running = false;
                        if (success) {
                            handler.onSuccess(output.toString());
                        } else {
                            handler.onFailure(output.toString());
                        }
                        handler.onFinish();
                    }
                });
            }
        }).start();
    }
}
