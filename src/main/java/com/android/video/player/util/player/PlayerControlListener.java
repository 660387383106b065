/*
 * Implemented by whatever hosts CustomPlayerView, which calls exactly one of these methods for
 * each button tap.
 */
package com.android.video.player.util.player;

/**
 * Receives the taps on the player's own controls.
 */
public interface PlayerControlListener {
    void onClose();

    /**
     * @param portrait true when the player asks for portrait, false for landscape
     */
    void onOrientationChange(boolean portrait);

    void onLockClicked();

    void onSpeedUp();

    void onSpeedDown();
}
