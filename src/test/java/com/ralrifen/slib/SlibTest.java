package com.ralrifen.slib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Android (Robolectric) starts MainActivity as a fresh process would. */
@RunWith(RobolectricTestRunner.class)
public abstract class SlibTest {

	protected Application app;

	@Before
	public void mountStorage() {
		app = RuntimeEnvironment.getApplication();
		// Every test starts with mounted storage, since a test may unmount it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** A new process: the statics of MainActivity and Bridge start over, and the receivers that code registered are gone. */
	protected void newProcess() throws Exception {
		// SampleAlarmReceiver registrations are kept, so a reminder set before the new process can
		// still fire.
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
			if (!(wrapper.broadcastReceiver instanceof SampleAlarmReceiver)) {
				app.unregisterReceiver(wrapper.broadcastReceiver);
			}
		}
		for (Class<?> c : new Class<?>[] { MainActivity.class, Bridge.class }) {
			for (Field f : c.getDeclaredFields()) {
				// Only non-final primitive statics are reset: booleans to false, numbers to 0.
				// Object statics keep their values.
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType().isPrimitive()) {
					f.setAccessible(true);
					// Field.set widens the boxed Integer 0 for long, float and double fields.
					f.set(null, f.getType() == boolean.class ? (Object) false : (Object) 0);
				}
			}
		}
	}

	/** Android starts MainActivity in a new process. */
	protected ActivityController<MainActivity> launch(String... extras) throws Exception {
		newProcess();
		Intent intent = new Intent(app, MainActivity.class);
		// Extras come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		// setup runs the activity through create, start and resume, as a launch would.
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/** Waits at most 10 s for what another thread does. */
	protected void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// On timeout this returns silently, so the caller must check the outcome itself.
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
	}

	/** The analytics hits logged since the test began. */
	protected List<String> hits(String type) {
		List<String> hits = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
			// Hits are logged under "Tracker" and start with "{type=" and the hit type.
			if (item.msg.startsWith("{type=" + type)) {
				hits.add(item.msg);
			}
		}
		return hits;
	}

	/** The device now has the package, with a launcher activity. */
	protected void install(String pckg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pckg;
		shadowOf(app.getPackageManager()).installPackage(info);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = pckg;
		launcher.activityInfo.name = pckg + ".Main";
		// Without a launcher entry, a launch intent for the package would not resolve.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pckg), launcher);
	}

	/** The download manager finishes a queued download (with ok, its file is at its destination) and broadcasts that. */
	protected void finishDownload(long id, boolean ok) throws Exception {
		DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
		shadowOf(request).setStatus(ok ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
		if (ok) {
			// An empty file is enough for code that only checks that the destination exists.
			new File(shadowOf(request).getDestination().getPath()).createNewFile();
		}
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		// Idling makes the registered receiver handle the broadcast before this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}
}
