/*
 * Replays a script of steps against the library under Robolectric. Each line, stripped of its #
 * comment, is split into words. The first word names either a device or lifecycle step (launch,
 * pause, resume, stop, destroy, install, downloads, alarm) or a public static Bridge method, which
 * is called by reflection. After every step the main looper is idled, and showDevice prints the
 * activities started and notifications posted since the previous step. The controller kept from
 * the last launch drives the lifecycle steps, so those need an earlier launch line.
 * finishedDownloads and notificationsShown persist across steps, so each download is finished once
 * and each notification is printed once.
 */
package com.ralrifen.slib;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The example: plays the Unity player's part. Robolectric is Android, and each line of the calls
 * file (-Dcalls, example/scene.txt by default) is a step of Android's or a call of the game's
 * Unity scripts to Bridge; see README.
 */
public class UnityHost extends SlibTest {

	/**
	 * Set only by a launch step and replaced by each later launch; pause, resume, stop and destroy
	 * act on this controller.
	 */
	private ActivityController<MainActivity> activity;
	/**
	 * Download ids already finished by a downloads step, so a later downloads step leaves their
	 * outcome and broadcast alone.
	 */
	private final Set<Long> finishedDownloads = new HashSet<Long>();
	/**
	 * How many notifications have already been printed; the shadow's list keeps every posted
	 * notification, so printing resumes at this index.
	 */
	private int notificationsShown = 0;

	@Test
	public void run() throws Exception {
		// Sends the library's Android log output to stdout, interleaved with the echoed steps.
		ShadowLog.stream = System.out;
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/scene.txt")))) {
			// Everything from the first # on is dropped; a line that is empty or only a comment is
			// skipped.
			String code = line.replaceAll("#.*", "").trim();
			if (code.isEmpty()) {
				continue;
			}
			System.out.println("> " + code);
			List<String> words = new ArrayList<String>(Arrays.asList(code.split("\\s+")));
			for (int i = 0; i < words.size(); i++) {
				// Splitting on whitespace can never produce an empty word, so a word written as
				// two double quotes stands for an empty string argument.
				words.set(i, "\"\"".equals(words.get(i)) ? "" : words.get(i));
			}
			// call may still remove a trailing "=VALUE" word from the rest of this list before
			// matching arguments.
			step(words.remove(0), words);
			// Runs the main-thread work the step posted, such as broadcasts, before the device
			// state is printed.
			shadowOf(Looper.getMainLooper()).idle();
			showDevice();
		}
	}

	private void step(String name, List<String> args) throws Exception {
		if ("launch".equals(name)) {
			List<String> extras = new ArrayList<String>();
			for (String arg : args) {
				// Each KEY=VALUE argument is split only at the first =, so a value may itself
				// contain =; the flat list alternates keys and values, as launch reads them.
				extras.addAll(Arrays.asList(arg.split("=", 2)));
			}
			activity = launch(extras.toArray(new String[0]));
		} else if ("pause".equals(name)) {
			activity.pause();
		} else if ("resume".equals(name)) {
			activity.resume();
		} else if ("stop".equals(name)) {
			activity.stop();
		} else if ("destroy".equals(name)) {
			activity.destroy();
		} else if ("install".equals(name)) {
			install(args.get(0));
		} else if ("downloads".equals(name)) {
			finishDownloads("ok".equals(args.get(0)));
		} else if ("alarm".equals(name)) {
			ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
			// The scheduled list is copied first, so alarms that are set or cancelled while firing
			// do not disturb this loop.
			for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<ShadowAlarmManager.ScheduledAlarm>(alarms.getScheduledAlarms())) {
				alarms.fireAlarm(alarm);
			}
		} else {
			// Any other first word is taken as the name of a Bridge method.
			call(name, args);
		}
	}

	/** Calls Bridge's public static method, again each 100 ms for at most 10 s while a wanted "=VALUE" is not the result. */
	private void call(String name, List<String> args) throws Exception {
		String wanted = null;
		if (!args.isEmpty() && args.get(args.size() - 1).startsWith("=")) {
			// The expected value is removed before the arity check, so it is not counted as an
			// argument; two double quotes inside it are removed, so "=" followed by them waits for
			// an empty string.
			wanted = args.remove(args.size() - 1).substring(1).replace("\"\"", "");
		}
		for (Method method : Bridge.class.getMethods()) {
			// Matching is by name and argument count only; the first match in getMethods order is
			// used, and overloads with the same count are not told apart.
			if (method.getName().equals(name) && method.getParameterTypes().length == args.size()) {
				Object[] values = new Object[args.size()];
				for (int i = 0; i < values.length; i++) {
					Class<?> type = method.getParameterTypes()[i];
					// int and long parameters are parsed from the word; every other parameter
					// receives the word as a String.
					values[i] = type == int.class ? (Object) Integer.valueOf(args.get(i))
							: type == long.class ? (Object) Long.valueOf(args.get(i)) : args.get(i);
				}
				long end = System.currentTimeMillis() + 10000;
				Object result = method.invoke(null, values);
				// The comparison goes through String.valueOf, so an int result 1 matches "=1" and
				// a null result matches "=null"; without an expected value the method runs once.
				while (wanted != null && !wanted.equals(String.valueOf(result)) && System.currentTimeMillis() < end) {
					Thread.sleep(100);
					// Idling between tries lets main-thread work posted by background threads land
					// before the next call.
					shadowOf(Looper.getMainLooper()).idle();
					result = method.invoke(null, values);
				}
				System.out.println(name + "(" + String.join(", ", args) + ") = " + result);
				return;
			}
		}
		// No public method with this name and argument count exists, so the run stops here.
		throw new IllegalArgumentException("Bridge has no " + name + " with " + args.size() + " arguments");
	}

	/** The download manager finishes each queued download; with ok the file is at its destination. */
	private void finishDownloads(boolean ok) throws Exception {
		ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
		// Ids are scanned upward from 0 until as many existing requests as the count have been
		// seen; for requests under ids 1 and 3, ids 0 through 3 are checked.
		for (long id = 0, seen = 0; seen < downloads.getRequestCount(); id++) {
			if (downloads.getRequest(id) != null) {
				seen++;
				// add returns false for an id finished by an earlier step, so only new downloads
				// are finished.
				if (finishedDownloads.add(id)) {
					finishDownload(id, ok);
				}
			}
		}
	}

	private void showDevice() {
		// getNextStartedActivity consumes each intent, so draining it here prints each started
		// activity once.
		for (Intent started = nextStarted(); started != null; started = nextStarted()) {
			System.out.println("  started: " + started.getAction() + " " + started.getDataString() + " "
					+ (started.getExtras() == null ? "{}" : started.getExtras().toString()));
		}
		List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		for (; notificationsShown < notifications.size(); notificationsShown++) {
			Notification notification = notifications.get(notificationsShown);
			System.out.println("  notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + " / "
					+ notification.extras.getString(Notification.EXTRA_TEXT));
		}
	}
}
