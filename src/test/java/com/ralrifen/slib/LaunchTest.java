/*
 * Tests what a launch sets up and what the game can then ask Bridge for: the launch count kept in
 * preferences, the notification and slot extras, the published container with its values and sync
 * URLs, launch and game events sent to analytics, the rater's store page, and the simple check
 * calls.
 */
package com.ralrifen.slib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.google.tagmanager.Container;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

public class LaunchTest extends SlibTest {

	@Test
	public void launchCountsAndReadsTheExtras() throws Exception {
		launch();
		assertEquals(0, Bridge.IsNotificationSync());
		assertEquals(0, Bridge.Is_SlotMode());
		// The first launch passes no extras and reads 0 for both; this launch passes both extras
		// and reads 1.
		launch(MainActivity.EXTRA_MESSAGE_LABEL, "NTF", MainActivity.H_EXTRA_INIT_MODE_LABEL, "SLOT");
		assertEquals(1, Bridge.IsNotificationSync());
		assertEquals(1, Bridge.Is_SlotMode());
		// The count reaches 2 across two simulated processes because newProcess resets statics but
		// not preferences.
		assertEquals(2, app.getSharedPreferences("com.ralrifen.slib_slib", 0).getLong("launch_count", 0));
		assertEquals("com.ralrifen.slib", Bridge.GetPackageName());
	}

	@Test
	public void aLaunchWithoutExternalStorageStillCounts() throws Exception {
		// Unmounted storage keeps the library from writing its files, yet the count is still
		// stored.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		launch();
		assertEquals(1, app.getSharedPreferences("com.ralrifen.slib_slib", 0).getLong("launch_count", 0));
	}

	@Test
	public void theContainerIsPublishedWithItsValuesAndHandlers() throws Exception {
		launch();
		assertEquals(1, Bridge.IsGTMReady());
		assertEquals("{\"bonus_coins\":1500,\"rate_after\":3}", Bridge.GetConfig());
		assertEquals("{\"reward\":500}", Bridge.GetAdditionalSyncItemData("com.example.slots"));
		// An unknown package gives an empty string, not null.
		assertEquals("", Bridge.GetAdditionalSyncItemData("com.example.unknown"));
		Container container = ContainerHolder.getContainer();
		assertEquals("com.ralrifen.slib", container.getString("package_name"));
		// The setSyncURLs tag replaced the resources' URLs in the sync manager.
		Field syncManager = Bridge.class.getDeclaredField("_syncManager");
		Field syncI = SyncManager.class.getDeclaredField("_SyncI_URL");
		syncManager.setAccessible(true);
		syncI.setAccessible(true);
		assertEquals("http://localhost:8000/sync/i.json?c=gtm", syncI.get(syncManager.get(null)));
	}

	@Test
	public void theLaunchEventIsSentOncePerLaunch() throws Exception {
		// A full pause-to-resume cycle within one process sends no second launch event.
		launch().pause().stop().restart().start().resume();
		assertEquals(1, hits("event").size());
		assertTrue(hits("event").get(0), hits("event").get(0).contains("category=Launch No 1, action=Launch_no_1__com.ralrifen.slib"));
		launch();
		assertEquals(2, hits("event").size());
	}

	@Test
	public void eventsAndTimingsAreSentWhileStartedWithOnePackageSuffix() throws Exception {
		ActivityController<MainActivity> activity = launch();
		Bridge.SendEvent("spin", 7);
		// Index 1, because index 0 is the launch event; the package suffix is added exactly once.
		assertTrue(hits("event").get(1), hits("event").get(1).contains("category=Launch No 1, action=spin__com.ralrifen.slib, label=7"));
		assertTrue(hits("timing").get(1), hits("timing").get(1).endsWith("name=spin__com.ralrifen.slib, label=7}"));
		activity.pause().stop();
		// Once the activity is stopped, events are dropped, so the count stays at two.
		Bridge.SendEvent("spin", 7);
		assertEquals(2, hits("event").size());
	}

	@Test
	public void theRaterOpensThisAppsStorePage() throws Exception {
		launch();
		Bridge.LaunchRater();
		Intent intent = nextStarted();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.ralrifen.slib", intent.getDataString());
	}

	@Test
	public void unitysChecksAnswer() throws Exception {
		launch();
		// The answer before the game sets any string.
		assertEquals("Launching webview", Bridge.ReturnString());
		Bridge.SetString("from unity");
		assertEquals("from unity", Bridge.ReturnString());
		assertEquals(5, Bridge.ReturnInt());
		Bridge.ClickCube();
		assertTrue(ShadowLog.getLogsForTag("test").size() > 0);
	}
}
