/*
 * Tests preload and launch of cross-promotion items through Bridge. Maps are written to temporary
 * files and passed as file: URLs, which the preload thread reads the same way as remote ones. Each
 * preload resets the ready flag to -1 and polls until the background thread sets it to 0 or 1. A
 * launch then consumes the item, and the started store intent shows which package was picked.
 */
package com.ralrifen.slib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

public class SyncTest extends SlibTest {

	private String map(String items) throws Exception {
		File file = File.createTempFile("map", ".json");
		FileWriter writer = new FileWriter(file);
		// Wraps the given item objects in the {"items":[...]} shape the map reader expects.
		writer.write("{\"items\":[" + items + "]}");
		writer.close();
		return file.toURI().toString();
	}

	/** Preloads as the game does, polling the ready flag until the preload has set it. */
	private void preload() throws Exception {
		// -1 marks that the preload has not finished yet; if nothing ever sets the flag, await
		// gives up after 10 s.
		Bridge.SetReady(-1);
		Bridge.PreloadSync();
		await(() -> Bridge.IsSyncReady() != -1);
	}

	/** Preloads and launches the item: its package, or null when none is ready. */
	private String preloadAndLaunch() throws Exception {
		preload();
		if (Bridge.IsSyncReady() != 1) {
			return null;
		}
		Bridge.LaunchSync();
		// The store page URI carries the picked package as its id query parameter.
		return nextStarted().getData().getQueryParameter("id");
	}

	@Test
	public void theSyncItemIsPreloadedShownAndLaunched() throws Exception {
		launch();
		// In regular mode the notification map is never read, so null is passed for it.
		Bridge.SetSyncURLs(map("{\"pack\":\"com.example.slots\",\"keyw\":\"slots\",\"rep\":2}"), null);
		preload();
		assertEquals(1, Bridge.IsSyncReady());
		assertEquals("{\"reward\":500}", Bridge.GetAdditionalSyncInfo());
		Bridge.LaunchSync();
		assertEquals("market://details?id=com.example.slots", nextStarted().getDataString());
		// The launch spends the item, so the flag drops back to 0.
		assertEquals(0, Bridge.IsSyncReady());
		File log = new File(Environment.getExternalStorageDirectory(), "Android/data/com.proactive/files/config.json");
		// The map log counts one sync under the item's keyw.
		assertEquals("{\"slots\":1}", new String(Files.readAllBytes(log.toPath())));
	}

	@Test
	public void installedAndHiddenItemsAreSkippedAndRepsAreSummedPerKeyw() throws Exception {
		launch();
		install("com.example.installed");
		Bridge.SetSyncURLs(map("{\"pack\":\"com.example.installed\",\"keyw\":\"i\",\"rep\":1},"
				+ "{\"pack\":\"com.example.hidden\",\"keyw\":\"h\",\"rep\":1,\"h_fbd\":\"TRUE\"},"
				+ "{\"pack\":\"com.example.a\",\"keyw\":\"k\",\"rep\":1},"
				+ "{\"pack\":\"com.example.b\",\"keyw\":\"k\",\"rep\":1}"), null);
		// Installed and h_fbd items are skipped; a and b share keyw k with rep 1 each, so k allows
		// two syncs in order, then none.
		assertEquals("com.example.a", preloadAndLaunch());
		assertEquals("com.example.b", preloadAndLaunch());
		assertNull(preloadAndLaunch());
	}

	@Test
	public void aNotificationSyncReadsTheSyncPMapAndKeepsOnlyIncntItems() throws Exception {
		// Launched with the notification extra, so the preload reads the second map and keeps only
		// the item marked incnt.
		launch(MainActivity.EXTRA_MESSAGE_LABEL, MainActivity.EXTRA_MESSAGE_NTF);
		String items = "{\"pack\":\"com.example.a\",\"keyw\":\"a\",\"rep\":1},{\"pack\":\"com.example.b\",\"keyw\":\"b\",\"rep\":1,\"incnt\":\"true\"}";
		Bridge.SetSyncURLs(map("{\"pack\":\"com.example.c\",\"keyw\":\"c\",\"rep\":1}"), map(items));
		assertEquals("com.example.b", preloadAndLaunch());
		// Then the regular mode again.
		assertEquals("com.example.c", preloadAndLaunch());
	}

	@Test
	public void aMapThatDoesNotParseOrAURLThatFailsLeavesNothingReady() throws Exception {
		launch();
		Bridge.SetSyncURLs(map("{\"pack\":"), null);
		// A map cut off mid-text leaves nothing ready; so does a file URL that does not exist.
		assertNull(preloadAndLaunch());
		Bridge.SetSyncURLs("file:/no/such/map.json", null);
		assertNull(preloadAndLaunch());
		// With no item picked, the additional info comes back as an empty string.
		assertEquals("", Bridge.GetAdditionalSyncInfo());
	}
}
