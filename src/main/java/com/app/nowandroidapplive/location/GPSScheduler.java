package com.app.nowandroidapplive.location;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.app.nowandroidapplive.network.GetMessagesIntentService;
import com.app.nowandroidapplive.utils.Constants;

/**
 * This class is responsible for starting/kick off location tracking service
 * every 15 mins
 */
public class GPSScheduler extends WakefulBroadcastReceiver {

    /**
     *  Called every x mins from the framework and starts location update.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // This part determines the battery level and if the phone is plugged in
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver returns the current sticky battery broadcast at once without
        // registering anything, so there is nothing to unregister.
        Intent batteryStatus = context.getApplicationContext().registerReceiver(null, iFilter);

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery also counts as charging, so a phone plugged in at 100% still takes the
        // immediate path.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;

        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // Only AC power counts here; USB or wireless charging falls through to the battery-level
        // check.
        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

        // if phone is plugged in, the location tracking
        // will start immediately. otherwise, only
        // if battery level is >= 20%
        if (isCharging && acCharge) {

            Intent serviceIntent = new Intent(context, LocationService.class);
            context.startService(serviceIntent);
            startWakefulService(context, new Intent(context, GetMessagesIntentService.class));

        } else {
            //continue only if battery is >= 20%
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // Level over scale gives a fraction from 0 to 1, e.g. level 45 of scale 100 is 0.45,
            // which starts tracking; 15 of 100 (0.15) does not.
            float batteryPct = level / (float) scale;
            if (batteryPct >= Constants.BATTERY_LEVEL) {
                Intent serviceIntent = new Intent(context, LocationService.class);
                context.startService(serviceIntent);
                startWakefulService(context, new Intent(context, GetMessagesIntentService.class));
            }
        }
    }

}
