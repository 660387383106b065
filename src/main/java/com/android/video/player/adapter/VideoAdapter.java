/*
 * Binds a list of VideoItem to rows inflated from item_video, filling each row's title and
 * formatted duration, and passes row taps to an optional OnItemClickListener. The list is held by
 * reference, so setData is how a new list reaches the screen. The listener is read only when a row
 * is tapped, so it can be set before or after binding.
 */
package com.android.video.player.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.video.player.model.VideoItem;
import com.appsuneed.tool.video.player.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Shows each video's title and duration in a row; tapping a row hands its item to the listener.
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder> {
    /**
     * Held, not copied, and must not be null, since getItemCount calls size on it.
     */
    private ArrayList<VideoItem> videos;
    private OnItemClickListener<VideoItem> listener;

    public VideoAdapter(ArrayList<VideoItem> videos) {
        this.videos = videos;
    }

    public void setOnItemClickListener(OnItemClickListener<VideoItem> listener) {
        this.listener = listener;
    }

    public void setData(ArrayList<VideoItem> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    /**
     * Formats milliseconds as m:ss, or h:mm:ss from an hour: 65000 gives "1:05".
     */
    private static String formatDuration(long millis) {
        // Integer division drops partial seconds, so 5999 ms shows as 0:05. From an hour on,
        // minutes wrap at 60: 3725000 ms is 3725 s, which is 1 hour, 62 % 60 = 2 minutes and 5
        // seconds, giving 1:02:05.
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final VideoItem item = videos.get(position);
        holder.title.setText(item.getTitle());
        holder.duration.setText(formatDuration(item.getDuration()));
        // The item is fixed at bind time, but the position is read when the row is tapped, so a
        // row that has moved since binding reports where it is now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(item, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView duration;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.videoTitle);
            duration = itemView.findViewById(R.id.videoDuration);
        }
    }
}
