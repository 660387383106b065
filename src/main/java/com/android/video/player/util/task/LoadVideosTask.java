/*
 * AsyncTask that lists the device's videos as VideoItem. onPreExecute runs first on the main
 * thread and hands a missing permission to the subclass. doInBackground then queries the media
 * store through the application's content resolver off the main thread and returns the list.
 */
package com.android.video.player.util.task;

import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.android.video.player.App;
import com.android.video.player.model.VideoItem;

import java.util.ArrayList;

/**
 * Reads the device's videos from the media store. Without storage permission it asks for it
 * before the query starts; the subclass decides whether the task goes on.
 */
public abstract class LoadVideosTask extends AsyncTask<Void, Void, ArrayList<VideoItem>> {

    protected abstract boolean hasPermission();

    protected abstract void requestPermission();

    @Override
    protected void onPreExecute() {
        if (!hasPermission()) {
            requestPermission();
        }
    }

    @Override
    protected ArrayList<VideoItem> doInBackground(Void... voids) {
        ArrayList<VideoItem> videos = new ArrayList<>();
        String[] projection = {MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DURATION};
        Cursor cursor = App.getInstance().getContentResolver()
                .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        // A null cursor gives an empty list rather than an error.
        if (cursor == null) {
            return videos;
        }
        try {
            while (cursor.moveToNext()) {
                // Indices follow the projection order: 0 is DATA, the path, 1 is TITLE and 2 is
                // DURATION. Reordering the projection means changing these indices too.
                videos.add(new VideoItem(cursor.getString(1), cursor.getString(0), cursor.getLong(2)));
            }
        } finally {
            cursor.close();
        }
        return videos;
    }
}
