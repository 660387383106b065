/*
 * Robolectric tests of SdkManager and Logger, kept in the same package so they can read and reset
 * SdkManager's package-private fields. Main-thread work is checked by idling or advancing
 * Robolectric's main looper, and Logger's file by polling it.
 */
package com.android.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.video.player.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkManagerTest {
	private Application app;
	private MainActivity activity;

	@Before
	public void setUp() {
		// Each test has a new application, as a new process would: let the SDK start afresh.
		SdkManager.getInstance().context = null;
		app = RuntimeEnvironment.getApplication();
		// Setting up MainActivity is what starts the SDK, so its fields are filled before each
		// test body runs.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void startsWithTheAppAndItsActivity() {
		assertSame(app, SdkManager.getContext());
		assertEquals(app.getPackageName(), SdkManager.getInstance().packageName);
		assertSame(Looper.getMainLooper(), SdkManager.getInstance().handler.getLooper());
		assertSame(activity, SdkManager.getActivity());

		// Started with the activity itself, the SDK still keeps only the application.
		SdkManager.getInstance().context = null;
		SdkManager.init(activity, "menu", "api");
		assertSame(app, SdkManager.getContext());
	}

	@Test
	public void opensLinksWithTheReferrerInTheBrowserOrTheStore() {
		String pkg = app.getPackageName();
		// The referrer carries the package and the campaign given to openUrl, with = and & encoded
		// as %3D and %26 so they stay inside one parameter.
		String referrer = "&referrer=utm_source%3D" + pkg + "%26utm_campaign%3Dmenu%26utm_medium%3D0_" + pkg;
		SdkManager.openUrl("com.example.game", "menu");
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.example.game" + referrer, intent.getDataString());
		// With no store app installed, the link stays https and names no package, so any app that
		// views links may open it.
		assertNull(intent.getPackage());

		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		shadowOf(app.getPackageManager()).installPackage(store);
		SdkManager.openUrl("https://play.google.com/store/apps/details?id=com.example.game", "menu");
		intent = shadowOf(app).getNextStartedActivity();
		assertEquals("market://details?id=com.example.game" + referrer, intent.getDataString());
		assertEquals("com.android.vending", intent.getPackage());
	}

	@Test
	public void toastsOnTheMainThreadAndDropsNull() throws Exception {
		SdkManager.toast(null);
		Thread thread = new Thread(() -> SdkManager.toast("hello"));
		thread.start();
		thread.join();
		// No toast appears until the main looper runs, and then exactly one appears, which also
		// shows the null call produced nothing.
		assertEquals(0, ShadowToast.shownToastCount());
		shadowOf(getMainLooper()).idle();
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void helpersHashCheckPackagesAndPostToTheMainThread() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", SdkManager.md5("abc"));
		assertFalse(SdkManager.isAppEnabled("com.example.unknown"));
		assertFalse(SdkManager.isGooglePlayInstalled());

		final int[] runs = {0};
		SdkManager.postDelayed(() -> runs[0]++, 1000);
		// idle runs only tasks already due, so the 1000 ms task waits until the clock is advanced.
		shadowOf(getMainLooper()).idle();
		assertEquals(0, runs[0]);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(1, runs[0]);
	}

	private static List<String> awaitLines(File file, int count) throws Exception {
		// Polls up to 100 times 20 ms because Logger writes off the test thread, then returns
		// whatever the file holds.
		for (int i = 0; i < 100 && !(file.exists() && Files.readAllLines(file.toPath()).size() >= count); i++) {
			Thread.sleep(20);
		}
		return Files.readAllLines(file.toPath());
	}

	@Test
	public void loggerAppendsFullBuffersAndFlushesAndCanBeSwitchedOff() throws Exception {
		File log = new File(app.getExternalFilesDir(""), "log");
		for (int i = 0; i < 63; i++) {
			Logger.log("line " + i);
		}
		// The first 63 lines stay buffered; the 64th fills the buffer and creates the file.
		assertFalse(log.exists());
		Logger.log("line 63");
		assertEquals(64, awaitLines(log, 64).size());
		Logger.log("line 64");
		Logger.flush();
		List<String> lines = awaitLines(log, 65);
		assertEquals(List.of("line 0", "line 64"), List.of(lines.get(0), lines.get(64)));

		Logger.setEnabled(app, false);
		assertFalse(log.exists());
		Logger.log("hidden");
		Logger.flush();
		Thread.sleep(100);
		assertFalse(log.exists());
		// Logger's state is static, so logging is switched back on for later tests.
		Logger.setEnabled(app, true);
	}
}
