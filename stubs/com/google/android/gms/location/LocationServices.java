// Stand-in for the fused location provider; hands on to Android's LocationManager (GPS and network).
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {

	public static final Object API = "LocationServices.API";

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	public static class FusedLocationProviderApi {
		private final Map<LocationListener, android.location.LocationListener> registered = new HashMap<>();

		public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
				LocationListener listener) {
			LocationManager manager = (LocationManager) client.getContext()
					.getSystemService(Context.LOCATION_SERVICE);
			android.location.LocationListener forward = listener::onLocationChanged;
			registered.put(listener, forward);
			// Only the providers that are enabled at this moment are asked for updates. The
			// request's priority and fastest interval are ignored, unlike in the fused provider.
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				if (manager.isProviderEnabled(provider)) {
					manager.requestLocationUpdates(provider, request.getInterval(), 0, forward,
							Looper.getMainLooper());
				}
			}
		}

		public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
			android.location.LocationListener forward = registered.remove(listener);
			if (forward != null) {
				((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE))
						.removeUpdates(forward);
			}
		}
	}
}
