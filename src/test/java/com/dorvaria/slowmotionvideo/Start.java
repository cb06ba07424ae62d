/*
 * A console harness around the app. start prepares the videos folder and installed packages,
 * builds the launch intent from system properties, then launches it. Each launch builds the
 * activity, settles the looper, prints the visible views, fakes a full playback when a video view
 * has a real file, and calls report. report prints new toasts and dialogs and launches any
 * activity of this package that was started, recursively, so screen always holds the latest
 * screen. The toasts and dialogs counters hold how many were already printed, across all calls.
 * Clicks then repeat settle, report and print, and a PNG of the last screen may be written. keep,
 * settle, ffmpeg and player are static, so the other tests share them.
 */
package com.dorvaria.slowmotionvideo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import org.bytedeco.javacpp.Loader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the app with Robolectric as its host (see the README): launches -Dactivity (MyCreations by
 * default) with the -Dextra.NAME=VALUE extras, follows each activity it starts, and prints every
 * screen. As the device it also keeps -Dvideos, has -Dinstalled apps, plays videos, taps -Dclick
 * view ids on the last screen and writes it to -Dpng.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity screen;
    private int toasts;
    private int dialogs;

    @Test
    public void start() throws Exception {
        // The same folder choice MyCreations makes, so kept videos show up in its list.
        File creations = new File(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                ? Environment.getExternalStorageDirectory() : app.getFilesDir(), "MyEditorAudio");
        creations.mkdirs();
        for (String video : list("videos")) {
            keep(creations, video);
        }
        for (String name : list("installed")) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // -Dactivity is a simple class name resolved in this package; for example, SavingActivity
        // becomes com.dorvaria.slowmotionvideo.SavingActivity.
        Intent intent = new Intent(app, Class.forName(getClass().getPackage().getName() + "."
                + System.getProperty("activity", "MyCreations")));
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("extra.")) {
                // Drops the "extra." prefix; for example, extra.min=10 becomes the extra min.
                String name = key.substring(6);
                String value = System.getProperty(key);
                // float, min and max are put as float and int, as SavingActivityTest sends them;
                // every other extra is a string.
                if (name.equals("float")) {
                    intent.putExtra(name, Float.parseFloat(value));
                } else if (name.equals("min") || name.equals("max")) {
                    intent.putExtra(name, Integer.parseInt(value));
                } else {
                    intent.putExtra(name, value);
                }
            }
        }
        launch(intent);
        for (String id : list("click")) {
            // Ids are given by resource name and looked up in the app's own package.
            View view = screen.findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName()));
            Dialog dialog = ShadowDialog.getLatestDialog();
            // When the screen has no such id but a dialog shows, the name is looked up among
            // android's ids, such as button1 for an alert's positive button.
            if (view == null && dialog != null && dialog.isShowing()) {
                view = dialog.findViewById(app.getResources().getIdentifier(id, "id", "android"));
            }
            System.out.println("host: tap " + id + (view == null ? ": no such view" : ""));
            if (view != null) {
                view.performClick();
                // A tap may start a new screen. report launches it and replaces screen, so the
                // views printed are the current screen's.
                settle();
                report();
                printViews();
            }
        }
        String png = System.getProperty("png");
        if (png != null) {
            View root = screen.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; native graphics mode makes the
            // drawing produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("host: wrote " + png);
        }
    }

    private static String[] list(String property) {
        String value = System.getProperty(property, "");
        // An empty value gives no items, since "".split(",") would give one empty item.
        return value.isEmpty() ? new String[0] : value.split(",");
    }

    private void launch(Intent intent) throws Exception {
        // The regex strips everything up to the last dot, leaving the simple class name.
        System.out.println("== " + intent.getComponent().getClassName().replaceAll(".*\\.", "") + " " + describe(intent));
        screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        settle();
        printViews();
        VideoView video = screen.findViewById(R.id.vedio);
        String path = video == null ? null : shadowOf(video).getVideoPath();
        // Playback is faked only when the file exists, using its real frame size from ffmpeg's
        // info.
        if (path != null && new File(path).exists()) {
            // Takes the first ", WxH" in the info, such as ", 160x120" for the test clips.
            Matcher size = Pattern.compile(", (\\d+)x(\\d+)").matcher(ffmpeg("-i", path));
            size.find();
            MediaPlayer player = player(Integer.parseInt(size.group(1)), Integer.parseInt(size.group(2)));
            shadowOf(video).getOnPreparedListener().onPrepared(player);
            settle();
            System.out.println("host: video prepared (" + size.group(1) + "x" + size.group(2) + "), played to its end");
            // Paused before the completion call, so the view reports not playing, as at a real end
            // of playback.
            video.pause();
            shadowOf(video).getOnCompletionListener().onCompletion(player);
            settle();
            printViews();
        }
        report();
    }

    /** The device's player of a video of that size. */
    public static MediaPlayer player(final int width, final int height) {
        // Only the size getters are overridden, enough for prepared listeners that size the view
        // from the video's dimensions.
        return new MediaPlayer() {
            @Override
            public int getVideoWidth() {
                return width;
            }

            @Override
            public int getVideoHeight() {
                return height;
            }
        };
    }

    /** Prints the toasts and dialogs shown since the last call, then follows started activities. */
    private void report() throws Exception {
        // Only the latest toast is printed, even if several were shown since the last call; the
        // counter still skips all of them.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            Toast toast = ShadowToast.getLatestToast();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast()
                    + (toast.getDuration() == Toast.LENGTH_LONG ? " (long)" : " (short)"));
        }
        // Dialogs are printed by index, each once. Every shown dialog must be an AlertDialog, or
        // the cast throws.
        while (ShadowDialog.getShownDialogs().size() > dialogs) {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().get(dialogs++);
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage()
                    + (shadowOf(dialog).isCancelable() ? "" : " (not cancelable)"));
        }
        if (screen.isFinishing()) {
            System.out.println("finished: " + screen.getClass().getSimpleName());
        }
        Intent started;
        // Drains the started intents. This package's components are launched, which calls report
        // again; others, such as sends to another app, are only printed.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (started.getComponent() != null && app.getPackageName().equals(started.getComponent().getPackageName())) {
                launch(started);
            } else {
                System.out.println("started: " + describe(started));
            }
        }
    }

    /**
     * Recurses into Intent extras, so a chooser's wrapped send intent is printed inside brackets.
     */
    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder("action=" + intent.getAction() + " package=" + intent.getPackage()
                + " type=" + intent.getType() + " flags=0x" + Integer.toHexString(intent.getFlags()));
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                text.append(' ').append(key).append('=')
                        .append(value instanceof Intent ? "[" + describe((Intent) value) + "]" : value);
            }
        }
        return text.toString();
    }

    private void printViews() {
        print(screen.getWindow().getDecorView(), "  ");
    }

    private void print(View view, String indent) {
        // Views that are not visible are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        // getResourceEntryName throws a RuntimeException for ids with no resource name, such as
        // generated ones; those views print without an id.
        if (view.getId() > 0) {
            try {
                id = view.getResources().getResourceEntryName(view.getId()) + " ";
            } catch (RuntimeException unnamed) {
                id = "";
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String video = view instanceof VideoView ? " playing=" + ((VideoView) view).isPlaying() : "";
        // Only views with a name or text get a line, but children are still visited one space
        // deeper.
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + id + view.getClass().getSimpleName() + " " + view.getWidth() + "x"
                    + view.getHeight() + text + video);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + " ");
            }
        }
    }

    /** As the device, keeps a video in the app's folder, and gives its first frame to a decoder. */
    public static void keep(File creations, String video) throws Exception {
        // Maps a file descriptor to the path it was opened from, through its /proc/self/fd link. A
        // decoder opened by descriptor then finds the frame registered under the path; on failure
        // the descriptor's own text is used.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                Field number = FileDescriptor.class.getDeclaredField("fd");
                number.setAccessible(true);
                return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number.getInt(fd))).toString();
            } catch (ReflectiveOperationException | IOException e) {
                return fd.toString();
            }
        });
        File copy = new File(creations, new File(video).getName());
        Files.copy(Paths.get(video), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The PNG goes in the parent folder, so the videos folder holds only the videos.
        File frame = new File(creations.getParentFile(), copy.getName() + ".png");
        // -y overwrites a frame left by an earlier run instead of waiting for an answer.
        ffmpeg("-y", "-i", copy.getPath(), "-frames:v", "1", frame.getPath());
        ShadowMediaMetadataRetriever.addFrame(copy.getPath(), 1, BitmapFactory.decodeFile(frame.getPath()));
    }

    /** Runs the main looper until no ffmpeg or thumbnail load runs and nothing more is posted. */
    public static void settle() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Gives up after five minutes even if ffmpeg is still running.
        long end = System.currentTimeMillis() + 300_000;
        // Needs three quiet checks in a row, 100 ms apart. Any busy check or pending looper work
        // resets the count.
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; Thread.sleep(100)) {
            looper.idle();
            // Busy while any child process is alive or a thread named fifo-pool-thread is
            // runnable.
            boolean busy = ProcessHandle.current().children().anyMatch(ProcessHandle::isAlive)
                    || Thread.getAllStackTraces().keySet().stream().anyMatch(thread ->
                    thread.getName().startsWith("fifo-pool-thread") && thread.getState() == Thread.State.RUNNABLE);
            quiet = busy || !looper.isIdle() ? 0 : quiet + 1;
        }
    }

    /** Runs the ffmpeg program that the app loads, and returns what it printed. */
    public static String ffmpeg(String... args) throws Exception {
        String[] line = new String[args.length + 1];
        // The same Loader call Ffmpeg.load makes, so tests run the same program the app runs.
        line[0] = Loader.load(org.bytedeco.ffmpeg.ffmpeg.class);
        System.arraycopy(args, 0, line, 1, args.length);
        Process process = new ProcessBuilder(line).redirectErrorStream(true).start();
        process.getOutputStream().close();
        // All output is read before waitFor, so the child cannot stall on a full pipe. The exit
        // code is ignored, because an info-only "-i" call ends in failure yet prints what the
        // callers parse.
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return output;
    }
}
