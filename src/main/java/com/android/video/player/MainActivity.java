/*
 * Lists videos on the device and plays the chosen one in a player view laid over the list.
 * onCreate binds the views, starts a background LoadVideosTask on a single-thread executor, reads
 * the screen size and attaches a touch listener. Any permission result starts the load again. A
 * non-empty result replaces the videos list and is shown through a lazily built adapter, and menu
 * items re-sort that list in place. Tapping an item creates a player through PlayerManager at the
 * saved speed. Drags on the player fall into three bands that change brightness, volume or
 * position, and the lock state blocks both gestures and fullscreen changes on rotation.
 */
package com.android.video.player;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.video.player.adapter.OnItemClickListener;
import com.android.video.player.adapter.VideoAdapter;
import com.android.video.player.base.BaseActivity;
import com.android.video.player.model.VideoItem;
import com.android.video.player.util.Prefs;
import com.android.video.player.util.ScreenUtil;
import com.android.video.player.util.SpacingDecoration;
import com.android.video.player.util.task.LoadVideosTask;
import com.android.video.player.util.player.CustomPlayerView;
import com.android.video.player.util.player.PlayerControlListener;
import com.android.video.player.util.player.PlayerManager;
import com.appsuneed.tool.video.player.R;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private FrameLayout loadingLayout;
    private LoadVideosTask loadTask = null;
    /**
     * One thread, so loads run one at a time in the order submitted. It is shut down in onDestroy.
     */
    private final ExecutorService loadExecutor = Executors.newSingleThreadExecutor();
    private VideoAdapter adapter = null;
    /**
     * The list the sort actions reorder. Each non-empty load result replaces its contents.
     */
    private ArrayList<VideoItem> videos = new ArrayList<>();
    private SimpleExoPlayer player;
    private CustomPlayerView playerView;
    private LinearLayout lightLayout, volumeLayout;
    private TextView lightText, volumeText;
    private ImageView lockIcon;
    /**
     * Reseeded from the "exo_speed" preference each time playback starts, then stepped by 0.1 from
     * the controller.
     */
    private float speed = 1.0f;
    /**
     * Pixel sizes read in onCreate. They divide the gesture amounts and set the band boundaries,
     * and stay 0 until then.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Gesture mode flags. One is set on each touch down, and all three are cleared on up or
     * cancel.
     */
    private boolean seeking = false;
    private boolean brightnessMode = false;
    private boolean volumeMode = false;
    /**
     * Keeps the touch-down and last-move positions between events. onTouch returns false for every
     * event, so the view's own touch handling still runs.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        int downY = 0;
        int downX = 0;
        int moveY = 0;
        int moveX = 0;
        int delta = 0;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            try {
                // A locked screen skips all gesture handling. An exception here is ignored and
                // handling goes on.
                if (playerView.isLockedScreen()) {
                    return false;
                }
            } catch (Exception e) {
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downY = (int) event.getY();
                    downX = (int) event.getX();
                    // In fullscreen, downX goes to beginFullscreenGesture, which splits it by
                    // thirds of screenHeight; otherwise it is split by thirds of screenWidth.
                    if (playerView.getFullState()) {
                        beginFullscreenGesture(downX);
                    } else {
                        beginGesture(downX);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    downY = 0;
                    downX = 0;
                    moveY = 0;
                    moveX = 0;
                    delta = 0;
                    brightnessMode = false;
                    volumeMode = false;
                    seeking = false;

                    if (lightLayout != null) {
                        lightLayout.setVisibility(View.INVISIBLE);
                    }
                    if (volumeLayout != null) {
                        volumeLayout.setVisibility(View.INVISIBLE);
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    moveY = (int) event.getY();
                    // A positive delta means the finger moved up. downY is updated at the end, so
                    // each move applies only the step since the last event.
                    delta = downY - moveY;

                    if (brightnessMode) {
                        adjustBrightness(delta);
                    } else if (volumeMode) {
                        adjustVolume(delta);
                    } else if (seeking) {
                        moveX = (int) event.getX();
                        // Seeking uses horizontal movement instead. downX advances, so each event
                        // seeks only by the new distance.
                        delta = moveX - downX;
                        seekBy(delta);
                        downX = moveX;
                    }
                    downY = moveY;
                    break;
            }
            return false;
        }
    };

    /**
     * Saves the speed first so the next startPlayer reads it back, then updates the view label and
     * the player.
     */
    private void applySpeed(float speed) {
        Prefs.put(this, "exo_speed", speed);
        playerView.setSpeed(speed);
        player.setPlaybackParameters(new PlaybackParameters(speed));
    }

    private void startPlayer(String path, String title) {
        // Falls back to 1.0 when no speed has been saved.
        speed = Prefs.getFloat(this, "exo_speed", 1.0f);
        player = PlayerManager.getInstance().createPlayer(App.getInstance(), path, speed);
        playerView.setPlayer(player);
        playerView.setShowBuffering(true);
        playerView.setTitle(title);
        playerView.setSpeed(speed);
        playerView.setIPlayerControllerListener(new PlayerControlListener() {

            @Override
            public void onClose() {
                PlayerManager.getInstance().stop();
                playerView.setVisibility(View.GONE);
            }

            @Override
            public void onOrientationChange(boolean portrait) {
                setRequestedOrientation(portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            @Override
            public void onLockClicked() {
                try {
                    if (playerView.isLockedScreen()) {
                        playerView.setLockedScreen(false);
                        lockIcon.setVisibility(View.GONE);
                    } else {
                        playerView.setLockedScreen(true);
                        lockIcon.setVisibility(View.VISIBLE);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSpeedUp() {
                // Clamped to 4 at most. For example, 3.95 + 0.1 = 4.05 becomes 4. Float steps can
                // build up rounding error.
                speed += 0.1f;

                if (speed >= 4) {
                    speed = 4;
                }
                applySpeed(speed);
            }

            @Override
            public void onSpeedDown() {
                speed -= 0.1f;

                // Clamped to 0.1 at least, so the speed never reaches zero or below.
                if (speed <= 0.1f) {
                    speed = 0.1f;
                }
                applySpeed(speed);
            }
        });
        player.setPlayWhenReady(true);
        playerView.setVisibility(View.VISIBLE);
    }

    /**
     * The first call builds the adapter, layout manager and spacing decoration. Later calls only
     * swap the data, so the decoration is added once.
     */
    private void showVideos(ArrayList<VideoItem> videos) {
        if (adapter == null) {
            adapter = new VideoAdapter(videos);
            adapter.setOnItemClickListener(new OnItemClickListener<VideoItem>() {
                @Override
                public void onItemClick(VideoItem item, int position) {
                    startPlayer(item.getPath(), item.getTitle());
                }
            });
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addItemDecoration(new SpacingDecoration());
            recyclerView.setAdapter(adapter);
        } else {
            adapter.setData(videos);
        }
    }

    private void beginGesture(int x) {
        // Integer thirds of the width. For 1080: x < 360 sets brightness, x > 720 sets volume,
        // otherwise seek.
        if (x < screenWidth / 3) {
            brightnessMode = true;
        } else if (x > screenWidth * 2 / 3) {
            volumeMode = true;
        } else {
            seeking = true;
        }
    }

    private void beginFullscreenGesture(int y) {
        // Same three-way split against screenHeight. For 1920: below 640, above 1280, or in
        // between.
        if (y < screenHeight / 3) {
            brightnessMode = true;
        } else if (y > screenHeight * 2 / 3) {
            volumeMode = true;
        } else {
            seeking = true;
        }
    }

    private void adjustBrightness(int delta) {
        try {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            float screenBrightness = params.screenBrightness;
            if (screenBrightness < 0) {
                // Unset (-1): start from the system's brightness, 0 to 255.
                screenBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128) / 255f;
            }
            // A drag the full screen height moves brightness by 1.0. For example, delta 192 on
            // 1920 adds 0.1. The result is clamped to 0..1 and shown as a truncated percent.
            screenBrightness += (float) delta / screenHeight;
            screenBrightness = screenBrightness > 1 ? 1 : screenBrightness < 0 ? 0 : screenBrightness;
            params.screenBrightness = screenBrightness;
            getWindow().setAttributes(params);

            if (lightLayout != null) {
                lightLayout.setVisibility(View.VISIBLE);
            }
            if (lightText != null) {
                lightText.setText(String.valueOf((int) (screenBrightness * 100)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void adjustVolume(int delta) {
        try {
            float volume = player.getVolume();
            // Same scale for volume, applied to the player rather than the system. For example,
            // 0.5 plus delta 192 on 1920 gives 0.6, shown as "60".
            volume += (float) delta / screenHeight;
            volume = volume > 1 ? 1 : volume < 0 ? 0 : volume;
            player.setVolume(volume);

            if (volumeLayout != null) {
                volumeLayout.setVisibility(View.VISIBLE);
            }
            if (volumeText != null) {
                volumeText.setText(String.valueOf((int) (volume * 100)));
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void seekBy(int delta) {
        try {
            long duration = player.getDuration();
            // The fraction of the width dragged, times the duration. For example, 108 px on a 1080
            // width of a 600000 ms video seeks 60000 ms forward. The target is clamped to
            // 0..duration.
            float fraction = (float) delta / screenWidth;
            int seek = (int) (fraction * duration);
            long seekTime = player.getCurrentPosition() + seek;
            seekTime = seekTime < 0 ? 0 : seekTime > duration ? duration : seekTime;
            player.seekTo(seekTime);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    /**
     * Each call starts a new task on the activity's single-thread executor. hasPermission cancels
     * this task when storage access is missing.
     */
    private void loadVideos() {
        // Each call replaces loadTask, so cancelLoad only reaches the newest task.
        loadTask = new LoadVideosTask() {
            @Override
            protected boolean hasPermission() {
                boolean isStoragePermitted = hasStoragePermission();
                if (!isStoragePermitted) {
                    cancelLoad();
                }
                return isStoragePermitted;
            }

            @Override
            protected void requestPermission() {
                requestStoragePermission();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected void onPostExecute(ArrayList<VideoItem> data) {
                // The loading layout is hidden before the result checks, so it also goes away on
                // null or empty data.
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                }
                // A null or empty result keeps the list already shown.
                if (data == null) {
                    return;
                }
                if (data.size() == 0) {
                    return;
                }

                try {
                    // Clear and addAll keep the same list object, which the sort actions reorder.
                    if (videos.size() > 0) {
                        videos.clear();
                    }
                    videos.addAll(data);
                    showVideos(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        loadTask.executeOnExecutor(loadExecutor);
    }

    private void cancelLoad() {
        // Drops the reference after cancelling, so a second call does nothing.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    private boolean hasStoragePermission() {
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        return permission == PackageManager.PERMISSION_GRANTED;
    }

    private void requestStoragePermission() {
        // Request code 1. onRequestPermissionsResult does not check it and reloads for any
        // outcome.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
    }

    private void sortByDuration() {
        if (videos == null) {
            return;
        }
        if (videos.size() == 0) {
            return;
        }
        // The sort runs on the calling thread between showing and hiding the loading layout.
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.VISIBLE);
        }
        Collections.sort(videos, new Comparator<VideoItem>() {

            public int compareByDuration(VideoItem item1, VideoItem item2) {
                // Orders shortest first by the sign of the duration difference cast to int.
                return (int) (item1.getDuration() - item2.getDuration());
            }

            @Override
            public int compare(VideoItem item1, VideoItem item2) {
                return compareByDuration(item1, item2);
            }
        });
        try {
            showVideos(videos);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Orders by title using String.compareTo, which compares UTF-16 code units and is
     * case-sensitive.
     */
    private void sortByDate() {
        if (videos == null) {
            return;
        }
        if (videos.size() == 0) {
            return;
        }
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.VISIBLE);
        }
        Collections.sort(videos, new Comparator<VideoItem>() {

            public int compareByTitle(VideoItem item1, VideoItem item2) {
                return item1.getTitle().compareTo(item2.getTitle());
            }

            @Override
            public int compare(VideoItem item1, VideoItem item2) {
                return compareByTitle(item1, item2);
            }
        });
        try {
            showVideos(videos);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    private void bindTouchListener() {
        playerView.setOnTouchListener(touchListener);
    }

    @Override
    public void onBackPressed() {
        // Back first closes a visible player and stops playback. Only a press with no player
        // showing leaves the activity.
        if (playerView != null && playerView.getVisibility() == View.VISIBLE) {
            PlayerManager.getInstance().stop();
            playerView.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape turns fullscreen on and portrait turns it off, unless the screen is locked.
        // Other orientations change nothing.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (playerView != null) {
                if (playerView.isLockedScreen()) return;
                playerView.setFullScreen(true);
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (playerView != null) {
                if (playerView.isLockedScreen()) return;
                playerView.setFullScreen(false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        recyclerView = findViewById(R.id.recyclerView);
        loadingLayout = findViewById(R.id.layoutLoading);
        playerView = findViewById(R.id.playerView);
        lightLayout = findViewById(R.id.layoutLight);
        lightText = findViewById(R.id.lightProgress);
        volumeLayout = findViewById(R.id.layoutVolume);
        volumeText = findViewById(R.id.volumeProgress);
        lockIcon = findViewById(R.id.tagLocked);

        loadVideos();
        // The screen size is read before the touch listener is attached, since the gesture math
        // divides by it.
        screenWidth = ScreenUtil.getScreenWidth(this);
        screenHeight = ScreenUtil.getScreenHeight(this);
        bindTouchListener();

        // The lock icon only unlocks: it clears the lock and hides itself, the same as the unlock
        // branch of onLockClicked.
        lockIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    playerView.setLockedScreen(false);
                    lockIcon.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void onDestroy() {
        try {
            // Detaches the listener before releasing the player, so no gesture reaches a released
            // player. Exceptions here are ignored.
            playerView.setOnTouchListener(null);
            touchListener = null;
        } catch (Exception e) {
        }
        PlayerManager.getInstance().release();
        super.onDestroy();
        videos.clear();
        // Cancels any pending load and shuts the executor down so its thread can end.
        cancelLoad();
        loadExecutor.shutdown();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.sortByDate:
                sortByDate();
                break;

            case R.id.sortByDuration:
                sortByDuration();
                break;
        }

        // Returns the superclass result even for the sort items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        loadVideos();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only calls super, with no extra restored state.
        super.onRestoreInstanceState(savedInstanceState);
    }

}
