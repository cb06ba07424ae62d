/*
 * Plays a finished video and lets the user share it. onCreate takes the file path from the "path"
 * extra, wraps it in a content URI from the app's FileProvider and starts playback. Once the
 * player is prepared, it resizes the VideoView and its container to fit the video's aspect ratio.
 * The play button appears when playback completes and restarts it. The share methods take a View,
 * as android:onClick handlers do. Each named target is first checked with isPackageInstalled, with
 * a toast when it is absent, while moreapps lets the user pick any app.
 */
package com.dorvaria.slowmotionvideo;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

public class SharingActivity extends AppCompatActivity {
    private Uri videoUri;
    private String videoPath;
    private RelativeLayout videoContainer;
    private VideoView videoView;
    private ImageView playButton;

    /**
     * Presence test only: getPackageInfo throws NameNotFoundException for a package that is not
     * installed, and the returned info is ignored.
     */
    private boolean isPackageInstalled(String packageName) {
        PackageManager packageManager = getPackageManager();
        boolean found = true;
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            found = false;
        }
        return found;
    }


    public void moreapps(View v){
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("*/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
        startActivity(Intent.createChooser(shareIntent, "Share Image"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharing);
        videoView = findViewById(R.id.vedio);
        videoContainer = findViewById(R.id.videoview_addaudio_parentLayout);

        videoPath = getIntent().getStringExtra("path");
        System.out.println("cvdvhjdvd       1111111       "+videoPath);
        getIntent().getBooleanExtra("show",true);
        // videoUri is the stream attached to every share intent below: a content URI that the
        // receiving app may read.
        videoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(videoPath));

        playButton=findViewById(R.id.play);
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        try {

            System.out.println("cvdvhjdvd       222222222       "+videoPath);
            // A bad path is only printed. The screen still opens, and the share actions still send
            // videoUri.
            videoView.setVideoPath(videoPath);
        } catch (Exception e) {
            System.out.println("cvdvhjdvd       3333333333       "+e);
            e.printStackTrace();
        }


        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Fit the video inside its container while keeping its aspect ratio
                float videoRatio = mp.getVideoWidth() / (float) mp.getVideoHeight();
                int containerWidth = videoContainer.getWidth();
                int containerHeight = videoContainer.getHeight();

                float containerRatio = (float) containerWidth / containerHeight;

                ViewGroup.LayoutParams params = videoView.getLayoutParams();

                // The video is fitted to the container's width when it is relatively wider, and to
                // its height otherwise. For example, 1920x1080 (ratio 1.78) in a 1080x1200
                // container (ratio 0.9) gives 1080 by 607.
                if (videoRatio > containerRatio) {
                    params.width = containerWidth;
                    params.height = (int) (containerWidth / videoRatio);
                } else {
                    params.width = (int) (containerHeight * videoRatio);
                    params.height = containerHeight;
                }

                videoView.setLayoutParams(params);


                // The container takes the fitted size too, so it wraps the video with no spare
                // space.
                FrameLayout.LayoutParams videoViewParams = new FrameLayout.LayoutParams(params.width, params.height);
                videoContainer.setLayoutParams(videoViewParams);
            }



        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
              // The button is hidden while playing and returns only when playback ends.
              playButton.setVisibility(View.VISIBLE);
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playButton.setVisibility(View.INVISIBLE);
                videoView.start();
            }
        });



        // VideoView keeps this start request and begins playing once the file is prepared.
        videoView.start();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    public void openface(View view) {

        if (isPackageInstalled("com.facebook.katana")) {
            try {
                // A second lookup, with no flags. If it or startActivity throws, the catch shows a
                // toast instead of sharing.
                this.getPackageManager().getPackageInfo("com.facebook.katana", 0);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);


                shareIntent.setType("*/*");
                shareIntent.setPackage("com.facebook.katana");
                startActivity(shareIntent);
            } catch (Exception e) {

                Toast.makeText(getApplicationContext(), "Facebook Not Updated", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), "Facebook is not currently installed on your phone", Toast.LENGTH_LONG).show();
        }
    }

    public void openinsta(View view) {

        if (isPackageInstalled("com.instagram.android")) {

            try {
                Intent shareIntent_insta = new Intent(Intent.ACTION_SEND);
                shareIntent_insta.setType("video/mp4");
                shareIntent_insta.putExtra(Intent.EXTRA_STREAM, videoUri);
                shareIntent_insta.setPackage("com.instagram.android");

                startActivity(shareIntent_insta);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Internal Error", Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(getApplicationContext(), "Instagram is not currently installed on your phone", Toast.LENGTH_LONG).show();
        }
    }

    // Shares the video through WhatsApp if it is installed.
    public void openwhatsapp(View view) {

        if (isPackageInstalled("com.whatsapp")) {


            try {

                Intent whatsappIntent = new Intent();
                whatsappIntent.setAction(Intent.ACTION_SEND);
                whatsappIntent.setPackage("com.whatsapp");
                whatsappIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
                whatsappIntent.setType("video/mp4");
                // Gives the receiving app read access to the content URI in videoUri.
                whatsappIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startActivity(whatsappIntent);

            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Internal Error", Toast.LENGTH_SHORT).show();
            }
        } else {

            Toast.makeText(getApplicationContext(), "WhatsApp is not currently installed on your phone", Toast.LENGTH_LONG).show();
        }
    }


}
