/*
 * Extends ExoPlayer's PlayerView with a title, a speed label and five buttons whose taps all go to
 * one PlayerControlListener. The view only reports taps; its state changes only when setSpeed,
 * setLockedScreen or setFullScreen is called. Those calls keep the lock and full-screen flags that
 * the getters and the rotate button read. setFullScreen saves the layout height on entry so that
 * leaving full screen can restore it.
 */
package com.android.video.player.util.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appsuneed.tool.video.player.R;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.Locale;

/**
 * ExoPlayer's view with a title, a speed label and buttons that report to a PlayerControlListener.
 * It can lock its controls and switch between its layout height and full screen.
 */
public class CustomPlayerView extends PlayerView implements View.OnClickListener {
    private TextView titleText;
    private TextView speedText;
    private PlayerControlListener listener;
    private boolean lockedScreen = false;
    private boolean fullScreen = false;
    private int normalHeight;

    public CustomPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        titleText = findViewById(R.id.playerTitle);
        speedText = findViewById(R.id.playerSpeed);
        // Each of these ids must be in the controller layout: findViewById returns null for a
        // missing one, and the loop would then throw.
        int[] buttons = {R.id.btnClose, R.id.btnRotate, R.id.btnLock, R.id.btnSlower, R.id.btnFaster};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Until a listener is set, taps on the buttons are ignored.
        if (listener == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.btnClose) {
            listener.onClose();
        } else if (id == R.id.btnRotate) {
            // A full-screen player asks to go back to portrait.
            listener.onOrientationChange(fullScreen);
        } else if (id == R.id.btnLock) {
            listener.onLockClicked();
        } else if (id == R.id.btnSlower) {
            listener.onSpeedDown();
        } else if (id == R.id.btnFaster) {
            listener.onSpeedUp();
        }
    }

    public void setIPlayerControllerListener(PlayerControlListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    public void setSpeed(float speed) {
        // Locale.US keeps the decimal point, so 1.1f shows as 1.1x whatever the device language.
        speedText.setText(String.format(Locale.US, "%.1fx", speed));
    }

    public void setShowBuffering(boolean show) {
        // Maps the flag onto PlayerView's int modes: always show the buffering spinner, or never
        // show it.
        setShowBuffering(show ? SHOW_BUFFERING_ALWAYS : SHOW_BUFFERING_NEVER);
    }

    public boolean isLockedScreen() {
        return lockedScreen;
    }

    /**
     * A locked player hides its controls and does not show them on touch.
     */
    public void setLockedScreen(boolean locked) {
        lockedScreen = locked;
        setUseController(!locked);
    }

    public boolean getFullState() {
        return fullScreen;
    }

    /**
     * Full screen fills the parent; leaving it gives back the height the view had before.
     */
    public void setFullScreen(boolean full) {
        // Repeating the current state returns early, so a second full-screen call cannot overwrite
        // normalHeight with MATCH_PARENT.
        if (full == fullScreen) {
            return;
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        if (full) {
            // For example, a 200 px player saves 200 here, takes MATCH_PARENT, and gets 200 back
            // when it leaves full screen.
            normalHeight = params.height;
        }
        params.height = full ? ViewGroup.LayoutParams.MATCH_PARENT : normalHeight;
        fullScreen = full;
        // Setting the params back makes the view lay itself out again at the new height.
        setLayoutParams(params);
    }
}
