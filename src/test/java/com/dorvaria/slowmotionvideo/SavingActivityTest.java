/*
 * Runs SavingActivity end to end with the real ffmpeg program on generated clips and music. It
 * checks the toast, the finish, the hand-off to SharingActivity, and the duration and streams of
 * the file produced. Cases cover a speed change keeping audio, dropped audio, the gallery type
 * adding music, and two inputs that must fail: a missing file and speed 3. Further cases cover the
 * dialog when no program loads, the time arguments of the built commands, and appendLog appending
 * lines.
 */
package com.dorvaria.slowmotionvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.dorvaria.slowmotionvideo.ffmpeg.Storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class SavingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A 4 s clip with picture and sound, or 6 s of music, made by the ffmpeg program once. */
    static String clip(String name) throws Exception {
        // Cached under target/clips, so each clip is generated only once across tests and runs.
        File file = new File("target/clips", name);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            // .m4a names get 6 s of a 660 Hz tone; any other name gets a 4 s, 440 Hz tone as its
            // soundtrack.
            String tone = "sine=frequency=" + (name.endsWith(".m4a") ? "660:duration=6" : "440:duration=4");
            // The video case muxes a 160x120, 15 fps test pattern with the tone. -shortest ends
            // the file with the shorter input, and both are 4 s.
            Start.ffmpeg(name.endsWith(".m4a") ? new String[]{"-f", "lavfi", "-i", tone, "-c:a", "aac", file.getPath()}
                    : new String[]{"-f", "lavfi", "-i", "testsrc=duration=4:size=160x120:rate=15", "-f", "lavfi", "-i", tone,
                    "-c:v", "libx264", "-c:a", "aac", "-shortest", file.getPath()});
        }
        return file.getAbsolutePath();
    }

    private SavingActivity save(String video, int min, int max, float speed, String type) throws Exception {
        // The music clip is always passed as selectedAudio, so every type gets the same extras
        // apart from type and speed.
        Intent intent = new Intent(app, SavingActivity.class).putExtra("videopath", video).putExtra("min", min)
                .putExtra("max", max).putExtra("float", speed).putExtra("type", type)
                .putExtra("selectedAudio", clip("music.m4a"));
        SavingActivity activity = Robolectric.buildActivity(SavingActivity.class, intent).setup().get();
        // settle waits until the ffmpeg children have exited and their posted callbacks ran, so
        // the checks see the final state.
        Start.settle();
        return activity;
    }

    /** The checks every saved clip shares; returns what ffmpeg reads of the file handed on. */
    private String saved(SavingActivity activity, float seconds) throws Exception {
        // The toast text is compared exactly as the activity spells it.
        assertEquals("VIdeo Created", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SharingActivity.class.getName(), next.getComponent().getClassName());
        File file = new File(next.getStringExtra("path"));
        // The output lands in the files folder because external storage is not mounted under
        // Robolectric.
        assertEquals(new File(app.getFilesDir(), "MyEditorAudio"), file.getParentFile());
        // The folder must hold only the output file, so any intermediate file has been removed.
        assertEquals(Arrays.asList(file), Arrays.asList(file.getParentFile().listFiles()));
        // ffmpeg given only "-i" prints the file's info even though it ends without writing
        // anything.
        String info = Start.ffmpeg("-i", file.getPath());
        // Matches "Duration: 00:00:SS.ss", so only results under a minute are read.
        Matcher duration = Pattern.compile("Duration: 00:00:([\\d.]+)").matcher(info);
        assertTrue(info, duration.find());
        // Allows 0.3 s either way for encoder rounding of the stretched length.
        assertEquals(seconds, Float.parseFloat(duration.group(1)), 0.3);
        return info;
    }

    @Test
    public void keepsTheAudioAtHalfSpeed() throws Exception {
        // Seconds 1 to 4 of the 4 s clip at speed 0.5 are 3 s stretched to 6 s.
        SavingActivity activity = save(clip("in.mp4"), 1, 4, 0.5f, "original");
        String info = saved(activity, 6);
        assertTrue(info.contains("Video: h264") && info.contains("Audio: aac"));
        // Read straight from the package-private field. The last reported percentage must be near
        // 100; a slight overshoot is accepted.
        int progress = ((CustomLoadingView) activity.findViewById(R.id.freshDownloadView1)).progress;
        assertTrue("progress " + progress, progress >= 90 && progress <= 110);
    }

    @Test
    public void dropsTheAudioOfAnyOtherType() throws Exception {
        // Seconds 0 to 4 at speed 2 give 2 s. Any type other than original or gallery must yield a
        // file with no audio stream.
        String info = saved(save(clip("in.mp4"), 0, 4, 2f, "silent"), 2);
        assertTrue(info.contains("Video: h264") && !info.contains("Audio:"));
    }

    @Test
    public void galleryAddsTheMusicAndDeletesTheSilentPass() throws Exception {
        // During the gallery run the second loading view is shown and the first hidden; both stay
        // that way after saving.
        SavingActivity activity = save(clip("in.mp4"), 0, 4, 2f, "gallery");
        String info = saved(activity, 2);
        assertTrue(info.contains("Video: h264") && info.contains("Audio: aac"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.freshDownloadView2).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.freshDownloadView1).getVisibility());
    }

    @Test
    public void failureShowsAToastAndStays() throws Exception {
        // A missing input path and a speed of 3 must both end in the failure toast.
        for (SavingActivity activity : new SavingActivity[]{save("/no/such/video.mp4", 0, 4, 2f, "original"),
                save(clip("in.mp4"), 0, 4, 3f, "original")}) {
            // The toast text has a trailing space, compared as the activity shows it.
            assertEquals("Fail ", ShadowToast.getTextOfLatestToast());
            assertFalse(activity.isFinishing());
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }

    @Test
    public void withoutTheProgramTheDialogClosesTheScreen() throws Exception {
        // The JavaCPP property stops native loading, so no usable program is found and
        // SavingActivity must show its device_not_supported dialog.
        System.setProperty("org.bytedeco.javacpp.loadlibraries", "false");
        try {
            SavingActivity activity = save(clip("in.mp4"), 0, 4, 2f, "original");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.device_not_supported), shadowOf(dialog).getTitle());
            // Not cancelable, so the positive button is the only way out, and pressing it finishes
            // the activity.
            assertFalse(shadowOf(dialog).isCancelable());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Start.settle();
            assertTrue(activity.isFinishing());
        } finally {
            // Cleared in finally, so later tests in the same JVM load the program normally.
            System.clearProperty("org.bytedeco.javacpp.loadlibraries");
        }
    }

    @Test
    public void timeStringsFollowTheSpeed() throws Exception {
        // min 10 and max 40 give 30 s of source. The output length, truncated to whole seconds, is
        // 15 s at speed 2, 7.5 s shown as 00:07 at speed 4, 60 s at 0.5 and 120 s at 0.25.
        String[][] cases = {{"2", "00:15"}, {"4", "00:07"}, {"0.5", "01:00"}, {"0.25", "02:00"}};
        for (String[] speed : cases) {
            // A missing video is enough here, since only the built arrays are checked, at index 1
            // for the start and index 5 for the length.
            SavingActivity activity = save("/no/such/video.mp4", 10, 40, Float.parseFloat(speed[0]), "original");
            for (String[] command : new String[][]{activity.buildAudioCommand("out.mp4"), activity.buildVideoOnlyCommand("out.mp4")}) {
                assertEquals("00:10", command[1]);
                assertEquals(speed[0], speed[1], command[5]);
            }
        }
    }

    @Test
    public void appendLogAddsLines() throws Exception {
        // Storage.directory is used as is, so this writes under the external storage folder, not
        // the files folder.
        File log = new File(Storage.directory, "audio.txt");
        // Deleted first, so the file holds only this test's two lines, which shows appendLog
        // appends rather than overwrites.
        log.delete();
        SavingActivity.appendLog("one");
        SavingActivity.appendLog("two");
        assertEquals(Arrays.asList("one", "two"), Files.readAllLines(log.toPath()));
    }
}
