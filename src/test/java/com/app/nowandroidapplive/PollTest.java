/*
 * Checks the poll that MainActivity runs at start: it fetches from the web service stub the
 * messages posted after the stored CreatedDate, saves them in the local database and moves
 * CreatedDate forward. Each test posts messages to the stub with MessagesBase.post, sets the
 * window with pollSince, then launches the inbox. The poll finishes in the background, so results
 * are read by waiting on the local database. The third test also sets the server-side location,
 * radius and word lists for this device and shows how they filter what the poll receives.
 */
package com.app.nowandroidapplive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.app.nowandroidapplive.dbhelper.MessageDbAdapter;
import com.app.nowandroidapplive.model.Message;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The poll at start (MainActivity.onCreate), and the web service's pending-message rules it rests on. */
public class PollTest extends MessagesBase {

	/** Posts JSON to the web service's own API, as the app's settings screens do for this device. */
	private void call(String path, String json) throws Exception {
		// Sends JSON to the stub at server.url() plus the path, and fails unless the reply is 200.
		// Single quotes become double quotes, so "{'DeviceId':'device1'}" is sent as
		// {"DeviceId":"device1"} and the JSON can sit in a Java string without escapes.
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(json.replace('\'', '"').getBytes("UTF-8"));
		assertEquals(200, c.getResponseCode());
	}

	@Test
	public void pollStoresMessagesPostedSinceCreatedDateAndAdvancesIt() throws Exception {
		post("#old", "Earlier", "", 51.5, -0.12);
		// Moves the first message back by 2 * 3600000 ms, two hours, so it falls before the
		// 60-minute window and only id "2" should arrive.
		server.messages().get(0).created -= 2 * 3600000L;
		post("#fire", "Smoke downtown", "sports", 51.51, -0.13);
		pollSince(60);
		launch();

		assertTrue(waitFor(() -> !storedIds().isEmpty()));
		assertEquals(Arrays.asList("2"), storedIds());
		Message got = new MessageDbAdapter(app).GetMessages("").get(0);
		assertEquals("#fire", got.getTag());
		assertEquals("Smoke downtown", got.getMessage());
		assertEquals("sports", got.getChannel());
		assertEquals("51.51", got.getLatitude());
		assertEquals("True", got.getLoc());
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		// CreatedDate must now hold the newest fetched message's creation time, formatted in UTC
		// with the same pattern pollSince writes.
		assertEquals(utc.format(new Date(server.messages().get(1).created)), prefs().getString("CreatedDate", ""));
	}

	@Test
	public void messagesWithQuotesTheWordNullOrNoThumbnailAreStoredWithTheRest() throws Exception {
		post("#a", "Say \"hi\" to null", "", 51.5, -0.12);
		post("#b", "Plain", "", 51.5, -0.12);
		// The stub now holds no thumbnail for the quoted message, and the stored copy must show it
		// as "".
		server.messages().get(0).thumbnail = null;
		pollSince(60);
		launch();

		assertTrue(waitFor(() -> storedIds().size() == 2));
		// Index 1 is the first-posted message in the order GetMessages returns.
		Message quoted = new MessageDbAdapter(app).GetMessages("").get(1);
		assertEquals("Say \"hi\" to null", quoted.getMessage());
		assertEquals("", quoted.getThumbnail());
		assertEquals("True", quoted.getLoc());
	}

	@Test
	public void pendingMessagesKeepToTheRadiusAndToEachWordListWhileItIsOn() throws Exception {
		call("UpdateLocation", "{'DeviceId':'device1','Latitude':51.5,'Longitude':-0.12,'LocationOrder':10}");
		call("PostBlockedWords", "{'DeviceId':'device1','Words':'spam','IsActive':'true'}");
		call("PostWhitedWords", "{'DeviceId':'device1','Words':'news,fire','IsActive':'true'}");
		call("PostChanneledWords", "{'DeviceId':'device1','Words':'sports','IsActive':'true'}");
		// With the device at 51.5,-0.12, the expected result {1, 6} works out as follows: 1 is
		// nearby with a white-listed word; 2 is far away; 3 is blocked by "spam"; 4's tag is not
		// white-listed; 5's channel is not in the list; 6 is on "sports".
		post("#news", "Fire downtown", "", 51.51, -0.13);
		post("#news", "Far away", "", 48.85, 2.35);
		post("#news", "Spam offer", "", 51.5, -0.12);
		post("#weather", "Sunny", "", 51.5, -0.12);
		post("#news", "Vote", "politics", 51.5, -0.12);
		post("#news", "Match", "sports", 51.5, -0.12);
		pollSince(60);
		launch();
		assertTrue(waitFor(() -> !storedIds().isEmpty()));
		assertEquals(new TreeSet<>(Arrays.asList("1", "6")), new TreeSet<>(storedIds()));

		// Turns off all three lists. Only the radius then still applies, so on the next poll every
		// message but 2 is expected.
		for (String list : new String[] { "BlockList", "WhiteList", "ChannelList" })
			call("PostNotificationOnOff", "{'DeviceId':'device1','ListName':'" + list + "','IsActive':'false'}");
		// The first poll moved CreatedDate past these messages, so the window is reset before a
		// second activity polls again.
		pollSince(60);
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(waitFor(() -> storedIds().size() > 2));
		assertEquals(new TreeSet<>(Arrays.asList("1", "3", "4", "5", "6")), new TreeSet<>(storedIds()));
	}

	@Test
	public void withoutALocationFixNothingIsPolled() throws Exception {
		post("#fire", "Smoke", "", 51.5, -0.12);
		pollSince(60);
		String since = prefs().getString("CreatedDate", "");
		noLocation();
		launch();

		// Nothing is expected to happen, so there is no condition to wait for. The sleep and the
		// waitFor call give any poll time to run before absence is checked.
		Thread.sleep(500);
		waitFor(() -> true);
		assertTrue(storedIds().isEmpty());
		assertEquals(since, prefs().getString("CreatedDate", ""));
	}
}
