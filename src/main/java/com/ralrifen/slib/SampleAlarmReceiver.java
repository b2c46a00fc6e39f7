/*
 * Schedules and delivers a one-shot daily reminder. setAlarm asks AlarmManager for a wake-up
 * broadcast to this receiver one day from now, and cancelAlarm removes it. Both build the same
 * PendingIntent, which is what lets cancel find the pending alarm and a second setAlarm replace
 * the first. onReceive reads the title and text from the library's preferences, falling back to
 * StateManager's defaults. It then posts a notification whose tap starts MainActivity with the
 * notification-sync extra.
 */
package com.ralrifen.slib;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * The reminder: an alarm a day ahead, set while the game is paused, that posts a notification with
 * the stored title and text. Tapping it opens the game as a notification sync.
 */
public class SampleAlarmReceiver extends BroadcastReceiver {

	/**
	 * Evaluated in int arithmetic: 86,400,000 fits in an int before it is widened to long.
	 */
	private static final long ALARM_INTERVAL = 1000*60*60*24;//24 hours
	private static final String CHANNEL_ID = "slib_reminder";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The file is named after the application package plus "_slib", the same file that
		// LaunchTest reads as com.ralrifen.slib_slib.
		SharedPreferences prefs = context.getSharedPreferences(context.getApplicationContext().getPackageName()+"_slib", Context.MODE_PRIVATE);
		String title = prefs.getString(StateManager.SHARED_NTF_TTL_KEY, StateManager.SHARED_DEF_TTL_MSG);
		String text = prefs.getString(StateManager.SHARED_NTF_MSG_KEY, StateManager.SHARED_DEF_NTF_MSG);

		Intent launch = new Intent(context, MainActivity.class);
		launch.putExtra(MainActivity.EXTRA_MESSAGE_LABEL, MainActivity.EXTRA_MESSAGE_NTF);
		// A broadcast receiver has no task of its own, so an activity started from here needs a
		// new task.
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent across reminders
		// and refreshes its extras.
		PendingIntent content = PendingIntent.getActivity(context, 0, launch,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// Notification channels exist only from Android 8; creating a channel whose id already
		// exists does not add a second one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(android.R.drawable.ic_popup_reminder)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(content)
				.setAutoCancel(true);
		// A fixed id of 0 means each reminder replaces the previous notification instead of
		// stacking.
		nm.notify(0, builder.build());
	}

	public void setAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// A one-shot alarm: once it fires, nothing schedules another until setAlarm runs again.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ALARM_INTERVAL, GetAlarmIntent(context));
	}

	public void cancelAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(GetAlarmIntent(context));
	}

	private PendingIntent GetAlarmIntent(Context context) {
		// Same component, request code and flags as at scheduling time; PendingIntent matching
		// depends on these, so cancelAlarm and repeated setAlarm calls hit the same alarm.
		Intent intent = new Intent(context, SampleAlarmReceiver.class);
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
