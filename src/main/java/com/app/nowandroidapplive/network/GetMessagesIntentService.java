/*
 * Pulls pending messages from a web service, using the device's current location and the time of
 * the last stored message, and saves each one into the local message database. onHandleIntent runs
 * when GPSScheduler starts this service as a wakeful service. It waits about 25 seconds, reads a
 * fix from GPSTracker and sends a comma-separated parameter string through
 * WebServiceHandler.getPendingMs. The callback parses the returned JSON array, hands each entry to
 * InsertMessageLocal and saves its CreatedOn under "CreatedDate", so the next request asks only
 * for messages after it. getMessage runs the same flow for a caller-supplied Context.
 */
package com.app.nowandroidapplive.network;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.app.nowandroidapplive.MainActivity;
import com.app.nowandroidapplive.R;
import com.app.nowandroidapplive.dbhelper.MessageDbAdapter;
import com.app.nowandroidapplive.location.GPSTracker;
import com.app.nowandroidapplive.model.Message;
import com.app.nowandroidapplive.utils.Constants;
import com.app.nowandroidapplive.ws.WebServiceHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GetMessagesIntentService extends IntentService {
    /**
     * Filled in only when sendNotification runs.
     */
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    /**
     * The latitude and longitude fields hold the last fix read from gps. Both onHandleIntent and
     * getMessage overwrite them.
     */
    double latitude;
    double longitude;
    /**
     * Each run replaces this with a new tracker, so no fix carries over between runs.
     */
    GPSTracker gps;
    final boolean notification_value = false;

    /**
     * IntentService uses this name for its worker thread, so onHandleIntent runs off the main
     * thread and may sleep.
     */
    public GetMessagesIntentService() {
        super("GetMessagesIntentService");
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        gps=new GPSTracker(this.getApplicationContext());
        String TAG="";
        // Do the work that requires your app to keep the CPU running.
        for (int i = 0; i < 5; i++) {
            // The five passes of 5000 ms hold the worker for about 5 × 5000 = 25000 ms before the
            // location is read.
            Log.i(TAG, "Working... " + (i + 1)
                    + "/5 @ " + SystemClock.elapsedRealtime());
            try {
                // An interrupt is swallowed, and the loop moves on to its next pass, so the total
                // wait can be shorter.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
            }
        }
        // If no fix is available, no request is made and the method goes straight to releasing the
        // wake lock.
        if(gps.canGetLocation())
        {
            latitude = gps.getLatitude();
            longitude = gps.getLongitude();
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
            // This local is final so the anonymous callback can read it, and it hides the field of
            // the same name.
            final boolean notification_value  =
                    prefs.getBoolean("Notify", false);
            // This is empty before any message has been stored, so the first request's parameter
            // string starts with a bare comma.
            final String lastMessageTimeStamp=prefs.getString("CreatedDate", "");
            String androidDeviceID = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // The order is timestamp, latitude, longitude, device id. For example, timestamp T,
            // latitude 12.5, longitude 77.25 and id D give "T,12.5,77.25,D".
            String paramaters=lastMessageTimeStamp+","+String.valueOf(latitude)+","+String.valueOf(longitude)+","+androidDeviceID;
            WebServiceHandler ws=new WebServiceHandler();
            // Errors reported through onError are dropped, so a failed request leaves
            // "CreatedDate" unchanged, and the next run asks again from the same point.
            ws.getPendingMs(getApplicationContext(),paramaters, new WebServiceHandler.OnResponseRecevied() {
                @Override
                public void onError(String errr) {
                }

                @Override
                public void onResponseReceived(String result) {
                    // A response that is only the text "null" is ignored, and so is an empty one.
                    if(result.equals("null"))
                    {
                    }
                    else if(result.length()>0)
                    {
                        Log.i(Constants.Log_TAG, "Completed work @ " + SystemClock.elapsedRealtime());
                        try {
                            JSONObject jsonObject=new JSONObject();
                            // The array arrives as a quoted, escaped string, which is unwrapped
                            // and unescaped. Example: "[{\"a\":1}]" becomes [{"a":1}].
                            result=new JSONTokener(result).nextValue().toString();
                            // A JSONException here, or from any required getString below, ends the
                            // whole loop. Entries handled before the failure stay inserted, and
                            // their timestamp stays saved.
                            JSONArray jsonArray=new JSONArray(result);
                            for(int i=0;i<jsonArray.length();i++)
                            {
                                JSONObject messageObject = jsonArray.getJSONObject(i);
                                // getString throws if a key is absent, so these nine keys,
                                // "Tittle" among them, are required in every entry.
                                String _msgid=messageObject.getString("AlrtMsgId");
                                String _message=messageObject.getString("AlrtMessage");
                                String _title=messageObject.getString("Tittle");
                                String _channel=messageObject.getString("Channel");
                                String _imgurl=messageObject.getString("ImgUrl");
                                String _loc=messageObject.getString("loc");
                                String _lat=messageObject.getString("Lat");
                                String _long=messageObject.getString("Long");
                                String _lastMessageTime=messageObject.getString("CreatedOn");
                                // Swapping the "T" separator for a space turns
                                // "yyyy-MM-ddTHH:mm:ss" into the "yyyy-MM-dd HH:mm:ss" form that
                                // InsertMessageLocal parses. The same text is saved as the next
                                // request's timestamp.
                                _lastMessageTime=_lastMessageTime.replace("T", " ");
                                // These defaults stay empty when the optional fields are missing.
                                String _userName="",_photourl="",annonymous="",thumbnail="";
                                // One try covers all four fields. If "UserName" is missing, the
                                // remaining three also stay empty, even when they are present.
                                try
                                {
                                    _userName=String.valueOf(messageObject.getString("UserName"));
                                    _photourl=String.valueOf(messageObject.getString("UsrProfilePic"));
                                    annonymous=String.valueOf(messageObject.getString("isprivate"));
                                    thumbnail=String.valueOf(messageObject.getString("thumbnail"));
                                }
                                catch(Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                                if(_msgid!=null)
                                {
                                    // thumbnail comes before annonymous here, matching the
                                    // parameter order of InsertMessageLocal.
                                    InsertMessageLocal(_msgid,_title,_message,_channel,_lat,_long,_imgurl,_loc,_lastMessageTime,_userName,_photourl,thumbnail,annonymous);

                                    // "CreatedDate" is overwritten for each entry, so after the
                                    // loop it holds the CreatedOn of the last entry in the array.
                                    // Committing inside the loop keeps progress if a later entry
                                    // fails to parse.
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("CreatedDate", _lastMessageTime);
                                    editor.commit();

                                    if(_message.equals(Constants.EMPTY_STRING)==false)
                                    {
                                        if(notification_value)
                                        {
                                        }
                                    }
                                    else {
                                        if(notification_value)
                                        {
                                        }
                                    }
                                }
                                Log.d(Constants.Log_TAG, "Received: ");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.d(Constants.Log_TAG,"Error in getting data"+e.getMessage()+e);
                        }
                    }}
            });
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * This has the same steps as onHandleIntent, but it reads location through a GPSTracker built
     * from ctx and releases no wake lock.
     */
    public void getMessage(Context ctx, GPSTracker tracker) {
        gps=new GPSTracker(ctx);
        String TAG="";
        // Do the work that requires your app to keep the CPU running.
        for (int i = 0; i < 5; i++) {
            // Thread.sleep blocks whichever thread calls getMessage for about 25 seconds.
            Log.i(TAG, "Working... " + (i + 1)
                    + "/5 @ " + SystemClock.elapsedRealtime());
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
            }
        }
        if(gps.canGetLocation()){
            latitude = gps.getLatitude();
            longitude = gps.getLongitude();
            SharedPreferences prefs = ctx.getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
            final boolean notification_value  =
                    prefs.getBoolean("Notify", false);
            final String lastMessageTimeStamp=prefs.getString("CreatedDate", "");
            String androidDeviceID = Settings.Secure.getString(ctx.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // This uses the same "timestamp,latitude,longitude,deviceId" format as onHandleIntent.
            String paramaters=lastMessageTimeStamp+","+String.valueOf(latitude)+","+String.valueOf(longitude)+","+androidDeviceID;
            WebServiceHandler ws=new WebServiceHandler();
            ws.getPendingMs(ctx,paramaters, new WebServiceHandler.OnResponseRecevied() {
                @Override
                public void onError(String errr) {
                }

                @Override
                public void onResponseReceived(String result) {
                    if(result.equals("null"))
                    {
                    }
                    else if(result.length()>0)
                    {
                        Log.i(Constants.Log_TAG, "Completed work @ " + SystemClock.elapsedRealtime());
                        try {
                            JSONObject jsonObject=new JSONObject();
                            result=new JSONTokener(result).nextValue().toString();
                            JSONArray jsonArray=new JSONArray(result);
                            for(int i=0;i<jsonArray.length();i++)
                            {
                                JSONObject messageObject = jsonArray.getJSONObject(i);
                                String _msgid=messageObject.getString("AlrtMsgId");
                                String _message=messageObject.getString("AlrtMessage");
                                String _title=messageObject.getString("Tittle");
                                String _channel=messageObject.getString("Channel");
                                String _imgurl=messageObject.getString("ImgUrl");
                                String _loc=messageObject.getString("loc");
                                String _lat=messageObject.getString("Lat");
                                String _long=messageObject.getString("Long");
                                String _lastMessageTime=messageObject.getString("CreatedOn");
                                _lastMessageTime=_lastMessageTime.replace("T", " ");
                                // Skips entries whose id or title is the text "null", as JSON
                                // null values are returned by getString.
                                if(_msgid!=null && !_msgid.equals("null") && _title!=null && !_title.equals("null"))
                                {
                                    // optString returns an empty string for each missing key on
                                    // its own. Here one absent field does not blank the others,
                                    // unlike the single try block in onHandleIntent.
                                    InsertMessageLocal(_msgid,_title,_message,_channel,_lat,_long,_imgurl,_loc,_lastMessageTime,messageObject.optString("UserName"),messageObject.optString("UsrProfilePic"), messageObject.optString("thumbnail"),messageObject.optString("isprivate"));

                                    // As in onHandleIntent, the saved timestamp is that of the
                                    // last stored entry.
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("CreatedDate", _lastMessageTime);
                                    editor.commit();

                                    if(_message.equals(Constants.EMPTY_STRING)==false)
                                    {
                                        if(notification_value)
                                        {
                                        }
                                    }
                                    else {
                                        if(notification_value)
                                        {
                                        }
                                    }
                                }
                                Log.d(Constants.Log_TAG, "Received: ");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.d(Constants.Log_TAG,"Error in getting data"+e.getMessage()+e);
                        }
                    }}
            });

        }
    }
    /**
     * Builds a notification with the default sound. Tapping it opens MainActivity and removes the
     * notification.
     */
    private void sendNotification(String msg,String msgid) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent mainActivity = new Intent(this, MainActivity.class);

        // NEW_TASK lets a service context start the activity. SINGLE_TOP with CLEAR_TOP reuses an
        // existing MainActivity and clears the activities above it.
        mainActivity.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Log.d(Constants.Log_TAG, "Send push message id: " + msgid);
        // The id goes into a static field, which keeps only the most recent id.
        Constants.PUSH_MSG_ID = msgid;
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with request code 0 for this
        // intent, so the newest extras and state apply.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                mainActivity, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(getString(R.string.app_name)).setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentText(msg);
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(contentIntent);
        // The id is always the same, so a new notification replaces one that is still showing.
        mNotificationManager.notify(Constants.NOTIFICATION_ID, mBuilder.build());
    }
    /**
     * Maps one server entry onto a Message and inserts it. A fresh adapter is opened for each call
     * and closed after the insert.
     */
    private void InsertMessageLocal(String msgid,String title,String message,String channel,String latitude,String longitude,String imageurl,String loc,String CreatedDate, String username,String pofilepath,String thumbnail,String annonymous)
    {
        MessageDbAdapter messageDbAdapter =new MessageDbAdapter(this.getApplicationContext());
        Message postMessage=new Message();
        // Received messages are stored with an empty device id.
        postMessage.setAndroidDeviceID(Constants.EMPTY_STRING);
        postMessage.setMsgId(msgid);
        postMessage.setTag(title);
        postMessage.setMessage(message);
        postMessage.setChannel(channel);
        postMessage.setLocationOrder(Constants.LOCATION_ORDER);
        postMessage.setLatitude(latitude);
        postMessage.setLongitude(longitude);
        postMessage.setImgURL(imageurl);
        postMessage.setUserName(username);
        postMessage.setThumbnail(thumbnail);
        postMessage.setPhotoPath(pofilepath);
        postMessage.setLoc(loc);
        // "true", "True" or "TRUE" mark the message anonymous. Any other text, including the empty
        // default, does not.
        if(annonymous.equalsIgnoreCase("True"))
        {
            postMessage.setAnnonymous(true);
        }
        else {
            postMessage.setAnnonymous(false);
        }

        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();
        // server time is UTC; store it in the device's time zone
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The text is read as UTC and then formatted in the device's zone. For example, a time of
        // 10:00:00 becomes 15:30:00 on a device at UTC+5:30.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date myDate = null;
        try {
            myDate = sdf.parse(CreatedDate);
            sdf.setTimeZone(TimeZone.getDefault());
            postMessage.setCreatedDate(sdf.format(myDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (CreatedDate != null) {
            try {
                Date curDate = new Date(Long.parseLong(CreatedDate));
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Closing the adapter right after the insert releases it before the next entry opens a new
        // one.
        messageDbAdapter.InsertNewMessage(postMessage);
        messageDbAdapter.close();
    }
}
