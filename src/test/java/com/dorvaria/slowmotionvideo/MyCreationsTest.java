/*
 * Robolectric test of MyCreations. An empty folder gives no rows. After two clips and a text file
 * are placed in the files folder, only the two videos are listed in name order, and a row is
 * screen-wide with a thumbnail. Tapping the second row starts SharingActivity with that file's
 * path.
 */
package com.dorvaria.slowmotionvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MyCreationsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private RecyclerView list() throws Exception {
        // Each call builds a fresh activity, so onResume rereads the folder. settle lets posted
        // work such as thumbnail loads finish.
        MyCreations activity = Robolectric.buildActivity(MyCreations.class).setup().get();
        Start.settle();
        return activity.findViewById(R.id.creations);
    }

    @Test
    public void listsTheSavedVideosAndOpensTheTappedOne() throws Exception {
        // The folder does not exist yet, so listFiles gives null and the list is empty.
        assertEquals(0, list().getAdapter().getItemCount());

        // The files folder is expected here because MyCreations falls back to it when external
        // storage is not mounted.
        File folder = new File(app.getFilesDir(), "MyEditorAudio");
        folder.mkdirs();
        for (String name : new String[]{"edited_video1.mp4", "edited_video2.mp4"}) {
            // keep copies the clip and registers its first frame with the metadata retriever
            // shadow, which is what lets a row get a thumbnail drawable.
            Start.keep(folder, SavingActivityTest.clip(name));
        }
        // A non-video file, to check that only .mp4 names are listed.
        new File(folder, "audio.txt").createNewFile();
        RecyclerView list = list();
        assertEquals(2, list.getAdapter().getItemCount());
        // Child 1 is the second sorted file, edited_video2.mp4, as the extra checked below
        // confirms.
        View row = list.getChildAt(1);
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, row.findViewById(R.id.video_layout).getWidth());
        assertNotNull(((ImageView) row.findViewById(R.id.theme_img)).getDrawable());

        row.findViewById(R.id.list_item_video_clicker).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SharingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(new File(folder, "edited_video2.mp4").getPath(), next.getStringExtra("path"));
    }
}
