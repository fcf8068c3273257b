/*
 * Drives the background location path through Robolectric shadows. It covers the tracking alarm
 * set when MainActivity starts and the GPSScheduler broadcast, which starts LocationService and
 * GetMessagesIntentService only in some battery states. It also covers LocationService sending a
 * GPS location to the test server and stopping itself. Finally it checks that the boot broadcast
 * sets the alarm again only when the "currentlyTracking" preference is true. Each test reads the
 * next scheduled alarm and the queue of started services from shadows.
 */
package com.app.nowandroidapplive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;

import com.app.nowandroidapplive.location.GPSScheduler;
import com.app.nowandroidapplive.location.LocationService;
import com.app.nowandroidapplive.network.GetMessagesIntentService;
import com.app.nowandroidapplive.utils.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The tracking alarm, GPSScheduler's battery rule (tracking and fetch), LocationService's 500 m rule, the boot receiver. */
public class BackgroundLocationTest extends AppTest {

	/**
	 * Runs before every test, so each one starts with a registration id and version already stored
	 * in the app's shared preferences.
	 */
	@Before
	public void registered() {
		app.getSharedPreferences(Constants.SHARED_PREFERENCES, 0).edit()
				.putString(Constants.PROPERTY_REG_ID, "gcm-id").putInt("PROPERTY_VERSION", 1).commit();
	}

	/**
	 * Returns the alarm that AlarmManager's shadow would fire next, or null when none is
	 * scheduled; the tests read its interval and its PendingIntent.
	 */
	private ScheduledAlarm alarm() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
	}

	/** Starts LocationService as the alarm does and hands it a GPS fix. */
	private Service fix(Intent start, double latitude, double longitude) {
		// The service is created and started before the location is simulated, so a listener it
		// registers on start can receive that location.
		Service service = Robolectric.buildService(LocationService.class, start).create().startCommand(0, 1).get();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		return service;
	}

	/**
	 * Polls until the server holds a record for DEVICE whose latitude equals the given value
	 * exactly; the null check keeps the condition false until the first upload arrives.
	 */
	private boolean serverHas(double latitude) throws InterruptedException {
		return waitFor(() -> server.device(DEVICE) != null && server.device(DEVICE).latitude == latitude);
	}

	@Test
	public void inboxAlarmStartsTrackingAndTheFirstFixReachesTheServer() throws Exception {
		battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 50);
		Robolectric.buildActivity(MainActivity.class).setup();
		// 900000 ms is a repeat interval of 15 minutes.
		assertEquals(900000L, alarm().interval);
		// Sending the alarm's PendingIntent does what the alarm does when it goes off.
		alarm().operation.send();
		waitFor(() -> true);
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(LocationService.class.getName(), start.getComponent().getClassName());

		Service service = fix(start, 51.52, -0.10);
		assertTrue(serverHas(51.52));
		assertEquals(-0.10, server.device(DEVICE).longitude, 1e-9);
		// Once the location has been uploaded, the service must stop itself.
		assertTrue(waitFor(() -> shadowOf(service).isStoppedBySelf()));
	}

	@Test
	public void schedulerTracksAndFetchesOnAcPowerOrAtTwentyPercentBattery() {
		int charging = BatteryManager.BATTERY_STATUS_CHARGING, discharging = BatteryManager.BATTERY_STATUS_DISCHARGING;
		// The cases bracket the rule. AC power starts both services even at 5%, but USB power at
		// 19% does not. On battery, 20% starts them while 19% does not.
		assertTracks(true, charging, BatteryManager.BATTERY_PLUGGED_AC, 5);
		assertTracks(false, charging, BatteryManager.BATTERY_PLUGGED_USB, 19);
		assertTracks(true, discharging, 0, 20);
		assertTracks(false, discharging, 0, 19);
	}

	/**
	 * Sets the battery state, sends the scheduler broadcast, then drains every started service
	 * from the shadow queue so nothing is left over for the next case.
	 */
	private void assertTracks(boolean expected, int status, int plugged, int percent) {
		battery(status, plugged, percent);
		app.sendBroadcast(new Intent(app, GPSScheduler.class));
		try {
			waitFor(() -> true);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		List<String> started = new ArrayList<>();
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null;) {
			started.add(next.getComponent().getClassName());
		}
		// The expected list is LocationService then GetMessagesIntentService in that order, or an
		// empty list; the message names the battery case that failed.
		assertEquals("battery " + percent + "%, plug " + plugged, expected
				? Arrays.asList(LocationService.class.getName(), GetMessagesIntentService.class.getName())
				: Collections.emptyList(), started);
	}

	@Test
	public void sendsTheFirstFixAndThenOnlyFixesFiveHundredMetresAway() throws Exception {
		Intent start = new Intent(app, LocationService.class);
		fix(start, 51.5000, -0.12);
		assertTrue(serverHas(51.5));

		// A second location 0.001 degrees north. The loop gives the service about half a second
		// (25 rounds of 20 ms), after which the server must still hold 51.5 and the service must
		// have stopped itself.
		Service near = fix(start, 51.5010, -0.12); // about 110 m
		for (int i = 0; i < 25; i++) {
			waitFor(() -> true);
			Thread.sleep(20);
		}
		assertEquals(51.5, server.device(DEVICE).latitude, 0);
		assertTrue(shadowOf(near).isStoppedBySelf());

		// A location about 1 km away clears the 500 m rule and is uploaded.
		fix(start, 51.5100, -0.12); // about 1 km
		assertTrue(serverHas(51.51));
	}

	@Test
	public void bootSetsTheAlarmAgainOnlyWhileTracking() throws Exception {
		// With no tracking flag stored, the boot broadcast leaves no alarm scheduled.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		waitFor(() -> true);
		assertNull(alarm());

		// Once currentlyTracking is true, boot schedules the same 15-minute alarm again.
		app.getSharedPreferences(Constants.SHARED_PREFERENCES, 0).edit().putBoolean("currentlyTracking", true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		waitFor(() -> true);
		assertNotNull(alarm());
		assertEquals(900000L, alarm().interval);
		// The intent saved inside the alarm's PendingIntent names GPSScheduler as its target.
		assertEquals(GPSScheduler.class.getName(),
				shadowOf(alarm().operation).getSavedIntent().getComponent().getClassName());
	}
}
