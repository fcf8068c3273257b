package com.app.nowandroidapplive.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.app.nowandroidapplive.utils.MessageBox;

/**
 * Reads the device location from Android's LocationManager, using the GPS and the network
 * providers.
 *
 * <p>Everything is read once, when the tracker is built: whether any of the two providers is
 * enabled, and the last known fix of the enabled ones (the newer of the two when both have one).
 * Nothing is requested from the providers, so a tracker may be built on any thread, and a caller
 * that wants fresh values builds a new tracker. With no fix, latitude and longitude are 0.0.
 */
public class GPSTracker {

    private final Context context;
    private boolean canGetLocation;
    private double latitude;
    private double longitude;

    public GPSTracker(Context context) {
        this.context = context;
        readLocation();
    }

    private void readLocation() {
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        canGetLocation = gpsEnabled || networkEnabled;

        Location best = null;
        if (gpsEnabled) {
            best = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (networkEnabled) {
            Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (network != null && (best == null || network.getTime() > best.getTime())) {
                best = network;
            }
        }
        if (best != null) {
            latitude = best.getLatitude();
            longitude = best.getLongitude();
        }
    }

    /** True when the GPS or the network provider was enabled when this tracker was built. */
    public boolean canGetLocation() {
        return canGetLocation;
    }

    /** Latitude of the last known fix, or 0.0 when there is none. */
    public double getLatitude() {
        return latitude;
    }

    /** Longitude of the last known fix, or 0.0 when there is none. */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Asks the user to turn location on; yes opens the location settings. The tracker must have been built with an Activity.
     */
    public void showSettingsAlert() {
        MessageBox.showGPSAlertYesNo((Activity) context, "Location settings",
                "Location is not enabled. Do you want to go to the settings menu?");
    }
}
