package com.app.nowandroidapplive.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.app.nowandroidapplive.utils.Constants;

/**
 * Starts a repeating alarm (only if location was being tracked when phone
 * booted), which will call GPSscheduler every 15 mins.
 * 
 */
public class GpsTrackerBootReceiver extends BroadcastReceiver {

	/**
	 * Method when phone boots and to start repeating alarm
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent GPSTrackerIntent = new Intent(context, GPSScheduler.class);
		// Must target GPSScheduler, the receiver that checks the battery and starts
		// LocationService on each alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, GPSTrackerIntent, 0);
		// An absent flag reads as false, so after a fresh install no alarm is set at boot.
		boolean currentlyTracking = context.getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE)
				.getBoolean("currentlyTracking", false);
		// Starting at the current elapsed realtime makes the first run
		// fire right away, and the wakeup type fires even while the device sleeps.
		if (currentlyTracking) {
			// phone was being tracking before rebooting, so start repeating
			// alarm again (every 15 mins)
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), Constants.GPS_TRACKER_INTERVAL,
					pendingIntent);
		}

	}
}
