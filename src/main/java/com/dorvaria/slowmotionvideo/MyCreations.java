/*
 * Shows the saved .mp4 files of the MyEditorAudio folder as a list and opens a tapped one.
 * onCreate gives the adapter an empty list. Every onResume rescans the folder, so videos saved on
 * another screen appear on return. onResume swaps in a new list that both the adapter and
 * onItemClick read, so a row's position always indexes the path that row shows.
 */
package com.dorvaria.slowmotionvideo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The launcher: lists the videos that SavingActivity saved, and opens one in SharingActivity.
 */
public class MyCreations extends AppCompatActivity implements MyCreationsAdapter.OnItemClickListener {
    /**
     * Replaced, not cleared, on each resume. The adapter is handed the new list, so this field and
     * the adapter's data stay the same object.
     */
    private ArrayList<String> paths = new ArrayList<>();
    private MyCreationsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_creations);
        RecyclerView list = findViewById(R.id.creations);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MyCreationsAdapter(this, paths, getResources().getDisplayMetrics());
        list.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same folder as SavingActivity's: external storage when mounted, else app storage.
        File storageDir = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                ? Environment.getExternalStorageDirectory() : getFilesDir();
        // listFiles returns null when the folder does not exist yet, which the check below turns
        // into an empty list.
        File[] files = new File(storageDir, "MyEditorAudio").listFiles();
        paths = new ArrayList<>();
        if (files != null) {
            // File ordering compares pathnames as text, so edited_video10.mp4 sorts before
            // edited_video2.mp4.
            Arrays.sort(files);
            for (File file : files) {
                // Other files in the folder, such as audio.txt, are left out of the list.
                if (file.getName().endsWith(".mp4")) {
                    paths.add(file.getAbsolutePath());
                }
            }
        }
        adapter.setPaths(paths);
    }

    @Override
    public void onItemClick(int position) {
        Intent intent = new Intent(this, SharingActivity.class);
        // The position comes from the adapter, which holds this same list, so the path matches the
        // tapped row.
        intent.putExtra("path", paths.get(position));
        startActivity(intent);
    }
}
