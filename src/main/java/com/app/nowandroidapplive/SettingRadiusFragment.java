/*
 * Shows the user's position on a map with a circle for the message radius and lets a seek bar
 * change that radius in miles. LoadMap reads the device location through GPSTracker and the stored
 * radius, draws the marker, circle and camera, and sets the seek bar. The seek bar listener keeps
 * miles current while dragging and, when the drag ends, redraws the map and calls
 * SendRadiusToCloud. That method starts updateLocationToCloudInBackground, and the radius is
 * written to shared preferences only when the server's reply reports success. The top value, 5000,
 * draws no circle and zooms the camera far out.
 */
package com.app.nowandroidapplive;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.app.nowandroidapplive.location.GPSTracker;
import com.app.nowandroidapplive.utils.Constants;
import com.app.nowandroidapplive.utils.Utils;
import com.app.nowandroidapplive.ws.WebServiceHandler;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

// ----------------------------------------------------------------------------------
// Fragment to handle the message radius setting.
// ----------------------------------------------------------------------------------
public class SettingRadiusFragment extends Fragment{

	private View view;
	GPSTracker gps;
	private GoogleMap googleMap;
	/**
	 * Stay 0.0 when GPSTracker cannot get a location, so the marker and circle are then drawn at
	 * latitude 0, longitude 0.
	 */
	double latitude;
	double longitude;
	TextView txtMiles;
	MainActivity mainActivity;	
	private SeekBar seekbar = null;
	/**
	 * Radius bounds in miles; the seek bar itself runs from 0 to MAX_MILES, and values below
	 * MIN_MILES are raised to it in the listener.
	 */
	final int MIN_MILES =1;
	final int MAX_MILES = 5000;
	final int PROGRESS_BY = 100;
	/**
	 * Current radius in miles, shared by LoadMap and the seek bar listener; it starts at MAX_MILES
	 * and is replaced by the stored value in LoadMap.
	 */
	int miles = MAX_MILES ;
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		view = inflater.inflate(R.layout.fragment_settings_radius, container, false);
		// InitializeComponents must run before LoadMap, which uses mainActivity, seekbar and
		// txtMiles.
		InitializeComponents();	
		LoadMap();
		HandleSetRadius();
		return view;
	}
	
	private void InitializeComponents(){
		mainActivity = (MainActivity) getActivity();
		setHasOptionsMenu(true);
		Utils.ActionBarIconAndText(mainActivity, R.string.heading_set_radius, true, R.drawable.ic_set_radius);	
		seekbar = (SeekBar) view.findViewById(R.id.seekBar);
		txtMiles = (TextView) view.findViewById(R.id.txtMiles);
	}
	
	private void LoadMap(){
		gps = new GPSTracker(mainActivity);
		if(gps.canGetLocation()){ // gps enabled
			latitude = gps.getLatitude(); // returns latitude
			longitude = gps.getLongitude(); // returns longitude
		} else { 			
			gps.showSettingsAlert();
		}
		// The map is looked up by id in the activity's fragment manager, not this fragment's child
		// manager; onDestroyView removes it from there.
		googleMap = ((MapFragment) mainActivity.getFragmentManager().findFragmentById(R.id.map)).getMap();
		miles = GetStoredRadius();
		googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));		
		if (miles< MAX_MILES){
			// Miles to meters at 1609.34 meters per mile, cut to an int; 10 miles gives 16093
			// meters.
			int meters =(int) (1609.34 * miles);
			googleMap.addCircle(new CircleOptions()
		        .center(new LatLng(latitude, longitude))
		        .radius(meters) 
		        .strokeColor(Color.rgb(237, 28, 36))
		        .fillColor(Color.TRANSPARENT));
	        // One zoom level doubles or halves the shown area, so the level drops by one each time
	        // the radius doubles past 500 meters: for 16093 meters, 16093/500 is about 32.19, its
	        // base-2 log about 5.01, and 16 minus that, about 10.99, is truncated to 10.
	        int zoomLevel = (int) (16 - Math.log(meters/500.0)/Math.log(2));
	        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoomLevel));
		}
		// At the top value the camera zooms out to level 2 and no circle is drawn.
		if (miles == MAX_MILES){
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 2));
		}
		// The maximum must be set before setProgress, which clamps to the current maximum; with
		// the default maximum of 100 a stored 2500 would show as 100.
		seekbar.setMax(MAX_MILES);    
		seekbar.incrementProgressBy(PROGRESS_BY);
		seekbar.setProgress(miles);		
		txtMiles.setText(getString(R.string.radius_text) +  "  " + String.valueOf(miles) + " " + getString(R.string.miles_text));
		// The label text is kept current but the view stays hidden.
		txtMiles.setVisibility(View.INVISIBLE);
		Log.d(Constants.Log_TAG, "Set progress to : " + miles);
	}
	
	// Retrieve stored radius from preferences
	private int GetStoredRadius(){
		SharedPreferences prefs = mainActivity.getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// The radius is kept as a string; it must parse as a decimal int or Integer.valueOf throws
		// NumberFormatException, and with nothing stored it is 5000.
		int storedRadiusInMiles = Integer.valueOf(prefs.getString(Constants.MESSAGE_RADIUS, String.valueOf(MAX_MILES)));
		Log.d(Constants.Log_TAG, "Radius Miles from shared pref: " + storedRadiusInMiles);
		return storedRadiusInMiles;
	}
	
	// Radius settings handling
	private void HandleSetRadius(){
        seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
        
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            	// Runs once per drag, when the finger lifts, so the redraw and network call below
            	// happen once rather than for each progress step.
            	if (miles <MIN_MILES){
            		miles = MIN_MILES;
            	}
        		// Clearing removes the old circle and the marker, so the marker is added again
        		// before the new circle.
        		googleMap.clear();
        		googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));		        	
        		int meters =(int)(1609.34 * miles);
            	// At MAX_MILES no circle is drawn here and the camera is left where
            	// onProgressChanged put it.
            	if (miles< MAX_MILES){
	        		googleMap.addCircle(new CircleOptions()
					    .center(new LatLng(latitude, longitude))
					    .radius(meters) 
					    .strokeColor(Color.rgb(237, 28, 36))
					    .fillColor(Color.TRANSPARENT));
	                int zoomLevel = (int) (16 - Math.log(meters/500.0)/Math.log(2));
	                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoomLevel));
            	}
            	// Sent once per drag, whether or not the value changed.
            	SendRadiusToCloud(miles);	
            }        
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
        
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Called for each progress step, from the user or from setProgress in LoadMap; a
                // progress of 0 becomes 1 mile.
                miles = progress;
                if (miles <MIN_MILES){
            		miles = MIN_MILES;
            	}
                // At MAX_MILES the camera zooms out to level 0 and the label keeps its last text.
                if(miles == MAX_MILES){
                	googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 0));
                }else{
	                txtMiles.setText(getString(R.string.radius_text) +  "  " + String.valueOf(miles) + " " + getString(R.string.miles_text));
                }
                txtMiles.setVisibility(View.INVISIBLE);
            }
        });
               
	}

	protected void StoreRadiusMiles(int miles){
		SharedPreferences prefs = mainActivity.getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Written as a string so GetStoredRadius can read it with getString; commit writes
		// synchronously.
		editor.putString(Constants.MESSAGE_RADIUS, String.valueOf(miles));
		editor.commit();
	}
	
	// Send the miles to cloud
	protected void SendRadiusToCloud(int miles){
		// Sets the shared static LOCATION_ORDER before the network check, so it changes even when
		// nothing is sent.
		Constants.LOCATION_ORDER = miles;
		SharedPreferences prefs = mainActivity.getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// An empty id is sent if no registration id is stored.
		String gcmRegId = prefs.getString(Constants.PROPERTY_REG_ID, "");
		
		if(Utils.isNetworkAvailable(mainActivity)){
			// The parameter order is fixed as id, miles, latitude, longitude; doInBackground reads
			// them by these positions.
			new updateLocationToCloudInBackground().execute(new String[] {gcmRegId, "" + miles, String.valueOf(latitude), String.valueOf(longitude) });					
		} else{
			Log.d(Constants.Log_TAG, "Internet not available. Hence, location order will not be updated on cloud.");
			Toast.makeText(mainActivity, R.string.radius_no_net_error, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * The miles travel only in locationMsg: the server call gets the id and coordinates, and
	 * locationMsg is read back in onPostExecute to store the radius.
	 */
	private class updateLocationToCloudInBackground extends AsyncTask<String, Void, String> {
		String locationMsg = Constants.EMPTY_STRING;
		String latitude = Constants.EMPTY_STRING;
		String longitude = Constants.EMPTY_STRING;
		
        @Override 
        protected String doInBackground(String... params) {
        	String gcmRegId = params[0];	
        	locationMsg = params[1];
        	latitude = params[2];
        	longitude = params[3];
        	// Stays empty when a socket, timeout or host error is caught, which onPostExecute then
        	// treats as a failure.
        	String result =Constants.EMPTY_STRING;
        	try {
        		WebServiceHandler ws = new WebServiceHandler();        		
        		result = ws.UpdateLocationToCloud(mainActivity, gcmRegId, latitude, longitude);
        	} catch (SocketTimeoutException | UnknownHostException | SocketException exception) {
				exception.printStackTrace();
				Log.d(Constants.Log_TAG, "Error while updating location on Cloud: " + exception.getStackTrace());
			}
            return result;
        }
   
		@Override
        protected void onPreExecute() {
        }
	
        @Override
        protected void onPostExecute(String result) {
        	// Success is detected by a case-insensitive "successfully" anywhere in the reply. The
        	// radius is saved locally only after this point, and it is the miles this task sent.
        	if (result.toLowerCase().contains("successfully")){
        		// locationMsg still holds the miles as decimal text here, so parseInt succeeds; it
        		// is overwritten with a log line only after this.
        		StoreRadiusMiles(Integer.parseInt(locationMsg));
        		locationMsg = "Updated loc order (miles) on cloud. " + locationMsg ;
			} else {
				locationMsg = "Error in updating loc order (miles) on cloud. " + locationMsg ;
				// The toast is the only sign of failure; the seek bar keeps the new value although
				// the stored radius does not change.
				Toast.makeText(mainActivity, R.string.error_radius_update, Toast.LENGTH_LONG).show();
			}
        }
    }
	
	@Override 
	public void onCreateOptionsMenu(Menu m, MenuInflater menuInflater) {		
		MenuItem add_message_bar = m.findItem(R.id.action_add_message_bar);		
		add_message_bar.setVisible(true);
		MenuItem empty = m.findItem(R.id.empty);		
		empty.setVisible(true);
		// Sub-menu items are set by position, so the sub-menu must have at least three items.
		empty.getSubMenu().getItem(0).setVisible(true);
		empty.getSubMenu().getItem(1).setVisible(true);
		empty.getSubMenu().getItem(2).setVisible(false);
		MenuItem action_post_message_bar = m.findItem(R.id.action_post_message_bar);		
		action_post_message_bar.setVisible(false);
		super.onCreateOptionsMenu(m, menuInflater);
	}

	@Override
	public void onDestroyView() {
	    try{
	    	super.onDestroyView();
			// The map fragment lives in the activity's fragment manager, so it is removed here to
			// keep it from outliving this view; any exception is only logged.
			MapFragment f = (MapFragment) mainActivity.getFragmentManager()
	                .findFragmentById(R.id.map);
	        if (f != null) 
	          mainActivity.getFragmentManager().beginTransaction().remove(f).commit();
	    } catch (Exception e){
	    	Log.d(Constants.Log_TAG, e.getStackTrace().toString());
	    }
	}

}
