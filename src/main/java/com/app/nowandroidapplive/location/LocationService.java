package com.app.nowandroidapplive.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.app.nowandroidapplive.utils.Constants;
import com.app.nowandroidapplive.utils.Utils;
import com.app.nowandroidapplive.ws.WebServiceHandler;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * This service will be called every x mins to determine the mobile device's
 * current location.
 * 
 */
public class LocationService extends Service implements LocationListener, GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener {

	protected static final String TAG = "location-updates-sample";
	private GoogleApiClient locationClient;
	private LocationRequest locationRequest;
	/**
	 * Keeps repeated start commands from building a second client while one fix is in progress;
	 * cleared once a fix is sent, dropped, or judged too close to the last one.
	 */
	private boolean currentlyProcessingLocation = false;

	@Override
	public void onCreate() {

		super.onCreate();
	}

	/**
	 * When service is started/called through WakefulBroadcastReceiver, it looks
	 * for updated location by calling startTracking() and then analyzing if the
	 * location is useful enough to be sent to cloud. Once analyzed and deemed
	 * as valuable, it will send it to the cloud.
	 * 
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Start commands that arrive during processing are ignored; START_NOT_STICKY means the
		// system will not recreate the service if it is killed.
		if (!currentlyProcessingLocation) {
			currentlyProcessingLocation = true;
			startTracking();
		}

		return START_NOT_STICKY;
	}

	private void startTracking() {
		Log.d(Constants.Log_TAG, "Started GPS Tracking");

		// A new client is built on every tracking start; onConnected requests the updates once the
		// connection is made.
		locationClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();

		if (!locationClient.isConnected() || !locationClient.isConnecting()) {

			locationClient.connect();

		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onLocationChanged(Location location) {

		// Fixes with accuracy of 2000 m or worse are skipped and updates keep arriving until a
		// better one comes.
		if (location != null) {
			Log.d(Constants.Log_TAG, "onLocationChanged: " + "position: " + location.getLatitude() + ", "
					+ location.getLongitude() + " accuracy: " + location.getAccuracy());

			// we determine whether or not to save to cloud. If good enough then
			// save to cloud, otherwise wait for the next update

			if (location.getAccuracy() < 2000.0f) {
				currentlyProcessingLocation = true;
				// Updates are removed before analysis so that only one fix per run reaches the
				// cloud path.
				stopLocationUpdates();

				Log.d(Constants.Log_TAG, "About to analyze the location to be recorded to the cloud...");
				analyzeLocationDataToCloud(location);
			}

		}

	}

	/**
	 * This method will determine if there should be a recording of a new
	 * location onto the cloud. It will put the new location into
	 * SharedPreferences so that it can be compared with the next update.
	 * 
	 */
	private void analyzeLocationDataToCloud(Location location) {

		SharedPreferences sharedPreferences = getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();

		float totalDistanceInMeters = sharedPreferences.getFloat("totalDistanceInMeters", 0f);
		// Defaults to true, so the very first fix after install is sent with distance 0 and
		// nothing to compare against.
		boolean firstTimeGettingPosition = sharedPreferences.getBoolean("firstTimeGettingPosition", true);

		if (firstTimeGettingPosition) {

			// if this is first time getting a position since installing
			// the app, then save it
			editor.putBoolean("firstTimeGettingPosition", false);
			sendLocationToCloud(location, String.valueOf(totalDistanceInMeters));

		} else {

			// The previous point is rebuilt from stored floats, so it carries less precision than
			// the double coordinates of the new fix.
			Location previousBestLocation = new Location("");

			previousBestLocation.setLatitude(sharedPreferences.getFloat("previousLatitude", 0f));
			previousBestLocation.setLongitude(sharedPreferences.getFloat("previousLongitude", 0f));

			float distance = location.distanceTo(previousBestLocation); // in
																		// meters

			// combining distance between last point and current point along
			// with all distances since the last time
			// the location was saved. This app will record location if
			// totalDistanceInMeters > 500
			totalDistanceInMeters += distance;

			Log.d(Constants.Log_TAG, "totalDistanceInMeters: " + totalDistanceInMeters);

			// Example: 320 m stored plus a 210 m move gives 530 m, which is sent and reset to 0;
			// 320 m plus 150 m gives 470 m, which is stored and waits for the next run.
			if (totalDistanceInMeters > Constants.GPS_TRACKER_DISTANCE_INTERVAL) {
				// if point is 500 meters then send location to cloud and
				// reset distance travelled
				sendLocationToCloud(location, String.valueOf(totalDistanceInMeters));
				totalDistanceInMeters = 0;

			} else {
				// save new distance to SharedPreferences
				Log.d(Constants.Log_TAG, "YOU ARE AT THE SAME POSITION ALMOST. totalDistanceInMeters is less than 500.");

				currentlyProcessingLocation = false;
				stopSelf();

			}

			// Only this branch stores the running total; after the first fix it stays at its
			// default of 0.
			editor.putFloat("totalDistanceInMeters", totalDistanceInMeters);

		}

		// this location becomes the previous location the next update's
		// distance is measured from
		editor.putFloat("previousLatitude", (float) location.getLatitude());
		editor.putFloat("previousLongitude", (float) location.getLongitude());

		// apply() writes to disk in the background, but the new values are visible at once to
		// later reads in this process.
		editor.apply();

	}

	private void sendLocationToCloud(Location location, String totalDistanceInMeters) {
		Log.d(Constants.Log_TAG, "*********SENDING TO CLOUD************totalDistanceInMeters: " + totalDistanceInMeters);

		String locationMsg = "position: " + location.getLatitude() + ", " + location.getLongitude() + " accuracy: "
				+ location.getAccuracy() + " totalDistanceInMeters: " + totalDistanceInMeters;

		SharedPreferences prefs = getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		String gcmRegId = prefs.getString(Constants.PROPERTY_REG_ID, "");

		// An empty registration id means nothing is sent; the guard is cleared and the service
		// stops, so the next alarm can try again.
		if (!gcmRegId.equals("")) {

			Log.d(Constants.Log_TAG, "Updating location to cloud as asyn task.");

			if (Utils.isNetworkAvailable(getBaseContext())) {
				// Parameter order is fixed: id, message, latitude, longitude; doInBackground reads
				// them by index.
				new updateToCloudInBackground().execute(new String[] { gcmRegId, locationMsg,
						String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()) });
			} else {
				currentlyProcessingLocation = false;
				stopSelf();
				Log.d(Constants.Log_TAG, "Internet not available. Hence, location will not be updated on cloud.");
			}

		} else {
			currentlyProcessingLocation = false;
			stopSelf();
			Log.d(Constants.Log_TAG, "GCM is empty. Hence, location will not be updated on cloud.");
		}
	}

	/**
	 * Sends the location off the main thread, then clears the guard and stops the service.
	 */
	private class updateToCloudInBackground extends AsyncTask<String, Void, String> {
		String locationMsg = Constants.EMPTY_STRING;
		String latitude = Constants.EMPTY_STRING;
		String longitude = Constants.EMPTY_STRING;

		@Override
		protected String doInBackground(String... params) {

			String gcmRegId = params[0];
			locationMsg = params[1];
			latitude = params[2];
			longitude = params[3];
			String msg = Constants.EMPTY_STRING;

			try {

				WebServiceHandler ws = new WebServiceHandler();

				// On any of the network exceptions caught below, msg stays empty and onPostExecute
				// treats the result as a failure.
				msg = ws.UpdateLocationToCloud(getBaseContext(), gcmRegId, latitude, longitude);

			} catch (SocketTimeoutException | UnknownHostException | SocketException e) {
				e.printStackTrace();
				Log.d(Constants.Log_TAG, "Error while updating location on Cloud: " + e.getStackTrace());
			}

			return msg;
		}

		@Override
		protected void onPostExecute(String res) {

			// Success is decided only by the text "successfully" appearing in the response, in any
			// case.
			if (res.toLowerCase().contains("successfully"))
				locationMsg = "Updated loc on cloud. " + locationMsg;
			else
				locationMsg = "Error in updating loc on cloud. " + locationMsg;

			// The service stops itself here once the fix is sent, and wherever no fix is sent.
			currentlyProcessingLocation = false;
			LocationService.this.stopSelf();

		}

	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.i("location-updates-sample",
				"Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
		currentlyProcessingLocation = false;
		stopSelf();
	}

	private void stopLocationUpdates() {

		Log.d(Constants.Log_TAG, "Within stopLocationUpdates");

		LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, this);
		locationClient.disconnect();
	}

	@Override
	public void onConnected(Bundle arg0) {
		Log.d(Constants.Log_TAG, "GPS Tracker Connected");

		locationRequest = LocationRequest.create();

		// Asks for a fix every second at high accuracy; updates continue until an accurate enough
		// fix arrives and stopLocationUpdates removes them.
		locationRequest.setInterval(1000); // milliseconds
		locationRequest.setFastestInterval(1000); // the fastest rate in
		// milliseconds at which your app
		// can handle updates
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, locationRequest, this);
	}

	@Override
	public void onConnectionSuspended(int arg0) {

	}

}
