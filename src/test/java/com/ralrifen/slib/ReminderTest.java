/*
 * Checks the daily reminder cycle. Pausing MainActivity schedules one alarm, and resuming cancels
 * it. Repeated pauses still leave a single alarm. Firing the alarm posts a notification whose tap
 * intent carries the notification-sync extra.
 */
package com.ralrifen.slib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

public class ReminderTest extends SlibTest {

	@Test
	public void pauseSetsTheReminderResumeCancelsItAndItOpensANotificationSync() throws Exception {
		ActivityController<MainActivity> activity = launch();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		activity.pause();
		assertEquals(1, alarms.getScheduledAlarms().size());
		activity.resume();
		assertNull(alarms.peekNextScheduledAlarm());
		activity.pause();
		// The second pause schedules the same PendingIntent again, which replaces the alarm
		// instead of adding one.
		activity.pause();
		assertEquals(1, alarms.getScheduledAlarms().size());

		// The operation is sent directly instead of waiting a day; idling the looper delivers the
		// broadcast to the receiver.
		alarms.peekNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		// The title and text the receiver read from the preferences.
		assertEquals("Your daily bonus is ready", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come back and spin!", notification.extras.getString(Notification.EXTRA_TEXT));
		// The intent saved in the tap's PendingIntent carries the extra that makes MainActivity
		// start a notification sync.
		assertEquals(MainActivity.EXTRA_MESSAGE_NTF,
				shadowOf(notification.contentIntent).getSavedIntent().getStringExtra(MainActivity.EXTRA_MESSAGE_LABEL));
	}
}
