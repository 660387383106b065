/*
 * Singleton that owns at most one SimpleExoPlayer. createPlayer releases any earlier player first,
 * stop leaves the player idle but kept, and release frees it.
 */
package com.android.video.player.util.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.io.File;

/**
 * Holds the one current player. A new player releases the one before it.
 */
public class PlayerManager {
    private static final PlayerManager instance = new PlayerManager();
    private SimpleExoPlayer player;

    public static PlayerManager getInstance() {
        return instance;
    }

    /**
     * Builds and prepares a player for the file at path, playing at the given speed.
     */
    public SimpleExoPlayer createPlayer(Context context, String path, float speed) {
        // Releasing first means an earlier player is never left running or holding its resources.
        release();
        player = new SimpleExoPlayer.Builder(context).build();
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(new File(path))));
        player.setPlaybackParameters(new PlaybackParameters(speed));
        // prepare starts loading on the player's own threads, so the player reaches STATE_READY
        // later, not by the time this returns.
        player.prepare();
        return player;
    }

    public void stop() {
        if (player != null) {
            player.stop();
        }
    }

    public void release() {
        if (player != null) {
            player.release();
            // Clearing the field makes later stop and release calls do nothing.
            player = null;
        }
    }
}
