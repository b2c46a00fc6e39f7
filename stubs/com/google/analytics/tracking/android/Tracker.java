package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics tracker; the analytics service can't be had here, so each hit's
 * fields are logged instead of sent.
 */
public class Tracker {

	public void send(Map<String, String> hit) {
		Log.i("Tracker", hit.toString());
	}
}
