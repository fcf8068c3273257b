package com.app.nowandroidapplive.push;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.app.nowandroidapplive.MainActivity;
import com.app.nowandroidapplive.R;
import com.app.nowandroidapplive.dbhelper.MessageDbAdapter;
import com.app.nowandroidapplive.model.Message;
import com.app.nowandroidapplive.utils.Constants;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * A {@code WakefulBroadcastReceiver} holds a partial wake lock for this
 * service while the service does its work. When the service is finished, it
 * calls {@code completeWakefulIntent()} to release the wake lock.
 */
public class GcmLiveIntentService extends IntentService {
	final boolean notification_value;
	private Random random;

	NotificationCompat.Builder builder;

	private NotificationManager mNotificationManager;

	private int notify_no = 1;

	static final String GROUP_KEY_EMAILS = "group_key_emails";

	public GcmLiveIntentService() {
		super("GcmLiveIntentService");
		notification_value = false;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you
		// received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// Extras of a missing key come out of String.valueOf as the text "null", never as a null
		// reference, so every field below needs that in mind.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type. Since it is likely that
			 * GCM will be extended in the future with new message types, just
			 * ignore any message types you're not interested in, or that you
			 * don't recognize.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				sendNotification(
						"Send error: " + extras.toString(), "");
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				sendNotification(
						"Deleted messages on server: "
								+ extras.toString(), "");
				// If it's a regular GCM message, do some work.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {

				// Simulate a long-running activity with a series of
				// sleep calls.
				String TAG = "";
				// This holds each message back by about 25 seconds (5 × 5000 ms) before it is
				// stored. An interrupt only cuts one sleep short; the loop still runs all five
				// times.
				for (int i = 0; i < 5; i++) {
					Log.i(TAG, "Working... " + (i + 1) + "/5 @ "
							+ SystemClock.elapsedRealtime());
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
					}
				}
				Log.i(Constants.Log_TAG, "Completed work @ "
						+ SystemClock.elapsedRealtime());

				String _msgid = String.valueOf(extras
						.get(Constants.MESSAGE_ID));
				String _title = String.valueOf(extras
						.get(Constants.MESSAGE_TITLE));

				// The null checks never fail after String.valueOf. The "null" text test is what
				// drops a push with no id or title.
				if (_msgid != null && !_msgid.equals("null")
						&& _title != null && !_title.equals("null")) {

					// A push without a body has an empty message.
					String _message = extras.getString(Constants.MESSAGE_MESSAGE, Constants.EMPTY_STRING);
					String _channel = String.valueOf(extras
							.get(Constants.CHANNEL));
					String _imgurl = String.valueOf(extras
							.get(Constants.MESSAGE_IMGURL));
					String _lat = String.valueOf(extras
							.get(Constants.MESSAGE_LAT));
					String _long = String.valueOf(extras
							.get(Constants.MESSAGE_LONG));
					String _createdOn = String.valueOf(extras
							.get("CreatedDate"));
					String _username = "";
					String _photopath = "";
					String _isAnnonymus = "";
					String _thumbnail = "";
					String _loc = "";
					try {
						_username = String.valueOf(extras
								.get(Constants.MESSAGE_USERNAME));
						_photopath = String.valueOf(extras
								.get(Constants.MESSAGE_PHOTOPATH));
						_isAnnonymus = String.valueOf(extras
								.get(Constants.MESSAGE_ISANNONYMOUS));
						_thumbnail = String.valueOf(extras
								.get(Constants.MESSAGE_THUMBNAIL));
						_loc = String.valueOf(extras.get(Constants.MESSAGE_LOC));
					} catch (Exception e) {
						e.printStackTrace();
					}

					// The message is stored whether or not a notification is shown.
					InsertMessageLocal(_msgid, _title, _message,
							_channel, _lat, _long, _imgurl,
							_createdOn, _username, _photopath,
							_isAnnonymus, _thumbnail, _loc);

					// Get notifications setting
					SharedPreferences sharedPref = getApplicationContext()
							.getSharedPreferences(Constants.SHARED_PREFERENCES,
									Context.MODE_PRIVATE);
					// Notifications stay off until the setting has been saved as true.
					boolean storedNotifications = sharedPref.getBoolean(
							Constants.NOTIFICATIONS, false);

					// An empty message shows the title alone; otherwise it shows "title, message".
					if (_message.equals(Constants.EMPTY_STRING)) {

						if (storedNotifications == true)
							sendNotification(_title, _msgid);

					} else {
						if (storedNotifications == true)
							sendNotification(_title + ", "
									+ _message, _msgid);
					}

					Log.d(Constants.Log_TAG, "Received: " + extras.toString());
				}
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		WakefulBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	private void sendNotification(String msg, String msgid) {
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Create an explicit content Intent that starts the main Activity
		Intent mainActivity = new Intent(this, MainActivity.class);

		// A service context needs NEW_TASK. CLEAR_TOP with SINGLE_TOP reuses a running
		// MainActivity instead of stacking a new one.
		mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);

		// Set the ID of the message that must be opened
		// after the app is launched
		
		Log.d(Constants.Log_TAG, "Send push message id: " + msgid);
		
		// Each push overwrites this static field, so tapping the notification opens the last
		// message received.
		Constants.PUSH_MSG_ID = msgid;

		random = new Random();
		// nextInt(8999) gives 0..8998, so the request code is 1000..9998. A fresh code keeps this
		// one-shot PendingIntent from matching one that is still pending.
		int requestCode = random.nextInt(9999 - 1000) + 1000;

		PendingIntent contentIntent = PendingIntent.getActivity(this, requestCode,
				mainActivity, PendingIntent.FLAG_ONE_SHOT);

		NotificationCompat.BigTextStyle bigstyle = new NotificationCompat.BigTextStyle();
		bigstyle.bigText(msg);
		bigstyle.setBigContentTitle(notify_no + " new messages");
		bigstyle.setSummaryText(this.getString(R.string.app_name));

		BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_launcher);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(this.getString(R.string.app_name))
				.setStyle(
						new NotificationCompat.InboxStyle().addLine(msg)
								.setBigContentTitle(
										this.getString(R.string.app_name))
								.setSummaryText(
										notify_no + " new messages")
				).setGroup("group_key_msg")
				.setGroupSummary(true).setCategory("msg")
				.setContentIntent(contentIntent).setAutoCancel(true)
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		// Every push uses the same id, which replaces the previous notification rather than adding one.
		mNotificationManager.notify(Constants.NOTIFICATION_ID, mBuilder.build());
		// This count lives only as long as this service instance, so it starts at 1 again once the
		// instance is recreated.
		notify_no = notify_no + 1;
	}

	private void InsertMessageLocal(String msgid, String title,
			String message, String channel, String latitude,
			String longitude, String imageurl, String createdon,
			String UserName, String Photopath, String Annonymous,
			String Thumbnail, String loc) {

		// Both values are always non-null when called from onHandleIntent, because of
		// String.valueOf.
		if (msgid != null && title != null) {

			MessageDbAdapter messageDbAdapter = new MessageDbAdapter(
					getApplicationContext());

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

			postMessage.setUserName(UserName);
			postMessage.setThumbnail(Thumbnail);
			postMessage.setPhotoPath(Photopath);
			postMessage.setLoc(loc);

			// Only "true", in any letter case, marks the message anonymous. Anything else,
			// including "null", does not.
			if (Annonymous
					.equalsIgnoreCase("True") == true) {
				postMessage.setAnnonymous(true);
			} else {
				postMessage.setAnnonymous(false);
			}

			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			Date date = new Date();

			// This is the fallback: the receive time in the device's zone, kept when createdon
			// does not parse.
			postMessage.setCreatedDate(formatter.format(date));

			// convert date to current device timezone
			Calendar cal = Calendar.getInstance();
			TimeZone tz = cal.getTimeZone();

			if (createdon != null) {
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				// createdon is read as UTC and written back out in the device zone, for example
				// 12:00:00 UTC becomes 17:30:00 on a UTC+5:30 device. A missing value ("null")
				// fails to parse and keeps the fallback.
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

				try {
					Date myDate = sdf.parse(createdon);
					sdf.setTimeZone(TimeZone.getDefault());

					postMessage.setCreatedDate(sdf.format(myDate));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			messageDbAdapter.InsertNewMessage(postMessage);
			// Close only after the insert has run.
			messageDbAdapter.close();

			// set date for last message received
			if(createdon != null)
			{
				try{
					// Here createdon is read as UTC text in yyyy-MM-dd HH:mm:ss form, as above, for
					// example "2024-05-01 10:00:00" gives "2024-05-01 10:00:00.000".
					 SimpleDateFormat formatterTiny = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					formatterTiny.setTimeZone(TimeZone.getTimeZone("UTC"));
					Date d = formatterTiny.parse(createdon);
					formatterTiny.applyPattern("yyyy-MM-dd HH:mm:ss.SSS");
					 
			 		 SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
								Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
			 		 
			 		 SharedPreferences.Editor editor = sharedPref.edit();
			 		 editor.putString(Constants.LASTMESSAGETIME,String.valueOf(formatterTiny.format(d)));
			 		 // commit writes synchronously, before the wake lock is released.
			 		 editor.commit();
				}
				catch(Exception exe)
				{
					exe.printStackTrace();
				}
			}
		}
	}

}
