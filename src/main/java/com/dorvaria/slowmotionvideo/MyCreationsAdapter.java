/*
 * Shows a list of saved video files as tappable thumbnails in a RecyclerView. Each path becomes a
 * file URI that Glide loads into a box as wide as the screen and 1/2.7 of its height. The same box
 * size is set on each row's video_layout when the holder is built. A tap records the position and
 * passes it to the activity given to the constructor, which also serves as the click listener and
 * so must implement OnItemClickListener. setPaths swaps in a new list and redraws every row.
 */
package com.dorvaria.slowmotionvideo;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

public class MyCreationsAdapter extends RecyclerView.Adapter {



    private final DisplayMetrics screenMetrics;
    private ArrayList<String> paths;
    private MyCreations activity;

    private OnItemClickListener listener;
    DisplayMetrics displayMetrics;
    private int thumbHeight;
    private int thumbWidth;
    private int selectedPosition;


    public MyCreationsAdapter(MyCreations activity, ArrayList<String> paths, DisplayMetrics screenMetrics) {
        this.paths = paths;
        this.activity = activity;
        this.listener = activity;
        this.screenMetrics = screenMetrics;
        this.displayMetrics = activity.getResources().getDisplayMetrics();
        this.thumbWidth = this.displayMetrics.widthPixels;
        // Both sizes come from the activity's resources. For example, a 1080x1920 screen gives
        // 1080 by 711, since 1920 / 2.7 = 711.1 is truncated by the cast.
        this.thumbHeight = (int) (displayMetrics.heightPixels / 2.7f);
    }



    @Override
    public int getItemCount() {
        return this.paths.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The cast holds because inflateViewHolder returns a VideoViewHolder for every viewType.
        bindThumbnail((VideoViewHolder) holder, position);

    }

    public void bindThumbnail(VideoViewHolder holder, final int position) {


        File videoFile = new  File(paths.get(position));
        Uri uri = Uri.fromFile(videoFile);

        System.out.println("rrrrrr........."+videoFile.getAbsolutePath().endsWith("mp3"));



        System.out.println("cjkdbcsd        "+thumbWidth+"-----"+thumbHeight);
        // override makes Glide decode the image at thumbWidth by thumbHeight, the same box the
        // holder's layout params use.
        Glide.with(activity).load(uri).override(thumbWidth ,thumbHeight).into(holder.thumbnail);


        // Each bind sets a fresh listener, so a recycled holder drops the previous row's position.
        // The captured position stays correct because setPaths rebinds all rows.
        holder.clicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPosition = position;
                listener.onItemClick(position);
            }
        });

    }



    public void setPaths(ArrayList<String> paths) {
        // Only the reference is stored, so later edits the caller makes to this list show up only
        // after another notify.
        this.paths = paths;
        notifyDataSetChanged();
    }

    public VideoViewHolder inflateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.square_frame_item, viewGroup, false);
        return new VideoViewHolder(view);
    }



    public class VideoViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public View clicker;
        private final ImageView menuButton;
        private final RelativeLayout videoLayout;
        private final ImageView previewImage;

        public VideoViewHolder(View itemView) {
            super(itemView);
            this.thumbnail = itemView.findViewById(R.id.theme_img);
            this.clicker = itemView.findViewById(R.id.list_item_video_clicker);
            this.menuButton = itemView.findViewById(R.id.menu);
            this.videoLayout = itemView.findViewById(R.id.video_layout);
            this.previewImage = itemView.findViewById(R.id.theme_img);
            FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(thumbWidth, thumbHeight);
            // setMargins takes pixels, so the 15 on each side does not scale with screen density.
            parms.setMargins(15, 15, 15, 15);
            parms.gravity = Gravity.CENTER;
            this.videoLayout.setLayoutParams(parms);


        }
    }


    /**
     * Implemented by the activity passed to the constructor, which receives the tapped row's
     * position.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);

    }
}
