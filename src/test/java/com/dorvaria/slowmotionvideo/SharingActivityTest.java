/*
 * Tests SharingActivity opened on a video path. It checks playback and sizing of the video, and
 * the play button after completion. Each share button toasts when its app is missing and otherwise
 * sends ACTION_SEND with a FileProvider stream of the video; a failing launch gives a short
 * "Internal Error" toast, and the more button wraps the send in a chooser. Field initializers
 * build a new activity for every test.
 */
package com.dorvaria.slowmotionvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Toast;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class SharingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The file is not created here; assertSharesTheVideo writes it only when a stream is read.
     */
    private final String path = new File(app.getFilesDir(), "MyEditorAudio/edited_video1.mp4").getPath();
    {
        // FileProvider keeps the folders it first saw, and each test has folders of its own.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }
    /**
     * Field initializers run in text order, so the FileProvider cache reset above happens before
     * this activity builds any URI.
     */
    private final SharingActivity activity = Robolectric.buildActivity(SharingActivity.class,
            new Intent(app, SharingActivity.class).putExtra("path", path)).setup().get();

    @Test
    public void playsTheVideoFittedToItsContainer() {
        VideoView video = activity.findViewById(R.id.vedio);
        View play = activity.findViewById(R.id.play);
        View container = activity.findViewById(R.id.videoview_addaudio_parentLayout);
        assertEquals(path, shadowOf(video).getVideoPath());
        // Playback starts during setup, with the play button hidden.
        assertTrue(video.isPlaying());
        assertEquals(View.INVISIBLE, play.getVisibility());

        int width = container.getWidth();
        // For a 320x180 video the height is width*180/320; for example, 1080 gives 607.5. The
        // delta of 1 covers rounding either way.
        MediaPlayer wide = Start.player(320, 180);
        shadowOf(video).getOnPreparedListener().onPrepared(wide);
        assertEquals(width, video.getLayoutParams().width);
        assertEquals(width * 180 / 320, video.getLayoutParams().height, 1);
        // The container keeps its width, so the video fills it and only the height follows the
        // aspect ratio.
        assertEquals(width, container.getLayoutParams().width);

        // Completion shows the play button. The pause below makes the click's restart of playback
        // observable.
        shadowOf(video).getOnCompletionListener().onCompletion(wide);
        assertEquals(View.VISIBLE, play.getVisibility());
        video.pause();
        play.performClick();
        assertEquals(View.INVISIBLE, play.getVisibility());
        assertTrue(video.isPlaying());
    }

    @Test
    public void sharesToEachAppOnlyWhenItIsInstalled() throws Exception {
        // Each row holds the button id, the package checked, the name in the toast and the MIME
        // type of the send.
        Object[][] apps = {{R.id.facebook, "com.facebook.katana", "Facebook", "*/*"},
                {R.id.instagram, "com.instagram.android", "Instagram", "video/mp4"},
                {R.id.whatsapp, "com.whatsapp", "WhatsApp", "video/mp4"}};
        Intent sent = null;
        for (Object[] target : apps) {
            View button = activity.findViewById((Integer) target[0]);
            // Before the package is installed, the click only shows a long toast naming the app.
            button.performClick();
            assertEquals(target[2] + " is not currently installed on your phone", ShadowToast.getTextOfLatestToast());
            assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

            PackageInfo info = new PackageInfo();
            info.packageName = (String) target[1];
            // The shadow package manager now reports the package, so the next click sends the
            // intent.
            shadowOf(app.getPackageManager()).installPackage(info);
            button.performClick();
            sent = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(target[1], sent.getPackage());
            assertEquals(target[3], sent.getType());
            assertSharesTheVideo(sent);
        }
        // Checked on the last intent sent, WhatsApp's: the read grant lets the receiving app open
        // the content URI.
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Installed, but nothing there takes the intent: the launch fails.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.whatsapp).performClick();
        // A launch failure shows a short "Internal Error" toast instead of the long not-installed
        // one.
        assertEquals("Internal Error", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void moreOffersAChooserOverSend() throws Exception {
        activity.findViewById(R.id.more).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the send intent in EXTRA_INTENT, where the stream is checked.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertSharesTheVideo(send);
    }

    /** What the receiving app reads through the intent's stream is the video. */
    private void assertSharesTheVideo(Intent sent) throws Exception {
        File video = new File(path);
        video.getParentFile().mkdirs();
        // Written after the intent was built: the URI resolves when read, so the bytes read must
        // be the ones just written.
        Files.write(video.toPath(), "video".getBytes());
        // Reading through the content resolver goes through FileProvider, which is why its path
        // cache is reset per test.
        try (InputStream in = app.getContentResolver().openInputStream(sent.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertEquals("video", new String(in.readAllBytes()));
        }
    }
}
