/*
 * Trims a video clip and speeds it up or slows it down with ffmpeg, shows progress, then opens
 * SharingActivity on the result. onCreate reads the speed, the clip's start and end seconds, the
 * source and audio paths and a type from the intent. It derives the seek point, the output length
 * and outputDuration, loads ffmpeg, picks an output folder and runs the first pass into tempPath
 * through runEncode with request code 222. For type "gallery", that pass's success starts
 * runAudioMerge, which puts the chosen audio file under the new video in finalPath and deletes
 * tempPath; for any other type, tempPath is the result. Both passes turn ffmpeg's "time=" output
 * into a percentage of outputDuration.
 */
package com.dorvaria.slowmotionvideo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dorvaria.slowmotionvideo.ffmpeg.Ffmpeg;
import com.dorvaria.slowmotionvideo.ffmpeg.FfmpegLoadListener;
import com.dorvaria.slowmotionvideo.ffmpeg.FfmpegResponseHandler;
import com.dorvaria.slowmotionvideo.ffmpeg.Storage;
import com.dorvaria.slowmotionvideo.error.ExportException;
import com.dorvaria.slowmotionvideo.error.ProcessingException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Scanner;
import java.util.regex.Pattern;

public class SavingActivity extends AppCompatActivity {
    private String videoPath;
    private String audioPath;
    private String finalPath;
    /**
     * Expected output length in seconds, the clip length divided by speed. Both progress handlers
     * divide by it, and a value of 0 turns progress updates off.
     */
    float outputDuration;
    private String tempPath;
    private String type;


    private Ffmpeg ffmpeg;
    private CustomLoadingView progressView1;
    private CustomLoadingView progressView2;
    private TextView status1;
    private TextView status2;
    private String logTag = "MOTION";
    /**
     * Playback factor from the intent. Only 2, 4, 0.5 and 0.25 get a command and a scaled endTime.
     */
    private float speed;
    private int minTime;
    private int maxTime;
    /**
     * startTime is the -ss seek point and endTime the -t output length, both built by formatTime.
     */
    private String startTime;
    private String endTime;
    /**
     * Root of the MyEditorAudio folder, set in onCreate and used again by runEncode when it names
     * the merged file.
     */
    private File storageDir;

    /**
     * Whole seconds to "mm:ss", or "hh:mm:ss" from one hour up. For example, 75 gives "01:15" and
     * 3725 gives "01:02:05". ffmpeg reads both forms.
     */
    private String formatTime(int seconds) {
        int hours = seconds / 3600;
        int mins = (seconds % 3600) / 60;
        int secs = seconds % 60;

        String format = twoDigits(hours) + ":" + twoDigits(mins) + ":" + twoDigits(secs);
        if (twoDigits(hours).equals("00")) {
            return twoDigits(mins) + ":" + twoDigits(secs);
        } else {
            return format;
        }
    }

    /**
     * Pads to two digits: 0 gives "00", 7 gives "07" and 42 gives "42". A value of 100 or more
     * keeps all its digits, which only hours can reach.
     */
    private String twoDigits(int n) {
        if (n == 0) {
            return "00";
        } else if (n / 10 == 0) {
            return "0" + n;
        } else {
            return String.valueOf(n);
        }

    }

    /**
     * Appends text and a line break to audio.txt in Storage.directory, creating the folder and the
     * file first when they are missing. FileWriter opens in append mode, so earlier lines are
     * kept. Any IOException is only printed, so the caller never sees a failure.
     */
    public static void appendLog(String text) {

        if (!Storage.directory.exists()) {
            Storage.directory.mkdirs();
        }

        File logFile = new File(Storage.directory, "audio.txt");

        if (!logFile.exists()) {
            try {
                logFile.createNewFile();

                System.out.println("bnm..........");
            } catch (IOException e) {
                System.out.println("bnm..........222");

                e.printStackTrace();
            }

        }

        try {

            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(text);
            buf.newLine();


            buf.close();
        } catch (IOException e) {
            e.printStackTrace();

            System.out.println("qqqqqqqqqwwwww        " + e);
        }

    }


    /**
     * Both failure paths, the listener callback and a thrown ExportException, end in the same
     * dialog.
     */
    private void loadFfmpegLibrary() {

        try {
            ffmpeg.load(new FfmpegLoadListener() {
                @Override
                public void onLoadFailed() {
                    showUnsupportedDialog();
                }
            });
        } catch (ExportException e) {
            showUnsupportedDialog();
        }
    }


    private void showUnsupportedDialog() {
        // The dialog can't be cancelled, so its OK button, which finishes the activity, is the
        // only way out.
        new AlertDialog.Builder(SavingActivity.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.device_not_supported))
                .setMessage(getString(R.string.device_not_supported_message))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        SavingActivity.this.finish();
                    }
                })
                .create()
                .show();
    }

    /**
     * First pass. Only requestCode 222 acts on success. A failure only shows a toast and leaves
     * the activity open, as does a ProcessingException.
     */
    private void runEncode(final String[] command, final int requestCode) {

        try {
            ffmpeg.execute(command, new FfmpegResponseHandler() {
                @Override
                public void onSuccess(String message) {
                    if (requestCode == 222) {
                        System.out.println("aaaaaaaaaaa............");
                        // "gallery" means a separate audio file must be added, so the first
                        // progress view gives way to the second and a second pass starts.
                        if (type.equals("gallery")) {
                            status1.setVisibility(View.GONE);
                            status2.setVisibility(View.VISIBLE);
                            progressView1.setVisibility(View.GONE);
                            progressView2.setVisibility(View.VISIBLE);
                            System.out.println("zzzzzzzzzz............");
                            final File dir1 = new File(storageDir.getAbsolutePath() + "/MyEditorAudio/");
                            dir1.mkdirs();
                            // A new timestamped name keeps finalPath apart from tempPath, which
                            // sits in the same folder.
                            String final_filename = "edited_video" + System.currentTimeMillis() + ".mp4";
                            File outFileaudio = new File(dir1, final_filename);
                            finalPath = outFileaudio.toString();


                            // finalPath is set before the merge runs so that the merge's success
                            // handler can scan, share and open that file.
                            runAudioMerge(buildMergeCommand(finalPath), 222);
                        } else {
                            // With no audio pass, tempPath is the finished file. It goes to the
                            // media scanner so it is indexed in the media store, then opens in
                            // SharingActivity. finish() closes this screen so Back skips the
                            // completed job.
                            MediaScannerConnection.scanFile(SavingActivity.this, new String[]{tempPath}, null,
                                    new MediaScannerConnection.OnScanCompletedListener() {

                                        public void onScanCompleted(String path, Uri uri) {
                                        }
                                    });
                            Toast.makeText(getApplicationContext(), "VIdeo Created", Toast.LENGTH_SHORT).show();
                            Intent intent=new Intent(getApplicationContext(),SharingActivity.class);
                            intent.putExtra("path",tempPath);
                            intent.putExtra("show",false);
                            startActivity(intent);
                            finish();
                        }
                    }
                }

                @Override
                public void onProgress(String message) {
                    Log.d(logTag, "Started command : ffmpeg " + command);
                    Log.d(logTag, "=======PROGRESS======== " + message);


                    // Reads the elapsed "time=hh:mm:ss.xx" value from ffmpeg's output
                    String key = "(?<=time=)[\\d:.]*";
                    Pattern p = Pattern.compile(key);
                    Scanner scanner = new Scanner(message);

                    String match = scanner.findWithinHorizon(p, 0);


                    if (match != null) {
                        // Example: for a line holding "time=00:00:06.25", findWithinHorizon with
                        // horizon 0 searches the whole message. The match splits into 0, 0 and
                        // 6.25, giving 6.25 s, which against an outputDuration of 12.5 sets the
                        // bar to 50.
                        String[] parts = match.split(":");
                        int hour = Integer.parseInt(parts[0]);
                        int min = Integer.parseInt(parts[1]);
                        float seconds = Float.parseFloat(parts[2]);

                        float elapsedSeconds = hour * 3600 + min * 60 + seconds;
                        // outputDuration is 0 when min and max are equal, and this check skips the
                        // division in that case.
                        if (outputDuration != 0) {
                            float percentage = elapsedSeconds / outputDuration * 100;
                            status1.setText("Creating Video ");
                            progressView1.setProgress((int) percentage);
                            System.out.println("bdkjsbvjsd    11111111111      " + (int) percentage);
                            Log.d(logTag, "=======PROGRESS======== " + percentage);
                        }


                    }
                }

                @Override
                public void onFailure(String message) {
                    Log.d("sssss", "Create video failure: " + message);
                    Toast.makeText(SavingActivity.this, "Fail ", Toast.LENGTH_SHORT).show();
                    System.out.println("rammmmmmmmmm " + message);
                }

                @Override
                public void onStart() {
                    Log.d(logTag, "Started command : ffmpeg " + command);
                    System.out.println("voice_duration.........444  " + outputDuration);

                }

                @Override
                public void onFinish() {
                    Log.d(logTag, "Finished command : ffmpeg " + command);
                }
            });
        } catch (ProcessingException e) {
            Toast.makeText(SavingActivity.this, "Fail ", Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Second pass, started from runEncode only for type "gallery". On success with code 222 it
     * removes tempPath, scans finalPath and opens SharingActivity on it. A failure or
     * ProcessingException only shows a toast and leaves the activity open. Progress drives the
     * second view with the same time-to-percentage math as the first pass.
     */
    private void runAudioMerge(final String[] command, final int requestCode) {

        try {
            ffmpeg.execute(command, new FfmpegResponseHandler() {
                @Override
                public void onSuccess(String message) {
                    if (requestCode == 222) {
                        System.out.println("dbcdjkbvsdf      success--------------");
                        System.out.println("xxxxxxxxxxx............");
                        // The first-pass file is no longer needed once its video has been copied
                        // into finalPath.
                        File temp = new File(tempPath);
                        if (temp.exists()) {
                            temp.delete();
                        }

                        MediaScannerConnection.scanFile(SavingActivity.this, new String[]{finalPath}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {

                                    public void onScanCompleted(String path, Uri uri) {
                                    }
                                });
                        Toast.makeText(getApplicationContext(), "VIdeo Created", Toast.LENGTH_SHORT).show();
                        Intent intent=new Intent(getApplicationContext(),SharingActivity.class);
                        intent.putExtra("path",finalPath);
                        intent.putExtra("show",false);
                        startActivity(intent);
                        finish();
                    }
                }

                @Override
                public void onProgress(String message) {
                    Log.d(logTag, "Started command : ffmpeg " + command);
                    Log.d(logTag, "=======PROGRESS======== " + message);


                    // Reads the elapsed "time=hh:mm:ss.xx" value from ffmpeg's output
                    String key = "(?<=time=)[\\d:.]*";
                    Pattern p = Pattern.compile(key);
                    Scanner scanner = new Scanner(message);

                    String match = scanner.findWithinHorizon(p, 0);


                    if (match != null) {
                        String[] parts = match.split(":");
                        int hour = Integer.parseInt(parts[0]);
                        int min = Integer.parseInt(parts[1]);
                        float seconds = Float.parseFloat(parts[2]);

                        float elapsedSeconds = hour * 3600 + min * 60 + seconds;
                        if (outputDuration != 0) {
                            float percentage = elapsedSeconds / outputDuration * 100;
                            status2.setText("Adding Audio ");
                            progressView2.setProgress((int) percentage);
                            System.out.println("bdkjsbvjsd    22222222222      " + (int) percentage);
                            Log.d(logTag, "=======PROGRESS======== " + percentage);
                        }


                    }
                }

                @Override
                public void onFailure(String message) {
                    Log.d("sssss", "Create video failure: " + message);
                    Toast.makeText(SavingActivity.this, "Fail ", Toast.LENGTH_SHORT).show();
                    System.out.println("rammmmmmmmmm " + message);
                }

                @Override
                public void onStart() {
                    Log.d(logTag, "Started command : ffmpeg " + command);
                    System.out.println("voice_duration.........444  " + outputDuration);

                }

                @Override
                public void onFinish() {
                    Log.d(logTag, "Finished command : ffmpeg " + command);
                }
            });
        } catch (ProcessingException e) {
            Toast.makeText(SavingActivity.this, "Fail ", Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * First pass that keeps the source sound. It seeks to startTime, limits the output to endTime,
     * scales video timestamps by 1/speed and the audio tempo by speed, then encodes at 15 fps and
     * 2500k with libx264 and AAC. Any speed other than the four listed returns the empty array.
     */
    public String[] buildAudioCommand(String filePath) {
        String[] audioCommand = new String[0];
        System.out.println("tghjkl........3433" + startTime + " " + endTime);

        if (speed == 2.0f) {
            // setpts=0.5*PTS halves every timestamp, so a 10 s stretch plays in 5 s, and
            // atempo=2.0 keeps the sound in step. With -ss before -i the input is seeked, so -t
            // counts output time from that point.
            audioCommand = new String[]{"-ss", startTime,
                    "-i", videoPath,
                    "-t", endTime, "-filter_complex", "[0:v]setpts=0.5*PTS[v];[0:a]atempo=2.0[a]", "-map", "[v]", "-map", "[a]", "-r", "15", "-b:v", "2500k", "-c:v", "libx264", "-c:a", "aac", "-movflags", "+faststart", "-shortest", "-preset", "ultrafast", filePath};
        } else if (speed == 4.0f) {
            // atempo accepts factors from 0.5 to 2.0 per stage, so 4x chains two 2.0 stages and
            // 0.25x chains two 0.5 stages.
            audioCommand = new String[]{"-ss", startTime,
                    "-i", videoPath,
                    "-t", endTime, "-filter_complex", "[0:v]setpts=0.25*PTS[v];[0:a]atempo=2.0,atempo=2.0[a]", "-map", "[v]", "-map", "[a]", "-r", "15", "-b:v", "2500k", "-c:v", "libx264", "-c:a", "aac", "-movflags", "+faststart", "-shortest", "-preset", "ultrafast", filePath};
        } else if (speed == 0.5f) {
            audioCommand = new String[]{"-ss", startTime,
                    "-i", videoPath,
                    "-t", endTime, "-filter_complex", "[0:v]setpts=2.0*PTS[v];[0:a]atempo=0.5[a]", "-map", "[v]", "-map", "[a]", "-r", "15", "-b:v", "2500k", "-c:v", "libx264", "-c:a", "aac", "-movflags", "+faststart", "-shortest", "-preset", "ultrafast", filePath};
        } else if (speed == 0.25f) {
            audioCommand = new String[]{"-ss", startTime,
                    "-i", videoPath,
                    "-t", endTime, "-filter_complex", "[0:v]setpts=4.0*PTS[v];[0:a]atempo=0.5,atempo=0.5[a]", "-map", "[v]", "-map", "[a]", "-r", "15", "-b:v", "2500k", "-c:v", "libx264", "-c:a", "aac", "-movflags", "+faststart", "-shortest", "-preset", "ultrafast", filePath};
        }
        System.out.println("tgtgtg..............." + outputDuration);
        return audioCommand;
    }

    /**
     * Same trim and retiming as buildAudioCommand, but it maps only the video and -an drops sound.
     * onCreate uses it for every type except "original"; for "gallery", sound is added back in the
     * merge pass.
     */
    public String[] buildVideoOnlyCommand(String filePath) {
        String[] videoCommand = new String[0];
        System.out.println("tghjkl........3433   " + startTime + " " + endTime);

        if (speed == 2.0f) {
            videoCommand = new String[]{"-ss", startTime,
                    "-i", videoPath,
                    "-t", endTime, "-filter_complex", "[0:v]setpts=0.5*PTS[v]", "-map", "[v]", "-an", "-r", "15", "-b:v", "2500k", "-c:v", "libx264", "-c:a", "aac", "-movflags", "+faststart", "-shortest", "-preset", "ultrafast", filePath};
        } else if (speed == 4.0f) {
            videoCommand = new String[]{"-ss", startTime,
                    "-i", videoPath,
                    "-t", endTime, "-filter_complex", "[0:v]setpts=0.25*PTS[v]", "-map", "[v]", "-an", "-r", "15", "-b:v", "2500k", "-c:v", "libx264", "-c:a", "aac", "-movflags", "+faststart", "-shortest", "-preset", "ultrafast", filePath};
        } else if (speed == 0.5f) {
            videoCommand = new String[]{"-ss", startTime,
                    "-i", videoPath,
                    "-t", endTime, "-filter_complex", "[0:v]setpts=2.0*PTS[v]", "-map", "[v]", "-an", "-r", "15", "-b:v", "2500k", "-c:v", "libx264", "-c:a", "aac", "-movflags", "+faststart", "-shortest", "-preset", "ultrafast", filePath};
        } else if (speed == 0.25f) {
            videoCommand = new String[]{"-ss", startTime,
                    "-i", videoPath,
                    "-t", endTime, "-filter_complex", "[0:v]setpts=4.0*PTS[v]", "-map", "[v]", "-an", "-r", "15", "-b:v", "2500k", "-c:v", "libx264", "-c:a", "aac", "-movflags", "+faststart", "-shortest", "-preset", "ultrafast", filePath};
        }
        System.out.println("tgtgtg..............." + outputDuration);
        return videoCommand;
    }

    /**
     * Maps stream 0 of tempPath and stream 0 of audioPath, so audioPath must start with an audio
     * stream. Both streams are copied without re-encoding, and -shortest ends the output with the
     * shorter of the two. -y overwrites the output.
     */
    public String[] buildMergeCommand(String outputFilePath) {
        return new String[]{
                "-i", tempPath, "-i", audioPath, "-map", "0:0", "-map", "1:0", "-acodec", "copy", "-c:v", "copy", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-shortest", "-y", outputFilePath
        };
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saving);

        ffmpeg = Ffmpeg.getInstance(this);

        progressView1 = findViewById(R.id.freshDownloadView1);
        status1 = findViewById(R.id.prog);

        progressView2 = findViewById(R.id.freshDownloadView2);
        status2 = findViewById(R.id.prog2);


        // Missing extras default to speed 2 and to 0 for min and max.
        speed = getIntent().getFloatExtra("float", 2);
        videoPath = getIntent().getStringExtra("videopath");
        audioPath = getIntent().getStringExtra("selectedAudio");
        System.out.println("sdfvds............" + audioPath);
        minTime = getIntent().getIntExtra("min", 0);
        maxTime = getIntent().getIntExtra("max", 0);
        int duration = maxTime - minTime;
        type = getIntent().getStringExtra("type");

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        // Float division: min 10 and max 35 at speed 0.5 give 25 / 0.5 = 50 seconds.
        outputDuration = duration / speed;
        // minTime 10 gives "00:10".
        startTime = formatTime(minTime);
        // The unscaled clip length stays only when speed matches none of the four cases below.
        endTime = formatTime(maxTime - minTime);
        // endTime is the output length passed to -t, not an end position. It uses integer
        // division: a duration of 25 at speed 2 gives "00:12", while outputDuration is 12.5.
        if (speed == 2) {
            endTime = formatTime((maxTime - minTime) / 2);
        } else if (speed == 4) {
            endTime = formatTime((maxTime - minTime) / 4);
        } else if (speed == 0.5f) {
            // Slow speeds stretch the output: 25 s at 0.5 gives formatTime(50), which is "00:50",
            // and at 0.25 gives formatTime(100), which is "01:40".
            endTime = formatTime((maxTime - minTime) * 2);
        } else if (speed == 0.25f) {
            endTime = formatTime((maxTime - minTime) * 4);
        }


        // Any load failure brings up the dialog that closes this activity.
        loadFfmpegLibrary();


        boolean isSDCardPresent = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);

        // External storage is used only when it is mounted; otherwise output goes to the app's
        // private files folder.
        if (isSDCardPresent) {
            storageDir = Environment.getExternalStorageDirectory();
        } else {
            storageDir = this.getFilesDir();
        }


        final File dir = new File(storageDir.getAbsolutePath() + "/MyEditorAudio/");
        dir.mkdirs();
        String f_name = "edited_video" + System.currentTimeMillis() + ".mp4";
        File outFile = new File(dir, f_name);
        // The timestamped name is seldom taken, and this clears any leftover file with the same
        // name before ffmpeg writes.
        if (outFile.exists()) {
            boolean deleted = outFile.delete();
            System.out.println(" " + deleted);
        }


        tempPath = outFile.toString();


        String[] cmd;
       // "original" keeps the source sound, retimed with the video. Every other type, "gallery"
       // included, encodes video only. type must be present in the intent, because equals is
       // called on it.
       if (!type.equals("original")){
           cmd = buildVideoOnlyCommand(tempPath);
       }else{
           cmd = buildAudioCommand(tempPath);
       }



        // 222 is the only request code that runEncode's success handler acts on.
        runEncode(cmd, 222);

        System.out.println("tghjkl........" + minTime + " " + maxTime + " " + duration + " " + outputDuration + " " + speed + " " + audioPath);

    }


}
