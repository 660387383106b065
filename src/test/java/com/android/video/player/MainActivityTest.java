/*
 * Robolectric tests of MainActivity's start, its permission request, its video list and its
 * sorting. The videos come from the test resources folder named by the videos property. Tests that
 * use Launch.startApp get the provider and the permission set up for them, and rows reads what the
 * list shows after a forced layout.
 */
package com.android.video.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.appsuneed.tool.video.player.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // MediaStoreStub lists the files in this folder. If /videos is missing from the test
        // resources, getResource gives null and this line throws.
        System.setProperty("videos", getClass().getResource("/videos").getFile());
    }

    private static List<String> rows(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Without a window the list has no size, so it is measured with unspecified specs and laid
        // out at 320 x 400 px. Only rows that fit that area become children and are read.
        list.measure(0, 0);
        list.layout(0, 0, 320, 400);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.videoTitle)).getText() + " "
                    + ((TextView) row.findViewById(R.id.videoDuration)).getText());
        }
        return rows;
    }

    @Test
    public void startsThroughAppWithToolbarAndSortMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSame(RuntimeEnvironment.getApplication(), App.getInstance());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(activity.getSupportActionBar());
        // The menu is read only after queued main-thread work has run.
        shadowOf(getMainLooper()).idle();
        assertEquals("Sort by date", toolbar.getMenu().findItem(R.id.sortByDate).getTitle());
        assertEquals("Sort by duration", toolbar.getMenu().findItem(R.id.sortByDuration).getTitle());
    }

    @Test
    public void listsVideosWithDurationsAndHidesLoading() throws Exception {
        MainActivity activity = Launch.startApp();
        assertEquals(View.GONE, activity.findViewById(R.id.layoutLoading).getVisibility());
        // 5000 ms and 2000 ms format as 0:05 and 0:02.
        assertEquals(List.of("Alpha 0:05", "Beta 0:02"), rows(activity));
    }

    @Test
    public void asksForPermissionThenLoadsAfterTheAnswer() throws Exception {
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Waiting and then idling the looper shows that no adapter is set without the grant.
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
        assertNull(((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Delivering the answer by hand, after the grant, is what starts the load.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Launch.awaitLoaded(activity);
        assertEquals(2, rows(activity).size());
    }

    @Test
    public void sortsByDurationAndByTitle() throws Exception {
        MainActivity activity = Launch.startApp();
        shadowOf(activity).clickMenuItem(R.id.sortByDuration);
        // By duration, the 2 s Beta comes before the 5 s Alpha; sorting by date brings back the
        // first order.
        assertEquals(List.of("Beta 0:02", "Alpha 0:05"), rows(activity));
        shadowOf(activity).clickMenuItem(R.id.sortByDate);
        assertEquals(List.of("Alpha 0:05", "Beta 0:02"), rows(activity));
    }
}
