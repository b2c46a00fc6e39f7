/*
 * Tests the local config, sync slots, promoted-package launches, asset caching and the shared
 * config file by calling Bridge as the game does. The library keeps state in htcn.json in its
 * external files folder, and that state survives launches. Several tests therefore rewrite times
 * in that file, then start a new process that reads the rewritten value. initWith starts such a
 * process with one container value overridden, then runs InitGTM directly.
 */
package com.ralrifen.slib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Environment;

import com.google.tagmanager.Container;
import com.google.tagmanager.Containers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class HTest extends SlibTest {

	private static final String OWN = "com.ralrifen.slib";
	private static final long HOUR = 1000L * 60 * 60;

	/**
	 * The external storage folder where the library writes its JSON files; tests read, rewrite or
	 * delete files here.
	 */
	private File file(String name) {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.proactive/files/" + name);
	}

	/** What htcn.json keeps. */
	private JSONObject lsh() throws Exception {
		// Read from disk on every call, so it reflects what the library last wrote.
		return new JSONObject(new String(Files.readAllBytes(file("htcn.json").toPath())));
	}

	/** Sets a time kept in htcn.json, for the next process to read. */
	private void age(String cache, String key, String field, long time) throws Exception {
		JSONObject lsh = lsh();
		JSONObject entries = lsh.getJSONObject(cache);
		// With no field, the cache maps the key straight to a time; otherwise the key maps to an
		// object whose field holds the time.
		if (field == null) {
			entries.put(key, time);
		} else {
			entries.getJSONObject(key).put(field, time);
		}
		// The whole document is written back, so other caches in the file are kept.
		Files.write(file("htcn.json").toPath(), lsh.toString().getBytes());
	}

	/** The local config as "package/status" words. */
	private String hcnf() throws Exception {
		JSONArray items = new JSONArray(Bridge.GetHCNF());
		StringBuilder words = new StringBuilder();
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			// The "com.example." prefix is stripped to keep expected strings short, while this
			// app's own package keeps its full name.
			words.append(item.getString("pckg").replace("com.example.", "")).append('/').append(item.getString("status")).append(' ');
		}
		return words.toString().trim();
	}

	/** A new process whose one InitGTM reads the container with the test's own value. */
	private void initWith(ActivityController<MainActivity> activity, String key, String value) throws Exception {
		Container container = ContainerHolder.getContainer();
		// The container is taken before the reset and wrapped afterwards, so every key except the
		// overridden one still reads from it.
		newProcess();
		Bridge.SetContext(activity.get(), app);
		ContainerHolder.setContainer(Containers.with(container, key, value));
		// InitGTM runs directly rather than through a launch, so it reads the wrapped container
		// set just above.
		Bridge.InitGTM();
	}

	@Test
	public void theHConfigListsThisAppThenTheSyncItemsThenEveryConstantItem() throws Exception {
		install("com.example.poker");
		ActivityController<MainActivity> activity = launch();
		assertEquals(1, Bridge.IsHCNF_Ready());
		// Order: this app marked own, then the sync item, then each constant item; poker reads
		// "in" only because it was installed before the launch.
		assertEquals(OWN + "/own slots/nin poker/in bingo/nin", hcnf());
		file("htcn.json").delete();
		initWith(activity, "hcnf", "{\"items\":[{\"pckg\":\"a\"},{\"pckg\":\"b\"},{\"pckg\":\"c\"},{\"pckg\":\"d\"}]}");
		// With htcn.json gone, the overridden config yields the sync item followed by its four
		// constant items, and no own entry.
		assertEquals("slots/nin a/nin b/nin c/nin d/nin", hcnf());
	}

	@Test
	public void anEmptyOrUnparsableConfigLeavesItNotReady() throws Exception {
		ActivityController<MainActivity> activity = launch();
		// An empty hcnf value, and an hsyncg value cut off mid-text; each must leave the config
		// not ready and GetHCNF returning an empty string.
		for (String[] value : new String[][] { { "hcnf", "" }, { "hsyncg", "{\"items\":" } }) {
			initWith(activity, value[0], value[1]);
			assertEquals(0, Bridge.IsHCNF_Ready());
			assertEquals("", Bridge.GetHCNF());
		}
	}

	@Test
	public void slotsGiveTheNextSyncItemAndTheUnorderedOnesOnceAndAreKept() throws Exception {
		install("com.example.roulette");
		launch();
		// Roulette is installed, so it is the one unordered item offered.
		assertEquals(1, Bridge.IsSyncSlotAvailable());
		assertEquals("com.example.keno", new JSONObject(Bridge.GetSyncSlot(OWN)).getString("pckg"));
		JSONArray unordered = new JSONArray(Bridge.GetUnorderedSync("com.example.keno"));
		assertEquals(1, unordered.length());
		assertEquals("com.example.roulette", unordered.getJSONObject(0).getString("pckg"));
		assertEquals("true", unordered.getJSONObject(0).getString("unorderedSync"));
		assertEquals("true", unordered.getJSONObject(0).getString("reward_unlocked"));
		// The unordered item is handed out only once; a second request gives an empty array.
		assertEquals("[]", Bridge.GetUnorderedSync("com.example.keno"));
		assertEquals("", Bridge.GetSyncSlot(OWN));
		assertEquals(0, Bridge.IsSyncSlotAvailable());
		// After a relaunch, the kept state puts keno right after this app and marks roulette
		// installed.
		launch();
		assertEquals(OWN + "/own keno/nin roulette/in slots/nin poker/nin bingo/nin", hcnf());
	}

	@Test
	public void promotedPackagesLaunchInSlotModeOrBecomeRewardsOnceInstalled() throws Exception {
		install("com.example.poker");
		launch();
		Bridge.LaunchPckg("com.example.poker");
		Intent started = nextStarted();
		assertEquals("com.example.poker", started.getComponent().getPackageName());
		// An installed promoted package is started directly, with the init-mode extra set to SLOT.
		assertEquals("SLOT", started.getStringExtra(MainActivity.H_EXTRA_INIT_MODE_LABEL));
		Bridge.LaunchPckg("com.example.bingo");
		assertEquals("market://details?id=com.example.bingo", nextStarted().getDataString());
		// Blackjack is not installed, so this launch records a time under inst_c, which the second
		// half of the test ages.
		Bridge.LaunchPckg("com.example.blackjack");
		install("com.example.bingo");
		Bridge.InitGTM();
		assertEquals("[\"com.example.bingo\"]", Bridge.GetRewardPackages());
		// Index 3 is bingo, following this app, the sync item and poker in the config's order.
		assertEquals("true", new JSONArray(Bridge.GetHCNF()).getJSONObject(3).getString("reward_unlocked"));

		// Backdating that time by 101 hours makes the later install earn no reward.
		age("inst_c", "com.example.blackjack", null, System.currentTimeMillis() - 101 * HOUR);
		launch();
		install("com.example.blackjack");
		Bridge.InitGTM();
		assertEquals("[]", Bridge.GetRewardPackages());
	}

	private JSONObject loaded(int i) throws Exception {
		// Each report is logged under the UnityPlayer tag as SlibBridge.OnAssetLoaded(JSON); the
		// JSON lies between the first ( and the final character.
		String message = ShadowLog.getLogsForTag("UnityPlayer").get(i).msg;
		assertEquals("SlibBridge.OnAssetLoaded(", message.substring(0, message.indexOf('(') + 1));
		return new JSONObject(message.substring(message.indexOf('(') + 1, message.length() - 1));
	}

	@Test
	public void cachedAssetsAreReportedToUnityOnceAndGiveTheirLocalURL() throws Exception {
		launch();
		Bridge.CacheAsset("a.png", "http://localhost/a.png");
		Bridge.CacheAsset("b.png", "http://localhost/b.png");
		assertNull(Bridge.GetAsset_URL("a.png"));
		// The keys of dwd_c are the download ids; join quotes them, so the quotes are stripped
		// before splitting.
		List<String> ids = List.of(lsh().getJSONObject("dwd_c").names().join(",").replace("\"", "").split(","));
		finishDownload(Long.parseLong(ids.get(0)), true);
		// Finishing the same download twice reports it only once, as the count of two logs below
		// shows.
		finishDownload(Long.parseLong(ids.get(0)), true);
		finishDownload(Long.parseLong(ids.get(1)), false);
		assertEquals(2, ShadowLog.getLogsForTag("UnityPlayer").size());
		// The local URL points into a separate shared files folder, not the folder used for
		// htcn.json.
		String url = "file://" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.proactive.shr/files/a.png";
		assertEquals("a.png", loaded(0).getString("asset_name"));
		assertEquals("true", loaded(0).getString("asset_success"));
		assertEquals(url, loaded(0).getString("asset_url"));
		assertEquals(url, Bridge.GetAsset_URL("a.png"));
		assertEquals("false", loaded(1).getString("asset_success"));
		// A failed download reports false along with a reason text that starts "Reason: ".
		assertEquals("Reason: ", loaded(1).getString("asset_reason").substring(0, 8));

		Bridge.CacheAsset("c.png", "http://localhost/c.png");
		// The first name is taken as c.png's id, which relies on the finished a and b entries no
		// longer being in dwd_c.
		String id = lsh().getJSONObject("dwd_c").names().getString(0);
		// Backdated 25 hours and then relaunched, so the late completion below produces no new
		// report.
		age("dwd_c", id, "dwd_ts", System.currentTimeMillis() - 25 * HOUR);
		launch();
		finishDownload(Long.parseLong(id), true);
		assertEquals(2, ShadowLog.getLogsForTag("UnityPlayer").size());
	}

	@Test
	public void theSharedConfigFileKeepsItsText() throws Exception {
		launch();
		Bridge.PushGHCNF("{\"level\":3}");
		assertEquals("{\"level\":3}", Bridge.GetGHCNF());
		// The text is stored unchanged, both in memory and in ghtnc.json.
		assertEquals("{\"level\":3}", new String(Files.readAllBytes(file("ghtnc.json").toPath())));
	}

	@Test
	public void aFileThatCantBeOpenedIsReportedAndTheGameGoesOn() throws Exception {
		launch();
		// Removing the folder makes both later file writes fail; each must send one Err_30 event
		// without stopping the test.
		for (File f : file("").listFiles()) {
			f.delete();
		}
		file("").delete();
		Bridge.PushGHCNF("{\"level\":3}");
		Bridge.CacheAsset("c.png", "http://localhost/c.png");
		assertEquals(2, hits("event").stream().filter(hit -> hit.contains("action=Err_30 ")).count());
	}
}
