/*
 * Robolectric tests of playback from the list. Each test launches the app, taps the first row and
 * waits for its player. It then drives CustomPlayerView's buttons, the back key, configuration
 * changes and swipes, and checks the player, the window and the labels on screen.
 */
package com.android.video.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.video.player.util.player.CustomPlayerView;
import com.appsuneed.tool.video.player.R;
import com.google.android.exoplayer2.Player;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Plays Alpha.mp4 (5 s) from the list on Robolectric's 320 x 470 px screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private MainActivity activity;
    private CustomPlayerView playerView;

    @Before
    public void setUp() throws Exception {
        System.setProperty("videos", getClass().getResource("/videos").getFile());
        activity = Launch.startApp();
        playerView = activity.findViewById(R.id.playerView);
        playFirstRow();
    }

    private void playFirstRow() throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 320, 400);
        list.getChildAt(0).performClick();
        // Polls up to 200 times 20 ms, sleeping so ExoPlayer's loading thread can work and
        // advancing the main looper so its callbacks arrive. It gives up silently after about four
        // seconds.
        for (int i = 0; i < 200 && player().getPlaybackState() != Player.STATE_READY; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private Player player() {
        // Read from the view every time, so the test follows whichever player the view holds now,
        // including after a row is played again.
        return playerView.getPlayer();
    }

    private void click(int id) {
        // performClick goes through CustomPlayerView.onClick, so the listener receives it as it
        // would a real tap.
        playerView.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void swipe(float x, float y, float toX, float toY) {
        long time = SystemClock.uptimeMillis();
        playerView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down, one move to the end point and up, all at the same instant, make one complete
        // swipe.
        playerView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, toX, toY, 0));
        playerView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void tappingARowPlaysItTitledAtTheSavedSpeed() {
        assertEquals(View.VISIBLE, playerView.getVisibility());
        assertEquals("Alpha", text(R.id.playerTitle));
        assertEquals("1.0x", text(R.id.playerSpeed));
        assertEquals(5000, player().getDuration(), 100);
        assertEquals(1f, player().getPlaybackParameters().speed, 0.001f);
    }

    @Test
    public void speedStepsByATenthWithinLimitsAndIsSavedForTheNextVideo() throws Exception {
        click(R.id.btnFaster);
        assertEquals("1.1x", text(R.id.playerSpeed));
        assertEquals(1.1f, player().getPlaybackParameters().speed, 0.001f);
        // From 1.1, forty more steps would pass 5.0, so a label that stops at 4.0x shows the upper
        // limit.
        for (int i = 0; i < 40; i++) {
            click(R.id.btnFaster);
        }
        assertEquals("4.0x", text(R.id.playerSpeed));
        // Fifty steps down from 4.0 would pass zero; stopping at 0.1x shows the lower limit.
        for (int i = 0; i < 50; i++) {
            click(R.id.btnSlower);
        }
        assertEquals("0.1x", text(R.id.playerSpeed));
        assertEquals(0.1f, player().getPlaybackParameters().speed, 0.001f);

        click(R.id.btnFaster);
        // After one step up to 0.2, playing the row again must start at that saved speed.
        playFirstRow();
        assertEquals("0.2x", text(R.id.playerSpeed));
        assertEquals(0.2f, player().getPlaybackParameters().speed, 0.001f);
    }

    @Test
    public void lockStopsControlsAndGesturesUntilTheIconIsTapped() {
        click(R.id.btnLock);
        View lockIcon = activity.findViewById(R.id.tagLocked);
        assertTrue(playerView.isLockedScreen());
        assertFalse(playerView.getUseController());
        assertEquals(View.VISIBLE, lockIcon.getVisibility());
        // A vertical swipe on the right, the volume side, leaves the volume at 1 while the player
        // is locked.
        swipe(300, 200, 300, 100);
        assertEquals(1f, player().getVolume(), 0.001f);

        lockIcon.performClick();
        assertFalse(playerView.isLockedScreen());
        assertTrue(playerView.getUseController());
        assertEquals(View.GONE, lockIcon.getVisibility());
    }

    @Test
    public void closeAndBackStopAndHideThePlayer() throws Exception {
        click(R.id.btnClose);
        assertEquals(View.GONE, playerView.getVisibility());
        assertEquals(Player.STATE_IDLE, player().getPlaybackState());

        playFirstRow();
        // The first back press only closes the player; the second one finishes the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, playerView.getVisibility());
        assertEquals(Player.STATE_IDLE, player().getPlaybackState());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationSwitchesFullScreenUnlessLocked() {
        Configuration config = new Configuration();
        int height = playerView.getLayoutParams().height;
        click(R.id.btnRotate);
        // Rotating a player that is not full screen asks for landscape, through the false value
        // passed to onOrientationChange.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The requested orientation is applied by hand through onConfigurationChanged, and
        // landscape makes the player full screen.
        activity.onConfigurationChanged(config);
        assertTrue(playerView.getFullState());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, playerView.getLayoutParams().height);
        click(R.id.btnRotate);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        click(R.id.btnLock);
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        // While locked, a change to portrait keeps full screen; after unlocking, the same change
        // leaves full screen and the saved height returns.
        activity.onConfigurationChanged(config);
        assertTrue(playerView.getFullState());
        activity.findViewById(R.id.tagLocked).performClick();
        activity.onConfigurationChanged(config);
        assertFalse(playerView.getFullState());
        assertEquals(height, playerView.getLayoutParams().height);
    }

    @Test
    public void swipesSetBrightnessVolumeAndSeek() {
        // The window starts unset (-1): the first swipe counts from the system's brightness.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
        swipe(50, 300, 50, 206);
        // 51 in the 0 to 255 range is 0.2. The 94 px upward swipe on the left is 0.2 of the 470 px
        // height, giving 0.4.
        assertEquals(0.4f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        swipe(50, 300, 50, 206);
        assertEquals(0.6f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals("60", text(R.id.lightProgress));

        swipe(300, 200, 300, 247);
        // A 47 px downward swipe on the right is 0.1 of the height, taking the volume from 1.0 to
        // 0.9.
        assertEquals(0.9f, player().getVolume(), 0.001f);
        assertEquals("90", text(R.id.volumeProgress));

        swipe(160, 200, 192, 200);
        // A 32 px swipe to the right is 0.1 of the 320 px width, which seeks to 0.1 of the 5000 ms
        // video, about 500 ms.
        assertEquals(500, player().getCurrentPosition(), 50);
    }
}
