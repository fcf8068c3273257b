/*
 * Runs the sign-up screen, where the user types a name, may pick a profile photo from the camera
 * or gallery, and accepts the terms. On creation it reads the current location, checks for a
 * stored GCM registration id that is still valid for this app version, and schedules a repeating
 * broadcast to GPSScheduler when tracking is not already on. Registration runs in a background
 * task: it registers with GCM, uploads the scaled photo if there is one, sends name, location and
 * id to the web service, saves the id with the app version, and then pulls the user's channel and
 * keyword lists into local tables. The fields latitude, longitude, bitmap, photopath and gcmRegId
 * carry data from the UI callbacks into those background steps. On success launchApp writes
 * default preference flags and hands over to MainActivity.
 */
package com.app.nowandroidapplive;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings.Secure;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.app.nowandroidapplive.dbhelper.BlockWordsDbAdapter;
import com.app.nowandroidapplive.dbhelper.ChannelWordsDbAdapter;
import com.app.nowandroidapplive.location.GPSScheduler;
import com.app.nowandroidapplive.location.GPSTracker;
import com.app.nowandroidapplive.model.BlockWords;
import com.app.nowandroidapplive.model.ChannelWords;
import com.app.nowandroidapplive.utils.Constants;
import com.app.nowandroidapplive.utils.ScalingUtilities;
import com.app.nowandroidapplive.utils.Utils;
import com.app.nowandroidapplive.ws.WebServiceHandler;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UserRegistrationActivity extends FragmentActivity {

    private static final int REQUEST_TAKE_PHOTO = 1;
    /**
     * Obtained in GCMRegistrationCheck and obtained again inside the registration task if it is
     * still null there.
     */
    GoogleCloudMessaging gcm;
    /**
     * Registration id read from preferences or returned by GCM; an empty string means no usable
     * registration exists.
     */
    public static String gcmRegId;
    /**
     * Cancelled by the callbacks in registerUser; the task in registerInBackground declares its
     * own progressDialog of the same name, which hides this field inside that task.
     */
    private ProgressDialog progressDialog;
    GPSTracker gps;
    /**
     * Filled by setCurrentLocation only when CheckGPSIsOn succeeds; otherwise it keeps its default
     * of 0.0 and is sent as that value.
     */
    double latitude;
    double longitude;
    Context mContext;
    private EditText editTextName;
    /**
     * Server path of the uploaded photo with its quotes removed, or an empty string when no photo
     * was chosen; launchApp stores it under USERPHOTOPATH.
     */
    String photopath;
    private ImageButton btnAnnonymous;
    private Button btnAcceptTermsAndConditions;
    /**
     * In-memory copy of the "currentlyTracking" preference, which records whether the GPS alarm
     * has been scheduled.
     */
    private boolean currentlyTracking;
    /**
     * Set to true when the GCM check starts and back to false when the registration task finishes,
     * whether it succeeded or not.
     */
    private boolean currentlyRegisteringGCM;
    private ImageView mThumbnailImageView;
    /**
     * Request codes that onActivityResult uses to tell a camera result apart from a gallery
     * result.
     */
    private final int TAKE_PICTURE = 1;
    private final int PICK_PICTURE = 2;
    /**
     * Absolute path of the file picked before the camera or chooser is launched; onActivityResult
     * decodes from it, or copies into it first in the gallery case.
     */
    private String imageFilePath;
    /**
     * Photo scaled to fit 300 by 300; when it is non-null, registration uploads it before sending
     * the user's details.
     */
    private Bitmap bitmap;
    Dialog dialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_registration);
        // mContext must be set before anything below uses it, including the registration that
        // GCMRegistrationCheck may start.
        mContext = this;

        // The anonymous toggle only flips its selected state and greys or restores the name's text
        // colour; the name is still sent unchanged.
        btnAnnonymous = (ImageButton) findViewById(R.id.imageBtnAnnony);
        btnAnnonymous.setOnClickListener(onClickListener);
        btnAcceptTermsAndConditions = (Button) findViewById(R.id.btnAcceptTermsAndConditions);
        mThumbnailImageView = (ImageView) findViewById(R.id.imageViewPic);
        mThumbnailImageView.setOnClickListener(onClickListener);
        editTextName = (EditText) findViewById(R.id.editTextName);

        editTextName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

                if (editTextName.getText().toString().length() == 15) {
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                if (editTextName.getText().toString().length() > 3) {
                }
            }
        });
        // The length check is not trimmed, so "Ann" is rejected while four spaces pass it;
        // registerInBackground then rejects the spaces with its own trimmed check.
        btnAcceptTermsAndConditions.setOnClickListener(new  View.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(View v) {

                                                        if (editTextName.getText().toString()
                                                                .length() > 3) {
                                                                registerInBackground();
                                                            }
                                                        else {
                                                            Toast.makeText(UserRegistrationActivity.this, "User name must be greater than 3 characters.", Toast.LENGTH_LONG)
                                                                    .show();
                                                        }
                                                    }
                                                }
        );

        editTextName.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Pressing Done on the keyboard applies the same name rule as the accept button;
                // returning false leaves the action unconsumed, so the default IME handling still
                // runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {


                    if (editTextName.getText().toString().length() > 3) {
                        registerInBackground();
                    }
                    else {
                        Toast.makeText(UserRegistrationActivity.this, "User name must be greater than 3 characters.", Toast.LENGTH_LONG)
                                .show();
                    }

                }
                return false;

            }
        });

        findViewById(R.id.textViewTerms).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent in = new Intent(UserRegistrationActivity.this, TermsAndConditionsActivity.class);
                startActivity(in);
            }

        });
        // Location is read first so latitude and longitude are set before any registration starts.
        // GCMRegistrationCheck may cancel the alarm and clear the tracking flag when the app
        // version has changed, so setupGPSScheduler, which runs after it, then schedules the alarm
        // again with a fresh session.
        setCurrentLocation();
        // If the name field is empty at this point, the registration this may start only shows a
        // toast and sends nothing.
        GCMRegistrationCheck();
        setupGPSScheduler();

        Animation animbottomToTop = AnimationUtils.loadAnimation(this,
                R.anim.bottom_to_top);

        // When the launcher panel finishes sliding up, startAnim brings in the name field and the
        // form.
        animbottomToTop.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                startAnim();

            }
        });

        RelativeLayout relativeLayoutLauncher = (RelativeLayout) findViewById(R.id.relativeLayoutLauncher);
        relativeLayoutLauncher.startAnimation(animbottomToTop);


    }

    /**
     * Acts only when the stored flag is false: it schedules the alarm and resets the tracking
     * session by zeroing the distance, marking the next fix as the first and storing a new random
     * session id. When tracking is already on, nothing changes.
     */
    private void setupGPSScheduler() {
        SharedPreferences sharedPreferences = getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
        currentlyTracking = sharedPreferences.getBoolean("currentlyTracking", false);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        if (!currentlyTracking) {
            startAlarmManager();

            currentlyTracking = true;
            editor.putBoolean("currentlyTracking", true);

            editor.putFloat("totalDistanceInMeters", 0);
            editor.putBoolean("firstTimeGettingPosition", true);

            editor.putString("sessionID", UUID.randomUUID().toString());
        }
        editor.apply();

    }

    private void startAlarmManager() {
        Intent gpsScheduler = new Intent(this, GPSScheduler.class);
        // Request code 0 and the GPSScheduler intent must match what cancelAlarmManager builds,
        // otherwise AlarmManager.cancel would not find this alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, gpsScheduler,0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // Repeat every 15 minutes
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), Constants.GPS_TRACKER_INTERVAL, pendingIntent);

    }

    /**
     * Builds a new chooser dialog on every tap of the photo. requestFeature has to come before
     * setContentView, or the window throws. Each button closes the dialog before it launches the
     * camera or the gallery.
     */
    public void createDialog() {
        dialog = new Dialog(this);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.WHITE));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setContentView(R.layout.pop_up_media_pic);
        ImageView cross = (ImageView) dialog.findViewById(R.id.cross);
        cross.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        ImageView camera = (ImageView) dialog
                .findViewById(R.id.pick_camera);
        camera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
                takeCameraPhoto();

            }
        });
        ImageView gallery = (ImageView) dialog
                .findViewById(R.id.pick_gallary);
        gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                takeGalleryPhoto();
            }
        });
        dialog.show();
    }
    /**
     * Shared by the anonymous button and the photo view, and dispatched on the view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.imageBtnAnnony) {
                if (btnAnnonymous.isSelected()) {
                    editTextName.setTextColor(getResources().getColor(
                            android.R.color.black));
                    btnAnnonymous.setSelected(false);
                } else {
                    btnAnnonymous.setSelected(true);
                    editTextName.setTextColor(getResources().getColor(
                            android.R.color.darker_gray));
                }
            } else if (v.getId() == R.id.imageViewPic) {
                createDialog();

            }
        }
    };


    /**
     * setAlpha(1) makes the name field and the form layout fully opaque as their slide-in
     * animations begin.
     */
    private void startAnim() {
        Animation lefttoright = AnimationUtils.loadAnimation(this,
                R.anim.left_to_right);
        editTextName.startAnimation(lefttoright);
        editTextName.setAlpha(1);
        Animation topAnimatin = AnimationUtils.loadAnimation(this,
                R.anim.top_to_bottom);
        RelativeLayout relLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        relLayout.startAnimation(topAnimatin);
        relLayout.setAlpha(1);
    }

    /**
     * Starts a registration only when getGCMRegistrationId returns an empty id, meaning none is
     * stored or the app version has changed since it was stored.
     */
    private void GCMRegistrationCheck(){

        currentlyRegisteringGCM = true;
        gcm = GoogleCloudMessaging.getInstance(this);

        gcmRegId = getGCMRegistrationId(this);
        if (gcmRegId.isEmpty()) {
            Log.d(Constants.Log_TAG, "*****REGISTERING DEVICE ON GCM*********" + gcmRegId);

            //register on GCM server and also save on web-service.
            registerInBackground();
        }
        else{
            Log.d(Constants.Log_TAG, "Device already registered on GCM.");
        }


    }
    /**
     * Marks the terms as accepted and stores the defaults: notifications on, the block, white and
     * channel flags off, and the private flag on. Each put is committed at once, so the values are
     * on disk before MainActivity starts. finish removes this screen from the back stack.
     */
    private void launchApp()
    {


        Utils.StoreAcceptedTC(mContext,"1");
        Log.d(Constants.Log_TAG, "Stored Accepted T&C");
        SharedPreferences pref = mContext.getSharedPreferences(
                Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("Notify", true);
        editor.commit();
        editor.putBoolean("BLOCKFLAG",false);
        editor.commit();
        editor.putBoolean("WHITEFLAG",false);
        editor.commit();
        editor.putBoolean("CHANNELFLAG", false);
        editor.commit();
        editor.putBoolean(Constants.ISPRIVATE, true);
        editor.commit();

        // Store username and photo
        Utils.StorePrefrence(mContext,Constants.USERNAME,editTextName.getText().toString());
        Utils.StorePrefrence(mContext,Constants.USERPHOTOPATH,photopath);

        Intent mainIntent = new Intent(mContext, MainActivity.class);
        startActivity(mainIntent);
        finish();

    }

    /**
     * Checks the network first and then a trimmed, non-empty name; either failure only shows a
     * toast. Otherwise it starts the background registration.
     */
    public void registerInBackground() {
        if (!Utils.isNetworkAvailable(mContext)) {

            Toast.makeText(mContext,
                    getString(R.string.net_not_available), Toast.LENGTH_SHORT)
                    .show();
        }else if(editTextName.getText().toString().trim().length() == 0) {
            Toast.makeText(this,"User name can not empty", Toast.LENGTH_LONG).show();
        }
        else {
            new AsyncTask<Void, Void, String>() {
                ProgressDialog progressDialog;

                @Override
                protected String doInBackground(Void... params) {
                    // "success" is the sentinel that onPostExecute checks; any other text is shown
                    // to the user as the error.
                    String msg = "";
                    try {
                        if (gcm == null) {
                            gcm = GoogleCloudMessaging
                                    .getInstance(UserRegistrationActivity.this);
                        }
                        gcmRegId = gcm.register("YOUR_GCM_SENDER_ID");
                        Log.d(Constants.Log_TAG, "*****STEP1: REGISTERED DEVICE ON GCM*********");
                        // Runs on the worker thread, so the photo upload and the web call inside
                        // it can block.
                        boolean result = StoreRegistrationToCloud(UserRegistrationActivity.this,gcmRegId,latitude,longitude);

                        // The id is saved locally only after the server accepts it, so a failed
                        // attempt leaves no stored id and the check on the next launch tries
                        // again.
                        if (result) {
                            Log.d(Constants.Log_TAG, "*****STEP 2: REGISTERED GCM ON CLOUD*********");
                            StoreRegistrationId(UserRegistrationActivity.this, gcmRegId);

                            msg = "success";
                            // Both calls only start web requests; their callbacks fill the local
                            // tables later, after this task may already have returned.
                            UpdateUserChannels();
                            UpdateUserKeyWords();
                        } else {
                            msg = "Failed to register try again.";

                        }
                    } catch (IOException ex) {
                        // Covers failures of the GCM register call; network errors in
                        // StoreRegistrationToCloud are caught there and come back as false.
                        msg = "Error :" + ex.getMessage();
                        Log.d(Constants.Log_TAG, "Error in GCM " + msg);
                    }
                    return msg;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    progressDialog = ProgressDialog.show(mContext,
                            "Please wait...", "Registering");

                }

                @Override
                protected void onPostExecute(String msg) {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                    // Success leads to launchApp; on failure the user stays on this screen with
                    // the message shown.
                    if (msg != null && msg.equalsIgnoreCase("success")) {
                        launchApp();
                    } else {

                        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                    }
                    currentlyRegisteringGCM = false;

                }
            }.execute(null, null, null);
        }
    }

    private void UpdateUserChannels ()
    {
        // The device's ANDROID_ID is the only parameter the web service receives for the lookup.
        String androidDeviceID =Secure.getString(getApplicationContext().getContentResolver(),Secure.ANDROID_ID);
        String parameters = androidDeviceID;
        final ChannelWordsDbAdapter channelWordsDbAdapter = new ChannelWordsDbAdapter(this);


        WebServiceHandler ws = new WebServiceHandler();
        ws.getUserChannels(getApplicationContext(),parameters,new WebServiceHandler.OnResponseRecevied() {

            @Override
            public void onResponseReceived(String result) {
                // Any response that is empty or only the text "null" is ignored.
                if(!result.equals("null") && result.length()>0) {
                    Log.i(Constants.Log_TAG, "Completed work @ " + SystemClock.elapsedRealtime());


                    try{
                        // Strip escaping and surrounding quotes, then parse the JSON array
                        JSONObject jsonResp = new JSONObject();
                        // The response arrives as a JSON array wrapped in a quoted, escaped
                        // string, which is unwrapped and unescaped.
                        // Example: "[{\"Channel\":\"a,b\"}]" becomes [{"Channel":"a,b"}].
                        result = new JSONTokener(result).nextValue().toString();
                        JSONArray jsonArray = new JSONArray(result);

                        // Each element of the array is expected to be an object whose "Channel"
                        // value is a comma-separated list.
                        for (int i = 0; i < jsonArray.length(); i++ )
                        {
                            // Get the actual JSON object
                            JSONObject channelObject = jsonArray.getJSONObject(i);
                            String _Channel = "";
                            try{
                                // A missing or non-string key makes getString throw; the catch
                                // leaves _Channel as an empty string, so that entry is skipped and
                                // the loop goes on.
                                _Channel=String.valueOf(channelObject.getString("Channel"));

                            }catch(Exception e){
                                e.printStackTrace();

                            }
                            if(_Channel!=null && !_Channel.isEmpty()) {

                                // Tokens are not trimmed: "x,y,z" inserts three rows, while "x, y"
                                // inserts "x" and " y" with its leading space.
                                String[] tokens = _Channel.split(",");
                                for(String token : tokens) {
                                    final ChannelWords chnwords = new ChannelWords();
                                    chnwords.setChannelWord(token);

                                    channelWordsDbAdapter.InsertChannelWord(chnwords);
                                }


                            }

                            Log.d(Constants.Log_TAG, "Received: ");
                        }
                    }catch (JSONException e) {
                        e.printStackTrace();
                        Log.d(Constants.Log_TAG, "Error in getting data" + e.getMessage()+ e);
                    }
                }
            }

            // Errors are dropped without a message, so the channel table stays as it was.
            @Override
            public void onError(final String errTxt) {
            }
        });
    }

    /**
     * Same flow as UpdateUserChannels, but it reads the "Keyword" value of each entry and inserts
     * every comma-separated token into the block-word table.
     */
    private void UpdateUserKeyWords ()
    {
        String androidDeviceID =Secure.getString(getApplicationContext().getContentResolver(),Secure.ANDROID_ID);
        String parameters = androidDeviceID;
        final BlockWordsDbAdapter blockWordsDbAdapter = new BlockWordsDbAdapter(this);


        WebServiceHandler ws = new WebServiceHandler();
        ws.getUserKeyWords(getApplicationContext(),parameters,new WebServiceHandler.OnResponseRecevied() {

            @Override
            public void onResponseReceived(String result) {
                if(!result.equals("null") && result.length()>0) {
                    Log.i(Constants.Log_TAG, "Completed work @ " + SystemClock.elapsedRealtime());


                    try{
                        // Strip escaping and surrounding quotes, then parse the JSON array
                        JSONObject jsonResp = new JSONObject();
                        // This uses the same unwrapping as UpdateUserChannels.
                        result = new JSONTokener(result).nextValue().toString();
                        JSONArray jsonArray = new JSONArray(result);

                        for (int i = 0; i < jsonArray.length(); i++ )
                        {
                            // Get the actual JSON object
                            JSONObject keywordObject = jsonArray.getJSONObject(i);
                            String _Keyword = "";
                            try{
                                // As with channels, a missing key leaves _Keyword empty and the
                                // entry is skipped.
                                _Keyword=String.valueOf(keywordObject.getString("Keyword"));

                            }catch(Exception e){
                                e.printStackTrace();

                            }

                            if(_Keyword!=null && !_Keyword.isEmpty()) {

                                // Each token becomes its own BlockWords row without trimming; for
                                // example "p,q" inserts two rows.
                                String[] tokens = _Keyword.split(",");
                                for(String token : tokens) {
                                    final BlockWords blckwords = new BlockWords();
                                    blckwords.setBlockWord(token);

                                    blockWordsDbAdapter.InsertBlockWord(blckwords);
                                }
                            }

                            Log.d(Constants.Log_TAG, "Received: ");
                        }
                    }catch (JSONException e) {
                        e.printStackTrace();
                        Log.d(Constants.Log_TAG, "Error in getting data" + e.getMessage()+ e);
                    }
                }
            }

            @Override
            public void onError(final String errTxt) {
            }
        });
    }


    /**
     * Returns true only when Build.MANUFACTURER is exactly "unknown".
     */
    public boolean isEmulator()
    {
        return android.os.Build.MANUFACTURER.equals("unknown");
    }


    /**
     * Builds a new GPSTracker; when it cannot get a location it shows the settings prompt and
     * returns false, so setCurrentLocation leaves both coordinates untouched.
     */
    private boolean CheckGPSIsOn()
    {
        gps = new GPSTracker(this);
        if(gps.canGetLocation()){

        }else{
            // can't get location
            // GPS or Network is not enabled
            // Ask user to enable GPS/network in settings
            gps.showSettingsAlert();
            return false;
        }
        return true;

    }
    /**
     * Throws a NullPointerException with a fixed message when reference is null, and otherwise has
     * no effect.
     */
    private void checkNotNull(Object reference, String name) {
        if (reference == null) {
            throw new NullPointerException("SenderId is Null");
        }
    }


    /**
     * Called from the registration task's worker thread. The photo is uploaded before the details
     * are sent so that its server path can go with them. An upload result of "-1" aborts the
     * registration with false, and the toast is posted to the UI thread because this thread cannot
     * show one.
     */
    public boolean StoreRegistrationToCloud(Context context, String RegId , double latitude, double longitude) {

        WebServiceHandler ws = new WebServiceHandler();

        try {

            if(bitmap != null) {
                photopath = ws.uploadFile(bitmap, mContext);

                if(photopath.equals("-1")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, getString(R.string.image_upload_error), Toast.LENGTH_SHORT).show();
                        }
                    });
                    Log.d(Constants.Log_TAG, "--------ERROR. IMAGE COULD NOT BE UPLOADED--------------");
                    return false;
                }
                // Removes every double quote from the upload response; for example a response of
                // "\"p.jpg\"" becomes p.jpg.
                photopath = photopath.replaceAll("\"", "");
            }
            else{
                photopath = "";
            }



            // Sends the name as typed, together with the stored photo path, which is empty when no
            // photo was chosen.
            boolean result = ws.StoreRegistrationToCloud(context,RegId,latitude,longitude, editTextName.getText().toString(),photopath);
            Log.d(Constants.Log_TAG, "result: " + result);

            return result;




        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            Log.d(Constants.Log_TAG, "Failed to register GCM id on Cloud.");
        } catch (UnknownHostException e) {
            e.printStackTrace();
            Log.d(Constants.Log_TAG, "Failed to register GCM id on Cloud.");
        } catch (SocketException e) {
            e.printStackTrace();
            Log.d(Constants.Log_TAG, "Failed to register GCM id on Cloud.");
        }
        return false;
    }



    /**
     * Builds a JSON body with device id, OS version, platform, location, location order, GCM id
     * and name, then posts it to the Register endpoint through AQuery. accumulate on a key not yet
     * present behaves like put.
     */
    private void registerUser() {
        final AQuery aQuery = new AQuery(mContext);
        final JSONObject json = new JSONObject();

        try {
            String android_id = Secure.getString(
                    mContext.getContentResolver(), Secure.ANDROID_ID);


            String android_version = Build.VERSION.RELEASE;

            json.accumulate("DeviceId", android_id);
            json.accumulate("Version", android_version);
            json.accumulate("Platform", "Android");
            json.accumulate("Latitude", latitude);
            json.accumulate("Longitude", longitude);
            json.accumulate("LocationOrder", Constants.LOCATION_ORDER);
            json.accumulate("GCMRegID", gcmRegId);
            json.accumulate("UserName", editTextName.getText().toString());

        } catch (final JSONException e) {
            e.printStackTrace();
        }

        Log.d(Constants.Log_TAG, "*****STEP1: REGISTERED DEVICE ON GCM*********");
        final String url = Constants.WEB_SERVICE_URL + "Register";


        // With a photo, the upload runs on a plain thread and the post is sent from the UI thread
        // afterwards. If the upload returns "-1" the path becomes empty and registration goes on
        // without a picture, unlike StoreRegistrationToCloud, which stops.
        if(bitmap != null) {
            final WebServiceHandler ws = new WebServiceHandler();
            new Thread(new Runnable() {
                public void run() {
                    photopath = ws.uploadFile(bitmap, mContext);
                    if(photopath.equals("-1")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, getString(R.string.image_upload_error), Toast.LENGTH_SHORT).show();
                            }
                        });
                        Log.d(Constants.Log_TAG, "--------ERROR. IMAGE COULD NOT BE UPLOADED--------------");
                        photopath = "";
                    }
                    photopath = photopath.replaceAll("\"", "");
                    try {
                        json.accumulate("ProfilePic", photopath);
                    }catch(Exception ex){

                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            aQuery.post(url, json,
                                    String.class, new AjaxCallback<String>() {
                                        @Override
                                        public void callback(String url, String object,
                                                             AjaxStatus status) {
                                            super.callback(url, object, status);
                                            if (progressDialog != null) {
                                                progressDialog.cancel();
                                            }
                                            // A null response means the post failed; the user
                                            // stays on this screen and only the progress dialog is
                                            // closed.
                                            if (object != null) {
                                                launchApp();
                                            }
                                        }
                                    });
                        }
                    });
                }
            }).start();

        }
        else{
            // Without a photo, the body has no ProfilePic key and is posted straight away.
            aQuery.post(url, json,
                    String.class, new AjaxCallback<String>() {
                        @Override
                        public void callback(String url, String object,
                                             AjaxStatus status) {
                            super.callback(url, object, status);
                            if (progressDialog != null) {
                                progressDialog.cancel();
                            }
                            if (object != null) {
                                launchApp();
                            }
                        }
                    });
        }



    }

    /**
     * Returns an empty string in two cases: no id is stored, or the version code stored with the
     * id differs from the current one. For example, a stored 4 against a current 5 cancels the GPS
     * alarm and returns empty, which forces a new registration. The default of Integer.MIN_VALUE
     * makes an id stored without a version count as changed. The stale id stays in preferences
     * until StoreRegistrationId overwrites it.
     */
    private String getGCMRegistrationId(Context context) {
        final SharedPreferences prefs = getSharedPreferences(
                Constants.SHARED_PREFERENCES, MODE_PRIVATE);
        String registrationId = prefs.getString(Constants.PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.d(Constants.Log_TAG, "GCM Registration not found.");
            registrationId="";
        } else {
            int registeredVersion = prefs.getInt("PROPERTY_VERSION", Integer.MIN_VALUE);
            int currentVersion = getAppVersion(context);
            if (registeredVersion != currentVersion) {
                Log.d("App version changed.", "App version changed.");
                Log.d(Constants.Log_TAG, "registeredVersion >>>> : " + registeredVersion);
                Log.d(Constants.Log_TAG, "currentVersion >>>> : " + currentVersion);
                cancelAlarmManager();
                registrationId = "";
            }
        }
        return registrationId;
    }

    /**
     * Rebuilds the same PendingIntent as startAlarmManager so that cancel matches it. It also
     * clears the tracking flag with apply, and the in-memory preferences show the new value at
     * once to the setupGPSScheduler call that follows.
     */
    private void cancelAlarmManager() {

        Log.d(Constants.Log_TAG, "TEST APP: Existing GPS Tracker Alarm cancelled.");

        Context context = getBaseContext();
        Intent gpsTrackerIntent = new Intent(context, GPSScheduler.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, gpsTrackerIntent, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        currentlyTracking = false;
        SharedPreferences sharedPreferences = getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("currentlyTracking", false);
        editor.apply();
    }

    /**
     * The package looked up is this app's own, so NameNotFoundException is not expected; if it
     * occurs it is rethrown unchecked.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    /**
     * Stores the id and the current version code together, because getGCMRegistrationId accepts
     * the id only when both match. commit blocks, which is acceptable here because this runs on
     * the registration task's worker thread.
     */
    private void StoreRegistrationId(Context context, String gcmRegId) {
        final SharedPreferences prefs = getGCMPreferences();
        int appVersion = getAppVersion(context);

        Log.d(Constants.Log_TAG, "STORING REGISTERED DEVICE: " + gcmRegId);
        Log.d(Constants.Log_TAG, "STORING APP VERSION: " + appVersion);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Constants.PROPERTY_REG_ID, gcmRegId);
        editor.putInt("PROPERTY_VERSION", appVersion);
        editor.commit();

        Log.d(Constants.Log_TAG, "STEP 3: RECORDED GCM ID LOCALLY.");
    }

    /**
     * This is the same preferences file that holds the tracking flags and the launch defaults.
     */
    private SharedPreferences getGCMPreferences() {
        return getSharedPreferences(Constants.SHARED_PREFERENCES,
                Context.MODE_PRIVATE);
    }

    /**
     * Creates a second GPSTracker after the check succeeds and copies its coordinates into the
     * fields used by registration.
     */
    private void setCurrentLocation() {
        if(CheckGPSIsOn()) {
            gps = new GPSTracker(this);
            latitude = gps.getLatitude();
            longitude = gps.getLongitude();
            Log.d("n0w", " " + latitude);
            Log.d("n0w", "Current Longitude: " + longitude);
        }
    }

    private void takeCameraPhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The file name is "IMG_" followed by a yyyyMMdd_HHmmss timestamp and ".jpg"; it goes in
        // external storage when that is mounted and in the app's files directory otherwise.
        final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date());
        final String imageFileName = "IMG_" + timeStamp + ".jpg";
        final File mFileTemp;
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mFileTemp = new File(Environment.getExternalStorageDirectory(),
                    imageFileName);
        } else {
            mFileTemp = new File(mContext.getFilesDir(), imageFileName);
        }
        if (mFileTemp != null) {
            // The camera app writes the full-size image to this file, so onActivityResult only has
            // to decode it.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFileTemp));
            // onActivityResult reads imageFilePath back to locate the captured image.
            imageFilePath = mFileTemp.getAbsolutePath();
        }
        startActivityForResult(intent, TAKE_PICTURE);
    }

    private void takeGalleryPhoto() {
        final Intent intent = new Intent(Intent.ACTION_PICK);
        final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date());
        final String imageFileName = "IMG_" + timeStamp + ".jpg";
        final File mFileTemp;
        final String state = Environment.getExternalStorageState();
        // The path logic matches the camera's; this file receives a copy of whatever content the
        // user picks.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mFileTemp = new File(Environment.getExternalStorageDirectory(),
                    imageFileName);
        } else {
            mFileTemp = new File(mContext.getFilesDir(), imageFileName);
        }
        if (mFileTemp != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFileTemp));
            imageFilePath = mFileTemp.getAbsolutePath();
        }
        intent.setType("image/*");
        // setAction replaces ACTION_PICK, so the chooser lists GET_CONTENT handlers. The imageFilePath
        // set above becomes the copy target in onActivityResult.
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"),
                PICK_PICTURE);
    }

    /**
     * Reads in 1024-byte chunks until read returns -1, writing only the bytes actually read so a
     * short final chunk is not padded. It does not close either stream; the caller does that.
     */
    public static void copyStream(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as a cancelled pick, are ignored, so any earlier
        // photo and bitmap remain.
        if (requestCode == TAKE_PICTURE && resultCode == RESULT_OK) {
            try {
                setOptimizedPhoto(imageFilePath, mThumbnailImageView);
            } catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        if (requestCode == PICK_PICTURE && resultCode == RESULT_OK) {
            try {
                final File mFileTemp = new File(imageFilePath);
                // The picked content is opened through its content URI and copied into
                // imageFilePath, so the same file-based decoding serves both sources.
                InputStream inputStream = mContext.getContentResolver()
                        .openInputStream(data.getData());
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(
                            mFileTemp);
                    try {
                        copyStream(inputStream, fileOutputStream);
                    } finally {
                        // The nested finally blocks close the output stream and then the input
                        // stream, even when the copy fails.
                        fileOutputStream.close();
                    }
                } finally {
                    inputStream.close();
                }
                setOptimizedPhoto(imageFilePath, mThumbnailImageView);

            } catch (OutOfMemoryError e) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Decodes the file scaled to fit within 300 by 300 using FIT, keeps the result in the bitmap
     * field that registration uploads, and shows it as the thumbnail.
     */
    private void setOptimizedPhoto(String imagePath, ImageView imageView) {


        ScalingUtilities.decodeFile(imagePath, 300, 300, ScalingUtilities.ScalingLogic.FIT);

        bitmap = ScalingUtilities.decodeFile(imagePath, 300, 300, ScalingUtilities.ScalingLogic.FIT);

        imageView.setImageBitmap(bitmap);
    }

}
