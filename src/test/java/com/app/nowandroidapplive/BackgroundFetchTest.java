/*
 * Checks the background fetch end to end. Two messages are posted to the test server through
 * WebServiceHandler, then the GPSScheduler broadcast is sent with the battery discharging at 70%.
 * The second service that broadcast starts, GetMessagesIntentService, is run by hand. The test
 * then polls the tblMessage table until both messages arrive, and polls shared preferences until
 * "CreatedDate" holds the second message's creation time formatted in UTC.
 */
package com.app.nowandroidapplive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.BatteryManager;

import com.app.nowandroidapplive.dbhelper.DatabaseHelper;
import com.app.nowandroidapplive.location.GPSScheduler;
import com.app.nowandroidapplive.model.Message;
import com.app.nowandroidapplive.network.GetMessagesIntentService;
import com.app.nowandroidapplive.utils.Constants;
import com.app.nowandroidapplive.ws.WebServiceHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The tracking alarm starts GetMessagesIntentService, which fetches and stores the messages pending near the device. */
public class BackgroundFetchTest extends AppTest {

	@Test
	public void fetchStoresPendingMessagesAndAdvancesCreatedDate() throws Exception {
		Message posted = new Message();
		posted.setAndroidDeviceID("poster");
		posted.setTag("Flood");
		posted.setMessage("Road closed");
		posted.setLatitude("51.51");
		posted.setLongitude("-0.12");
		assertTrue(WebServiceHandler.postMessageToCloud(posted, false, "True"));
		// The same Message object is posted again with new text holding quotes and the word null,
		// so the stored Description must keep both unchanged.
		posted.setMessage("Say \"hi\" to null");
		assertTrue(WebServiceHandler.postMessageToCloud(posted, false, "True"));
		// Clearing the second message's thumbnail on the server means its row's Thumbnail column
		// is expected to be an empty string, as the query below checks.
		server.messages().get(1).thumbnail = null;

		battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 70);
		app.sendBroadcast(new Intent(app, GPSScheduler.class));
		waitFor(() -> true);
		// The first service started is LocationService; it is taken off the queue so the next one
		// is the fetch.
		shadowOf(app).getNextStartedService(); // LocationService
		Intent fetch = shadowOf(app).getNextStartedService();
		assertEquals(GetMessagesIntentService.class.getName(), fetch.getComponent().getClassName());
		Robolectric.buildService(GetMessagesIntentService.class, fetch).create().startCommand(0, 1);
		String id = server.messages().get(0).id;
		// Tries up to five waitFor rounds until exactly one matching row exists; the assert after
		// the loop reports the failure if none succeeded.
		for (int i = 0; i < 5 && !waitFor(() -> rows(id) == 1); i++);
		assertEquals(1, rows(id));
		String quoted = server.messages().get(1).id;
		assertTrue(waitFor(() -> DatabaseUtils.queryNumEntries(new DatabaseHelper(app).getReadableDatabase(), "tblMessage",
				"MessageId = ? AND Description = ? AND Thumbnail = ''", new String[] { quoted, "Say \"hi\" to null" }) == 1));

		// Formats the server's millisecond creation time in UTC with the pattern the stored
		// preference is compared against.
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		String last = utc.format(new Date(server.messages().get(1).created));
		assertTrue(waitFor(() -> last.equals(app.getSharedPreferences(Constants.SHARED_PREFERENCES, 0).getString("CreatedDate", ""))));
	}

	/**
	 * Counts rows for the given id whose tag and text match the first post; 1 means it was stored
	 * once, with no duplicate.
	 */
	private long rows(String msgId) {
		return DatabaseUtils.queryNumEntries(new DatabaseHelper(app).getReadableDatabase(), "tblMessage",
				"MessageId = ? AND TagName = 'Flood' AND Description = 'Road closed'", new String[] { msgId });
	}
}
