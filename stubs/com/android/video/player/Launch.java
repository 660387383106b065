/*
 * Launches the app for tests, granting storage access before MainActivity starts, where a real
 * phone would ask the user.
 */
package com.android.video.player;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.appsuneed.tool.video.player.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The launcher: it does what a phone does to start the app, with Robolectric as the device. It
 * registers the media store stand-in for the folder given by -Dvideos=DIR, grants storage access,
 * starts MainActivity, waits for the list, prints each row and saves target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    /**
     * Starts MainActivity as the launcher does and returns it once its list has loaded.
     */
    static MainActivity startApp() throws InterruptedException {
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitLoaded(activity);
        return activity;
    }

    /**
     * Runs the main looper until the loading overlay is hidden, for at most ten seconds.
     */
    static void awaitLoaded(MainActivity activity) throws InterruptedException {
        View loading = activity.findViewById(R.id.layoutLoading);
        // After 200 rounds it returns without failing, so the caller's own checks must catch a
        // list that never loaded.
        for (int i = 0; i < 200 && loading.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = startApp();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(((TextView) row.findViewById(R.id.videoTitle)).getText() + "\t"
                    + ((TextView) row.findViewById(R.id.videoDuration)).getText());
        }
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
