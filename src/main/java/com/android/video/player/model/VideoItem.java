/*
 * Immutable row data: LoadVideosTask builds one per media-store row, VideoAdapter shows its title
 * and formatted duration, and getPath gives a file path of the kind PlayerManager.createPlayer
 * takes.
 */
package com.android.video.player.model;

/**
 * One video on the device: its title, file path and duration in milliseconds.
 */
public class VideoItem {
    private final String title;
    private final String path;
    private final long duration;

    public VideoItem(String title, String path, long duration) {
        this.title = title;
        this.path = path;
        this.duration = duration;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public long getDuration() {
        return duration;
    }
}
