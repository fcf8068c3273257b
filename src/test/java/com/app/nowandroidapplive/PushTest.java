/*
 * Follows a GCM push from broadcast to storage, notification and tap. push(notify) sets the Notify
 * preference and broadcasts a RECEIVE intent with message extras. It then checks that the receiver
 * started GcmLiveIntentService, runs that service, and waits until its wake lock is released. Each
 * run must leave exactly one tblMessage row for id 42. The first test then opens MainActivity with
 * the notification's content intent and reads the details fragment's arguments.
 */
package com.app.nowandroidapplive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;

import com.app.nowandroidapplive.dbhelper.DatabaseHelper;
import com.app.nowandroidapplive.push.GcmLiveIntentService;
import com.app.nowandroidapplive.utils.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

/** A GCM push reaches the receiver, the service stores it, notifies, and the tap opens its details. */
public class PushTest extends AppTest {

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Broadcasts a push as GCM delivers it and runs the service the receiver starts, to its end. */
	private void push(boolean notify) throws Exception {
		app.getSharedPreferences(Constants.SHARED_PREFERENCES, 0).edit().putBoolean("Notify", notify).commit();
		// The category is set to the app's package name, and the extras carry id 42, title, text,
		// channel, position and CreatedDate as the receiver reads them.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra(Constants.MESSAGE_ID, "42").putExtra(Constants.MESSAGE_TITLE, "Flood")
				.putExtra(Constants.MESSAGE_MESSAGE, "Road closed").putExtra(Constants.CHANNEL, "news")
				.putExtra(Constants.MESSAGE_LAT, "51.5").putExtra(Constants.MESSAGE_LONG, "-0.12")
				.putExtra("CreatedDate", "2024-05-01 10:00:00"));
		// The result is ignored; the call is only for its wait, so the broadcast is handled before
		// the started service is read.
		waitFor(() -> true);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmLiveIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(GcmLiveIntentService.class, started).create().startCommand(0, 1);
		// Runs up to five rounds of waiting until the latest wake lock is no longer held, which is
		// taken as the service having finished. The loop body is empty.
		for (int i = 0; i < 5 && !waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld()); i++);
		// The push title "Flood" is stored as TagName; exactly one row must match both the id and
		// the tag.
		assertEquals(1, DatabaseUtils.queryNumEntries(new DatabaseHelper(app).getReadableDatabase(), "tblMessage",
				"MessageId = ? AND TagName = ?", new String[] { "42", "Flood" }));
	}

	@Test
	public void pushIsStoredNotifiedAndItsTapOpensTheMessage() throws Exception {
		push(true);
		assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
		Notification n = shadowOf(notifications()).getAllNotifications().get(0);
		// Reads the intent wrapped in the notification's PendingIntent, and starts the activity
		// with it as a tap would.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();

		MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
		waitFor(() -> true);
		MessageDetailsFragment details = (MessageDetailsFragment) main.getSupportFragmentManager()
				.findFragmentByTag(Constants.MESSAGE_DETAILS_FRAGMENT);
		Bundle shown = details.getArguments();
		// The details arguments must carry the push's id, title and text under msgId, tagName and
		// description.
		assertEquals("42", shown.getString("msgId"));
		assertEquals("Flood", shown.getString("tagName"));
		assertEquals("Road closed", shown.getString("description"));
	}

	@Test
	public void pushWithNotificationsOffIsStoredSilently() throws Exception {
		push(false);
		// push has already checked that the row was stored, so only the missing notification
		// remains to check here.
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
	}
}
