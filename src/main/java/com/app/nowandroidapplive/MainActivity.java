/*
 * Main screen that, on creation, reads the device location, fetches pending messages from a web
 * service into the local database, checks and if needed performs GCM registration, loads the
 * message fragment, and schedules a repeating alarm for the GPS scheduler broadcast. The
 * preferences file Constants.SHARED_PREFERENCES holds the state these steps share: the CreatedDate
 * cursor for message fetching, the tracking flag and session values, and the GCM id with the app
 * version code it was stored under. Order in onCreate matters: setCurrentLocation builds the gps
 * tracker that getMessage reads, and the GCM check runs before the GPS scheduler setup, so a
 * version change can reset tracking before it is restarted. Menu items mostly swap the fragment
 * container through AddFragmentToStack, and onResume repeats the GCM check unless a registration
 * is flagged as in progress.
 */
package com.app.nowandroidapplive;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.app.nowandroidapplive.dbhelper.MessageDbAdapter;
import com.app.nowandroidapplive.location.GPSScheduler;
import com.app.nowandroidapplive.location.GPSTracker;
import com.app.nowandroidapplive.model.Message;
import com.app.nowandroidapplive.utils.Constants;
import com.app.nowandroidapplive.utils.Utils;
import com.app.nowandroidapplive.ws.WebServiceHandler;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends FragmentActivity {

	/**
	 * Assigned in onCreate; the methods below call getSupportFragmentManager() directly instead of
	 * reading this field.
	 */
	public FragmentManager fragmentManager;
	/**
	 * Filled only through the public setters; nothing in this class assigns these references
	 * itself, so each stays null until its setter is called.
	 */
	private MessageFragment messageFragment;
	
	private BlockWordsFragment blockWordsFragment;
	private WhiteWordsFragment whiteWordsFragment;
	private ChannelWordsFragment channelWordsFragment;
	public MessageFragment getMessageFragment() {
		return messageFragment;
	}

	public void setMessageFragment(MessageFragment messageFragment) {
		this.messageFragment = messageFragment;
	}

	public ChannelWordsFragment getChannelWordsFragment() {
		return channelWordsFragment;
	}

	public void setChannelWordsFragment(ChannelWordsFragment channelWordsFragment) {
		this.channelWordsFragment = channelWordsFragment;
	}

	public BlockWordsFragment getBlockWordsFragment() {
		return blockWordsFragment;
	}

	public WhiteWordsFragment getWhiteWordsFragment() {
		return whiteWordsFragment;
	}

	public void setBlockWordsFragment(BlockWordsFragment blockWordsFragment) {
		this.blockWordsFragment = blockWordsFragment;
	}

	public void setWhiteWordsFragment(WhiteWordsFragment whiteWordsFragment) {
		this.whiteWordsFragment = whiteWordsFragment;
	}
	

    /**
     * Bundle keys that carry the photo path and URI across activity recreation in
     * onSaveInstanceState and onRestoreInstanceState.
     */
    private static final String CAPTURED_PHOTO_PATH_KEY = "mCurrentPhotoPath";
    private static final String CAPTURED_PHOTO_URI_KEY = "mCapturedImageURI";
    private String mCurrentPhotoPath = null;
    private Uri mCapturedImageURI = null; 
    /**
     * Request code handed to the Play services error dialog in CheckPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Static, so it is shared across instances; written on the UI thread by GCMRegistrationCheck
     * and on a worker thread by registerInBackground. An empty string means no usable
     * registration.
     */
    public static String gcmRegId;
    
	/**
	 * Set to true at the start of every GCMRegistrationCheck and cleared only in the registration
	 * task's onPostExecute; onResume skips its check while it is true.
	 */
	private boolean currentlyRegisteringGCM;
	
	// SERVICES
	GoogleCloudMessaging gcm;
	
	/**
	 * Application context, set in onCreate before setCurrentLocation needs it for the GPS tracker;
	 * the registration task uses it too.
	 */
	Context context;
	/**
	 * Created in setCurrentLocation and replaced by CheckGPSIsOn with a tracker built on the
	 * activity itself.
	 */
	GPSTracker gps;
	private boolean currentlyTracking;
	/**
	 * Kept so LoadFragment can tell a fresh start (null) from a recreation, where the fragment
	 * manager restores the fragments itself.
	 */
	Bundle savedInstanceState;
	/**
	 * Set at the end of onCreate; the menu handlers start activities and pop the back stack
	 * through it.
	 */
	MainActivity mainActivity;
	/**
	 * Overwritten by setCurrentLocation and getMessage, and read on the worker thread when the GCM
	 * id is sent to the server.
	 */
	double latitude,longitude;
	String msgId;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Must come before setCurrentLocation, which passes this context to the GPS tracker.
		context = getApplicationContext();
		this.savedInstanceState = savedInstanceState;
		fragmentManager = getSupportFragmentManager();
		// Also starts the pending-message request, so the fetch begins before the UI is loaded.
		this.setCurrentLocation();
		
		// Runs before setupGPSScheduler: a version mismatch here calls cancelAlarmManager, which
		// clears the tracking flag so the scheduler setup starts a new alarm and session.
		GCMRegistrationCheck();
		
		LoadFragment();

		setupGPSScheduler();
		mainActivity = this;

	}

	
	/**
	 * Starts the alarm only when the stored tracking flag is false, then records tracking as on
	 * and resets the distance, the first-position flag and the session id. When the flag is
	 * already true, nothing is put and apply writes no changes.
	 */
	private void setupGPSScheduler()
	{
		SharedPreferences sharedPreferences = getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		currentlyTracking = sharedPreferences.getBoolean("currentlyTracking", false);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if(currentlyTracking == false)
		{
			startAlarmManager();   
			
            currentlyTracking = true;
			editor.putBoolean("currentlyTracking", currentlyTracking);
			editor.putFloat("totalDistanceInMeters", 0);
			editor.putBoolean("firstTimeGettingPosition", true);
			// A fresh random UUID per tracking start, so each start gets a new session value.
			editor.putString("sessionID", UUID.randomUUID().toString());
		}
		editor.apply();

	}
	
	/**
	 * Builds a broadcast PendingIntent for GPSScheduler with request code 0. The first alarm fires
	 * at once, since the start time is the current elapsed time, and then repeats every
	 * Constants.GPS_TRACKER_INTERVAL milliseconds, waking the device if needed.
	 */
	private void startAlarmManager()
	{
		Intent gpsSchedulerIntent = new Intent(this, GPSScheduler.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, gpsSchedulerIntent, 0);
		AlarmManager alarmManager = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
		// repeat every 15 minutes
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), Constants.GPS_TRACKER_INTERVAL, pendingIntent);
	}
	/**
	 * Rebuilds an intent for the same component with the same request code, so the PendingIntent
	 * matches the one from startAlarmManager and cancel removes that alarm. The flag is saved as
	 * false so that setupGPSScheduler restarts tracking.
	 */
	private void cancelAlarmManager()
	{
		Log.d(Constants.Log_TAG,"TEST APP: Existing GPS Tracker Alarm cancelled.");

		Context context = getBaseContext();
		Intent gpsTrackerIntent = new Intent(context, GPSScheduler.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, gpsTrackerIntent, 0);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		
		currentlyTracking = false;

		SharedPreferences sharedPreferences = getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("currentlyTracking", currentlyTracking);
		editor.apply();
	}
	
	
	

	/**
	 * Reads the coordinates once for logging, then hands off to getMessage, which reads them again
	 * only if the tracker reports a location.
	 */
	private void setCurrentLocation() {
		
		gps = new GPSTracker(context);
		latitude = gps.getLatitude();
		longitude = gps.getLongitude();
		
		getMessage(this);
		
		Log.d("n0w", "Current Latitude: " + latitude);
		Log.d("n0w", "Current Longitude: " +  longitude);

	}

	/**
	 * Does nothing when the tracker cannot get a location. Otherwise it sends
	 * "CreatedDate,latitude,longitude,ANDROID_ID" to the server, so latitude 12.5 and longitude
	 * -3.25 give the middle part "12.5,-3.25". Every accepted message moves the stored CreatedDate
	 * forward, so the next call sends the newest time.
	 */
	public void getMessage(Context ctx) {

		if (gps.canGetLocation()) {
			latitude = gps.getLatitude();
			longitude = gps.getLongitude();
			
			final SharedPreferences prefs = ctx.getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
			prefs.getBoolean("Notify", false);
			String CreatedDate = prefs.getString("CreatedDate", "");
		
			String androidDeviceID = Settings.Secure.getString(
					ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		
			// set initial created date
			if(CreatedDate.trim().length() == 0)
			{
				// First run only: the cursor starts at the current UTC time as yyyy-MM-dd
				// HH:mm:ss, and commit writes it before the request is built.
				Calendar cal = Calendar.getInstance();
				TimeZone tz = cal.getTimeZone();

				SimpleDateFormat df_utc = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				df_utc.setTimeZone(TimeZone.getTimeZone("UTC"));
				CreatedDate = df_utc.format(new Date());
				// save the date in sharedpereference
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("CreatedDate", CreatedDate);
				editor.commit();
			}
			// The date is the first field, so the cursor value goes out unchanged on each call.
			String parameters = CreatedDate + "," +
					String.valueOf(latitude) + "," + String.valueOf(longitude) + "," + androidDeviceID;
			
		
			WebServiceHandler ws = new WebServiceHandler();
			ws.getPendingMs(ctx, parameters,
					new WebServiceHandler.OnResponseRecevied() {

						// A failed request leaves CreatedDate unchanged, so the next call asks
						// again from the same point.
						@Override
						public void onError(String errr) {
						}

						@Override
						public void onResponseReceived(String result) {
							
							// A response that is only the text "null", or empty, is ignored.
							if(result.equals("null") || result.length() <= 0)
									return;
							Log.i(Constants.Log_TAG, "Completed work @ " + SystemClock.elapsedRealtime());
							try {
								JSONObject messageObject;
								// The returned JSON string literal is unwrapped and unescaped. For
								// example, "[{\"a\":1}]" becomes [{"a":1}].
								 String messagesJson = new JSONTokener(result).nextValue().toString();
								// Throws JSONException when the unwrapped value is not a JSON
								// array; the catch below logs it and nothing is stored.
								JSONArray jsonArray = new JSONArray(messagesJson);
								for (int i = 0; i < jsonArray.length(); i++) {
									messageObject = jsonArray.getJSONObject(i);
									// getString throws for any missing key among these eight,
									// which ends processing of the rest of the array at that
									// point.
									String _msgid = messageObject.getString("AlrtMsgId");
									String _message = messageObject.getString("AlrtMessage");
									String _title = messageObject.getString("Tittle");
									String _channel = messageObject.getString("Channel");
									String _imgurl = messageObject.getString("ImgUrl");
									String _lat = messageObject.getString("Lat");
									String _long = messageObject.getString("Long");
									// Swapping the 'T' separator for a space turns
									// "yyyy-MM-ddTHH:mm:ss" text into the yyyy-MM-dd HH:mm:ss form
									// that the cursor uses and that InsertMessageLocal parses.
									String _lastMessageTime = messageObject.getString("CreatedOn").replace("T", " ");
									
									// Stays empty when the "loc" key is absent, since the probe
									// below throws before assigning it.
									String _loc = "";
									// Apart from loc, these fields are read only to probe that they
									// exist. The insert below takes "" for each missing one.
									try{
								    _loc = messageObject.getString("loc");
								    String _username = messageObject.getString("UserName");
								    String _UsrProfilePic = messageObject.getString("UsrProfilePic");
								    String _isannonymous = messageObject.getString("isprivate");
								    
								    String _thumbnail = messageObject.getString("thumbnail");
								    }
									catch(Exception ex)
									{
										ex.printStackTrace();
									}
								    // getString returns the text "null" for a JSON null value, so
								    // both the Java null and that text are rejected; the message
								    // is skipped without moving the cursor.
								    if(_msgid != null && !_msgid.equals("null"))
								    {
									    if(_title != null && !_title.equals("null"))
									    {	
									    	
									    	 // optString returns an empty string for a missing
									    	 // key, so these four arguments are never null.
									    	 InsertMessageLocal(_msgid,_title,_message,_channel,_lat,_long,_imgurl,_loc,_lastMessageTime,messageObject.optString("UserName"),messageObject.optString("UsrProfilePic"),messageObject.optString("thumbnail"),messageObject.optString("isprivate"));
						
									    	 // save the date in sharedpereference
										      SharedPreferences.Editor editor = prefs.edit();
										      // The server time is saved as received; the zone
										      // conversion in InsertMessageLocal changes only its
										      // own parameter copy. The last accepted message in
										      // array order sets the value sent next time.
										      editor.putString("CreatedDate", _lastMessageTime);
										      editor.commit();
									
											  Log.d(Constants.Log_TAG, "Received: ");
									    }
								    }
								}

							} catch (JSONException e) {
								e.printStackTrace();
								Log.d(Constants.Log_TAG,"Error in getting data" + e.getMessage() + e);
					
							}
						}

					});
		}
	}
	
	/**
	 * Builds a Message, converts the time from UTC to the device zone, inserts it and closes the
	 * adapter. If the time cannot be parsed, the created date is left unset but the message is
	 * still inserted.
	 */
	private void InsertMessageLocal(String msgid,String title,String message,            
									String channel,String latitude,String longitude,
									String imageurl,String loc,String CreatedDate,String username,String pofilepath,String thumbnail,String annonymous)
	{
		// insert it in local database
		  if(msgid != null)
		  {
		      // A new adapter for each message, closed right after the single insert.
		      MessageDbAdapter messageDbAdapter = new MessageDbAdapter(this);
		        	        
		      Message postMessage = new Message();
		      postMessage.setAndroidDeviceID(Constants.EMPTY_STRING);
		      postMessage.setMsgId(msgid);
		      postMessage.setTag(title);
	     	  postMessage.setMessage(message);
		      postMessage.setChannel(channel);
		      postMessage.setLocationOrder(Constants.LOCATION_ORDER);
		      postMessage.setLatitude(latitude);
		      postMessage.setLongitude(longitude);
		      postMessage.setImgURL(imageurl);
		      postMessage.setLoc(loc);
		      postMessage.setUserName(username);
		      postMessage.setThumbnail(thumbnail);
		      postMessage.setPhotoPath(pofilepath);
		      
		      // Case-insensitive, so "true" and "True" give true; an empty string or any other
		      // text gives false.
		      if(annonymous.equalsIgnoreCase("True"))
		    	  postMessage.setAnnonymous(true);
		      else
		    	  postMessage.setAnnonymous(false);
		      
		      // convert date into date format and then convert into device time zone
		     Calendar cal = Calendar.getInstance();
		     TimeZone tz = cal.getTimeZone();

		     // One formatter does both steps: parse as UTC, then switch its zone and format again.
		     // For example, 10:00:00 UTC on a device at UTC+2 comes out as 12:00:00.
		     SimpleDateFormat df_utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		     df_utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		 	try {
		 		Date myDate = df_utc.parse(CreatedDate);
		 		df_utc.setTimeZone(TimeZone.getDefault());
		 		CreatedDate = df_utc.format(myDate);
		 		postMessage.setCreatedDate(CreatedDate);
				
		 	} catch (ParseException e) {
		 		e.printStackTrace();
		 	}		      
		      // Runs even after a parse failure, with the created date left unset.
		      messageDbAdapter.InsertNewMessage(postMessage);
		      messageDbAdapter.close();
		  }
	}
	
	
	/**
	 * Overloads the reference setter above by parameter type; a boolean argument records this flag
	 * rather than a fragment.
	 */
	public void setMessageFragment(boolean isMessageFragment) {
	    	
		this.isMessageFragment = isMessageFragment;
	    }
 
   
    private boolean isBlockWordsFragment = false;
    public void setBlockWordsFragment(boolean isBlockWordsFragment) {
    	
    	this.isBlockWordsFragment = isBlockWordsFragment;
    }
    
    
    private boolean isWhiteWordsFragment = false;
    public void setWhiteWordsFragment(boolean isWhiteWordsFragment) {
    	
    	this.isWhiteWordsFragment = isWhiteWordsFragment;
    }
    
    private boolean isChannelWordsFragment = false;
    public void setChannelWordsFragment(boolean isChannelWordsFragment) {
    	
    	this.isChannelWordsFragment = isChannelWordsFragment;
    }
    
    

	private boolean isMessageFragment = false;
	
	/**
	 * An empty stored id (none saved, or saved under another app version) triggers background
	 * registration; otherwise the stored id is reused.
	 */
	private void GCMRegistrationCheck() {
		currentlyRegisteringGCM = true;
		this.gcm = GoogleCloudMessaging.getInstance(this);
		// Assigns the static field through an instance reference, so every instance sees the new
		// value.
		this.gcmRegId  =  getGCMRegistrationId(this.context);
		if (gcmRegId.isEmpty())
        {  // Register GCM if not registered before.
			Log.d(Constants.Log_TAG,"*****REGISTERING DEVICE ON GCM*********" + gcmRegId);

			registerInBackground();   
        }
        else
			Log.d(Constants.Log_TAG,"Device already registered on GCM." );
	}

	/**
	 * Steps run in order on a worker thread: register with GCM, send the id to the server, and
	 * save it locally only if the server returned true. If the server step fails, nothing is
	 * saved, so the next check registers again.
	 */
	public void registerInBackground() {
	    new AsyncTask<Void, Void, String>() {
	        @Override
	        protected String doInBackground(Void... params) {
	            String msg = "";
	            try {
	                if (gcm == null) {
	                    gcm = GoogleCloudMessaging.getInstance(context);
	                }
	                // Blocking network call, which is why it runs in doInBackground rather than on
	                // the UI thread.
	                gcmRegId = gcm.register("YOUR_GCM_SENDER_ID");
	                
	                Log.d(Constants.Log_TAG,"*****STEP1: REGISTERED DEVICE ON GCM*********" );

	                
	            // Reads the activity's latitude and longitude fields as they are when this line
	            // runs.
	            if(StoreRegistrationToCloud(context,gcmRegId,latitude,longitude))
	            {
	            	
	                Log.d(Constants.Log_TAG,"*****STEP 2: REGISTERED GCM ON CLOUD*********" );

	                
	            	StoreRegistrationId(context,gcmRegId);
	            }   
	                
	            } catch (IOException ex) {
	                msg = "Error :" + ex.getMessage();
	                Log.d(Constants.Log_TAG,"Error in GCM " + msg );
	            }
	            return msg;
	        }

	        @Override
	        protected void onPostExecute(String msg) {
	        	// Runs on the UI thread once the task ends, whether or not registration succeeded,
	        	// letting onResume check again.
	        	currentlyRegisteringGCM = false;
	        }
	    }.execute(null, null, null);
	}
	
	/**
	 * Sends the id, coordinates and the stored username and photo path. A socket timeout, unknown
	 * host or other socket error is logged and gives false; other exceptions pass to the caller.
	 */
	public boolean StoreRegistrationToCloud(Context context, String gcmRegId,
			double latitude,double longitude) {

		boolean result = false;
		WebServiceHandler ws  = new WebServiceHandler();
		try {
			result = ws.StoreRegistrationToCloud(context, gcmRegId, latitude, longitude,Utils.getStorePrefrence(context, Constants.USERNAME),Utils.getStorePrefrence(context, Constants.USERPHOTOPATH));
			Log.d(Constants.Log_TAG,"result: " + result );

		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Log.d(Constants.Log_TAG,"Failed to register GCM id on Cloud." );
		} catch (UnknownHostException e) {
			e.printStackTrace();
			Log.d(Constants.Log_TAG,"Failed to register GCM id on Cloud." );
		} catch (SocketException e) {
			e.printStackTrace();
			Log.d(Constants.Log_TAG,"Failed to register GCM id on Cloud." );
		}
		return result;
	}
	
	
	/**
	 * Nothing is loaded when Play services are unavailable. The fragment is added only on a fresh
	 * start, since a recreated activity gets its fragments back from the manager.
	 */
	private void LoadFragment()
	{
		// When Play services are missing, CheckPlayServices either shows the resolution dialog or
		// finishes the activity.
		if(CheckPlayServices())
		{
			if(CheckGPSIsOn())
			{
				// load from push notification
				if (savedInstanceState == null) {
				                
					Bundle extras = getIntent().getExtras();  
					if(extras != null)
					{
						// Copies the push message id into the static Constants.PUSH_MSG_ID;
						// Bundle.getString gives null when the extra is absent.
						Constants.PUSH_MSG_ID = extras.getString("msgId");
						
						
					}
					// add rather than replace, and with no back-stack entry, so this fragment
					// stays at the bottom when later screens are popped.
					getSupportFragmentManager()
							.beginTransaction()
				                .add(R.id.fragment_container, new MessageFragment(true),Constants.MESSAGE_FRAGMENT)
				                .commit();
				        
					}
				
			} 
			else if (savedInstanceState == null)
			{
				// Same fragment without reading the push extras, used when the tracker reports no
				// location.
				getSupportFragmentManager()
				.beginTransaction()
	                .add(R.id.fragment_container, new MessageFragment(true),Constants.MESSAGE_FRAGMENT)
	                .commit();
			}
		}
	}
	
	/**
	 * Returns an empty string when no id is stored or when the stored version code differs from
	 * the current one. The Integer.MIN_VALUE default makes a missing version count as a mismatch.
	 * For example, stored 3 and current 4 gives "" and also cancels the tracking alarm.
	 */
	private String getGCMRegistrationId(Context context) {
		
		final SharedPreferences prefs = getSharedPreferences(
				Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		String registrationId = prefs.getString(Constants.PROPERTY_REG_ID, "");
		
		if (registrationId.isEmpty()) {
			Log.d(Constants.Log_TAG,"GCM Registration not found." );
			return "";
		}
		int registeredVersion = prefs.getInt("PROPERTY_VERSION",
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.d("App version changed.","App version changed." );
        	Log.d(Constants.Log_TAG,"registeredVersion >>>> : " + registeredVersion );
        	Log.d(Constants.Log_TAG,"currentVersion >>>> : " + currentVersion );
			cancelAlarmManager();
			return "";
		}
		return registrationId;
	}
	
	/**
	 * Version code of this app's own package; a NameNotFoundException becomes a RuntimeException.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
	/**
	 * Saves the id with the current version code so getGCMRegistrationId can tell when they go
	 * stale. commit writes synchronously, which is acceptable because this runs on the worker
	 * thread.
	 */
	private void StoreRegistrationId(Context context, String gcmRegId) {
		final SharedPreferences prefs = getGCMPreferences();
		int appVersion = getAppVersion(context);
		Log.d(Constants.Log_TAG,"STORING REGISTERED DEVICE: " +gcmRegId  );
		Log.d(Constants.Log_TAG,"STORING APP VERSION: " +appVersion  );
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(Constants.PROPERTY_REG_ID, gcmRegId);
		editor.putInt("PROPERTY_VERSION", appVersion);
		editor.commit();
		
		Log.d(Constants.Log_TAG,"STEP 3: RECORDED GCM ID LOCALLY." );

	}	
	
	/**
	 * Same preferences file as the rest of the activity, so the GCM keys sit beside the tracking
	 * and cursor values.
	 */
	private SharedPreferences getGCMPreferences() {
		return getSharedPreferences(Constants.SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
	}
	
	
	/**
	 * Replaces whatever is in the container and records the change on the back stack under no
	 * name, so Back restores the previous fragment. commitAllowingStateLoss does not throw when
	 * called after the state is saved, but the change may then be lost on recreation.
	 */
	public void AddFragmentToStack(Fragment newFragment,String fragmentTagName)
	{
	   FragmentTransaction ft =  getSupportFragmentManager().beginTransaction();
	     
	   ft.replace(R.id.fragment_container, newFragment,fragmentTagName);
	   ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
	   ft.addToBackStack(null);
	   ft.commitAllowingStateLoss();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		MenuItem postMessageBar = menu.findItem(R.id.action_post_message_bar);
		
		// Both submenu items are hidden along with the parent, and getItem(0) and getItem(1)
		// assume the submenu has at least two items.
		MenuItem viewMessage = menu.findItem(R.id.empty);
		viewMessage.setVisible(false);
		viewMessage.getSubMenu().getItem(1).setVisible(false);
		viewMessage.getSubMenu().getItem(0).setVisible(false);
		
		MenuItem viewBlockWords = menu.findItem(R.id.action_add_blocked_words);
		viewBlockWords.setVisible(false);
		MenuItem postBlockedWord = menu.findItem(R.id.action_post_blocked_words);
		postBlockedWord.setVisible(false);
		
		
		MenuItem viewChannelWords = menu.findItem(R.id.action_add_channeled_words);
		viewChannelWords.setVisible(false);
		MenuItem postChanneledWord = menu.findItem(R.id.action_post_channeled_words);
		postChanneledWord.setVisible(false);
		
		MenuItem viewWhiteWords = menu.findItem(R.id.action_add_whited_words);
		viewWhiteWords.setVisible(false);
		MenuItem postWhitedWord = menu.findItem(R.id.action_post_whited_words);
		postWhitedWord.setVisible(false);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Handle actionBar item clicks here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		if (id == R.id.action_add_message_bar) {
		

			AddMessageFragment addMessageFragment = new AddMessageFragment();
			AddFragmentToStack(addMessageFragment,Constants.ADD_MESSAGE_FRAGMENT);
			
			return true;
		}
		
		if (id == R.id.action_inbox) {

			// Pops the back-stack entry whose identifier is 0 and every entry above it, going back
			// to the fragment that sat under the first AddFragmentToStack call.
			mainActivity.getSupportFragmentManager().popBackStackImmediate(0,android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);

			
			return true;
		}

		if (id == R.id.action_share_msg) {

			// The subject and body come from static Constants fields at the time of the click,
			// with the description and image URL joined by ". ".
			String shareText = Constants.SHARE_MSG_DESCRIPTION + ". " + Constants.SHARE_MSG_IMG_URL;
			String shareSubject = getString(R.string.share_msg) + " " + Constants.SHARE_MSG_TAG;
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // The chooser is started with the new-task flag set on the wrapped share intent.
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            mainActivity.startActivity(Intent.createChooser(shareIntent,"Share Via" ));
			
			
			return true;
		}

		
		
		if (id == R.id.action_set_radius) {
			
			SettingRadiusFragment settingRadiusFragment = new SettingRadiusFragment();
			AddFragmentToStack(settingRadiusFragment,Constants.SETTINGS_RADIUS_FRAGMENT);
			
			return true;
		}
		
		
		if (id == R.id.action_settings) {
			
			SettingFragment settingFragments = new SettingFragment();
			AddFragmentToStack(settingFragments,Constants.SETTINGS_FRAGMENT);
			
			return true;
		}
		
		if (id == R.id.action_faq) {
			
			Intent intentFAQ = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.FAQ_URL));
		    mainActivity.startActivity(intentFAQ);

			
			return true;
		}
		
		if (id == R.id.action_about_us) {
			
			AboutUsFragment aboutUsFragments = new AboutUsFragment();
			AddFragmentToStack(aboutUsFragments,Constants.ABOUT_US_FRAGMENT);
			
			return true;
		}
		
		if (id == R.id.action_share_app) {

			String shareText = getString(R.string.txt_about_us) + " " + Constants.APP_URL;
			String shareSubject = getString(R.string.app_name);
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            mainActivity.startActivity(Intent.createChooser(shareIntent,"Share Via" ));
			
			
			return true;
		}
		
		
		if (id == R.id.action_block_words) {

			// This local variable shadows the field of the same name, so the new fragment is not
			// stored in blockWordsFragment; the same holds for the white and channel word screens
			// below.
			BlockWordsFragment blockWordsFragment = new BlockWordsFragment();
			AddFragmentToStack(blockWordsFragment,Constants.BLOCK_WORDS_FRAGMENT);
			
			return true;
		}
		
		if (id == R.id.action_add_blocked_words) {
			
			AddBlockWordFragment addBlockWordFragment = new AddBlockWordFragment();
			AddFragmentToStack(addBlockWordFragment,Constants.ADD_BLOCK_WORDS_FRAGMENT);
			
			return true;
		}
		
		if (id == R.id.action_white_words) {

			WhiteWordsFragment whiteWordsFragment = new WhiteWordsFragment();
			AddFragmentToStack(whiteWordsFragment,Constants.WHITE_WORDS_FRAGMENT);
			
			return true;
		}
		
		if (id == R.id.action_add_whited_words) {
			
			AddWhiteWordFragment addWhiteWordFragment = new AddWhiteWordFragment();
			AddFragmentToStack(addWhiteWordFragment,Constants.ADD_WHITE_WORDS_FRAGMENT);
			
			return true;
		}
		
		
		if (id == R.id.action_channel_words) {
		    
			ChannelWordsFragment channelWordsFragment = new ChannelWordsFragment();        
			AddFragmentToStack(channelWordsFragment,Constants.CHANNEL_WORDS_FRAGMENT);
			
			return true;
		}

		if (id == R.id.action_add_channeled_words) {

			
			AddChannelWordFragment addChannelWordFragment = new AddChannelWordFragment();
			AddFragmentToStack(addChannelWordFragment,Constants.ADD_CHANNEL_WORDS_FRAGMENT);
			
			return true;
		}
		
		
		return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * True only for SUCCESS. A recoverable error shows the resolution dialog, and any other error
	 * finishes the activity; both return false.
	 */
	private boolean CheckPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.d(Constants.Log_TAG, "CheckPlayServices() >>> This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}
	
	

 /**
  * Replaces the gps field, so later calls to getMessage read this tracker rather than the one from
  * setCurrentLocation.
  */
 private boolean CheckGPSIsOn()
 {
		gps = new GPSTracker(this);
		return (gps.canGetLocation()) ? true : false;
 }
 
	/**
	 * Only values that are not null are saved; the URI is stored as a string and parsed back in
	 * onRestoreInstanceState.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		
		if (mCurrentPhotoPath != null) {
	        savedInstanceState.putString(CAPTURED_PHOTO_PATH_KEY, mCurrentPhotoPath);
	    }
	    if (mCapturedImageURI != null) {
	        savedInstanceState.putString(CAPTURED_PHOTO_URI_KEY, mCapturedImageURI.toString());
	    }
	    super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Check whether we're recreating a previously destroyed instance
	    if (savedInstanceState.containsKey(CAPTURED_PHOTO_PATH_KEY)) {
	        mCurrentPhotoPath = savedInstanceState.getString(CAPTURED_PHOTO_PATH_KEY);
	    }
	    if (savedInstanceState.containsKey(CAPTURED_PHOTO_URI_KEY)) {
	        mCapturedImageURI = Uri.parse(savedInstanceState.getString(CAPTURED_PHOTO_URI_KEY));
	    }
	    // Always call the superclass so it can restore the view hierarchy
	    super.onRestoreInstanceState(savedInstanceState);
	}


	public String getCurrentPhotoPath() {
		return mCurrentPhotoPath;
	}

	public void setCurrentPhotoPath(String mCurrentPhotoPath) {
		this.mCurrentPhotoPath = mCurrentPhotoPath;
	}

	public Uri getCapturedImageURI() {
		return mCapturedImageURI;
	}

	public void setCapturedImageURI(Uri mCapturedImageURI) {
		this.mCapturedImageURI = mCapturedImageURI;
	}
	
	/**
	 * On first launch onCreate has just set currentlyRegisteringGCM to true, so the check is not
	 * repeated here.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// If not currently registering GCM, recheck GCM status. 
		// Otherwise, it will be done after GCM registration completes.
		if (!currentlyRegisteringGCM)
			GCMRegistrationCheck();
	}
}
