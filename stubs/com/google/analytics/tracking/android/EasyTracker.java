package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics SDK's activity tracker: one tracker per process that logs its hits
 * and the activities it is told about.
 */
public class EasyTracker extends Tracker {

	private static EasyTracker instance = null;

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public void activityStart(Activity activity) {
		Log.i("Tracker", "activityStart " + activity.getLocalClassName());
	}

	public void activityStop(Activity activity) {
		Log.i("Tracker", "activityStop " + activity.getLocalClassName());
	}
}
