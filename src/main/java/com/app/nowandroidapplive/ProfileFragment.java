/*
 * Runs the profile screen, where the user edits a display name and photo and saves them to the
 * server. When the host activity is ready, the screen takes one location fix, checks the stored
 * GCM registration, and fills the name and photo from preferences. Tapping the upload text opens a
 * camera/gallery dialog. The picked image is decoded into the bitmap field. The save action item
 * checks name, location and network, then runs a background task: it registers with GCM, uploads
 * the bitmap if one exists, and sends the id, coordinates, name and photo path to the server. On
 * success it stores the name and path in preferences and leaves the screen.
 */
package com.app.nowandroidapplive;

import android.app.Activity;
import android.app.Dialog;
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
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.app.nowandroidapplive.location.GPSTracker;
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

/**
 * Fragment whose fields carry state between the dialog, the activity-result callbacks and the save
 * task, so they must be filled in the order those steps run.
 */
public class ProfileFragment extends Fragment {

	MainActivity mainActivity;
	private boolean currentlyTracking;
	GPSTracker gps;
	private boolean currentlyRegisteringGCM;
	/**
	 * Static and public, so the value outlives this fragment; it is overwritten by
	 * GCMRegistrationCheck and again by the save task with a fresh registration.
	 */
	public static String gcmRegId;
	GoogleCloudMessaging gcm;
	private ProgressDialog progressDialog;
	/**
	 * Stays null until a photo is taken or picked; StoreRegistrationToCloud uploads only when it
	 * is non-null.
	 */
	private Bitmap bitmap;
	/**
	 * Set by StoreRegistrationToCloud on the background thread and read by onPostExecute to store
	 * it in preferences, so it holds the path actually sent to the server.
	 */
	String photopath;
	/**
	 * Absolute path of the temp image file, written before a picker is launched and read back in
	 * onActivityResult.
	 */
	private String imageFilePath;
	private ImageView imageView;
	/**
	 * Request codes that let onActivityResult tell a camera result from a gallery result.
	 */
	private final int TAKE_PICTURE = 1;
	private final int PICK_PICTURE = 2;
	EditText edituserName;
	private TextView textViewUpload;
	/**
	 * Kept as a field so the click handlers can cancel it and a new tap can close a dialog that is
	 * still open.
	 */
	Dialog dialog;

	public ProfileFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_profile, container,
				false);
		return rootView;
	}

	/**
	 * Both stay 0.0 unless setCurrentLocation reads a real fix, and the save action refuses to run
	 * while either is 0.0.
	 */
	double latitude, longitude;

	/**
	 * Reads the tracker once, when the activity is created; the coordinates are not refreshed
	 * later, so a save uses this first fix.
	 */
	private void setCurrentLocation() {
		gps = new GPSTracker(mainActivity);
		latitude = gps.getLatitude();
		longitude = gps.getLongitude();
		Log.d("n0w", " " + latitude);
		Log.d("n0w", "Current Longitude: " + longitude);
	}

	/**
	 * Checks whether the device already has a stored GCM registration id.
	 */

	private void GCMRegistrationCheck() {
		// Set here and cleared only in the save task's onPostExecute.
		currentlyRegisteringGCM = true;
		gcm = GoogleCloudMessaging.getInstance(mainActivity);
		// Gets an empty string both when no id is stored and when it was stored under another app
		// version, so both cases log as not registered.
		gcmRegId = getGCMRegistrationId(mainActivity);
		if (gcmRegId.isEmpty()) {
			Log.d(Constants.Log_TAG, "*****REGISTERING DEVICE ON GCM*********"
					+ gcmRegId);
		} else {
			Log.d(Constants.Log_TAG, "Device already registered on GCM.");
		}
	}

	/** Returns the version code of the installed application. */
	private static int getAppVersion(Context context) {
		// Package lookup by the app's own name; the versionCode it returns is compared against the
		// stored version in getGCMRegistrationId.
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package should always be found, so the checked exception becomes an
			// unchecked one instead of forcing callers to handle it.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/** Method to get GCM Registration ID. */

	private String getGCMRegistrationId(Context context) {
		// Reads preferences through mainActivity rather than the context argument, so mainActivity
		// must be assigned before this is called.
		SharedPreferences prefs = mainActivity.getSharedPreferences(
				Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		String registrationId = prefs.getString(Constants.PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.d(Constants.Log_TAG, "GCM Registration not found.");
			return "";
		}
		// A registration id stored by another app version is treated as
		// missing.
		int registeredVersion = prefs.getInt("PROPERTY_VERSION",
				Integer.MIN_VALUE);
		// For example, an id saved under version 3 is discarded after an update to version 4; a
		// missing version key reads as Integer.MIN_VALUE, which does not equal the installed code.
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.d("App version changed.", "App version changed.");
			Log.d(Constants.Log_TAG, "registeredVersion >>>> : " + registeredVersion);
			Log.d(Constants.Log_TAG, "currentVersion >>>> : " + currentVersion);
			return "";
		}
		return registrationId;
	}

	// Dialog for choosing the photo source (camera or gallery).
	public void createDialog() {
		dialog = new Dialog(mainActivity);
		// Window features must be requested before content is set, so this call has to stay ahead
		// of setContentView.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.WHITE));
		dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		dialog.getWindow().setContentView(R.layout.pop_up_media_pic);
		// The views are found on the dialog only after its layout is set; before that,
		// findViewById would return null.
		ImageView img_cross = (ImageView) dialog.findViewById(R.id.cross);

		img_cross.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		ImageView img_pick_camera = (ImageView) dialog
				.findViewById(R.id.pick_camera);

		img_pick_camera.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is closed first so it is not left on screen behind the camera app.
				dialog.cancel();
				takeCameraPhoto();
			}
		});

		ImageView img_pick_gallary = (ImageView) dialog
				.findViewById(R.id.pick_gallary);

		img_pick_gallary.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.cancel();
				takeGalleryPhoto();
			}
		});

		dialog.show();

	}

	/**
	 * Called from the save task's doInBackground, so it runs off the UI thread. It returns true
	 * only when the server call reports success, and false on an upload error or a network
	 * exception.
	 */
	public boolean StoreRegistrationToCloud(final Context context,
			String gcmRegId, double latitude, double longitude) {

		WebServiceHandler ws = new WebServiceHandler();
		try {
			if (bitmap != null) {
				// The upload result is a path string, or "-1" when the image could not be
				// uploaded, in which case the profile is not sent at all.
				photopath = ws.uploadFile(bitmap, mainActivity);
				if (photopath.equals("-1")) {
					// an error has occured
					final String uploadError = getString(R.string.image_upload_error);
					// this runs on a background thread, so the toast goes to the UI thread
					mainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mainActivity, uploadError,
									Toast.LENGTH_SHORT).show();
						}
					});
					Log.d(Constants.Log_TAG,
							"--------ERROR. IMAGE COULD NOT BE UPLOADED--------------");
					return false;
				}
				// Strips every double quote from the response, so a reply like "img/a.jpg" wrapped
				// in quotes becomes img/a.jpg.
				photopath = photopath.replaceAll("\"", "");
			} else {
				// Without a new photo, the stored path is reused only if it contains "http";
				// otherwise an empty path is sent.
				String tempPath = Utils.getStorePrefrence(getActivity(),
						Constants.USERPHOTOPATH);
				if (tempPath != null && tempPath.contains("http")) {

					photopath = tempPath;
				} else {
					photopath = "";
				}
			}

			// The name is read from the text field here, on the background thread, at the moment
			// of sending.
			boolean result = ws.StoreRegistrationToCloud(context, gcmRegId,
					latitude, longitude, edituserName.getText().toString(),
					photopath);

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

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// The menu items come from the activity's menu. Every one is hidden except the
		// blocked-words item, which this screen uses as its save button.
		final MenuItem add_message_bar = menu.findItem(R.id.action_add_message_bar);
		add_message_bar.setVisible(false);
		final MenuItem action_post_message_bar = menu.findItem(R.id.action_post_message_bar);
		action_post_message_bar.setVisible(false);
		final MenuItem action_post_message_bar_blackList = menu.findItem(R.id.action_post_blocked_words);
		action_post_message_bar_blackList.setVisible(true);
		final MenuItem empty = menu.findItem(R.id.empty);
		empty.setVisible(false);
		final MenuItem action_settings = menu.findItem(R.id.action_settings);
		action_settings.setVisible(false);

		// An item with an action view receives the click on that view, so the click is routed by
		// hand into onOptionsItemSelected.
		action_post_message_bar_blackList.getActionView().setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						onOptionsItemSelected(action_post_message_bar_blackList);

					}
				});
		super.onCreateOptionsMenu(menu, inflater);

	}

	
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean val = true;
        switch (item.getItemId()) {
            case R.id.action_post_blocked_words:
                // Checks run in order: a non-empty name, a non-zero location, network, then an
                // enabled name field; the first one that fails shows its toast and stops the save.
                if (edituserName.getText().length() != 0) {
                	Utils.HideKeyboard(mainActivity, edituserName);
                    // Compares the text form, so a coordinate of exactly 0.0 (the default when no
                    // fix was read) blocks the save; both coordinates must be non-zero.
                    if (!String.valueOf(latitude).equals("0.0")
                            && !String.valueOf(longitude).equals("0.0")) {
                        if (Utils
                                .isNetworkAvailable(mainActivity)) {
                            // When the field is disabled nothing is sent and no message is shown.
                            if (edituserName.isEnabled()) {
                                new AsyncTask<Void, Void, String>() {
                                    // Local to the task; it shadows the fragment's progressDialog
                                    // field.
                                    ProgressDialog progressDialog;

                                    @Override
                                    protected String doInBackground(
                                            Void... params) {
                                        String msg = "";
                                        try {
                                            if (gcm == null) {
                                                gcm = GoogleCloudMessaging
                                                        .getInstance(mainActivity);
                                            }
                                            // register blocks on the network, which is why it runs
                                            // in doInBackground; its IOException becomes an error
                                            // message instead of failing the task.
                                            gcmRegId = gcm
                                                    .register("YOUR_GCM_SENDER_ID");
                                            // The profile is sent only after GCM registration
                                            // succeeds, because the new id is part of the request.
                                            Log.d(Constants.Log_TAG,
                                                    "*****STEP1: REGISTERED DEVICE ON GCM*********");
                                            // Store registration id on cloud
                                            if (StoreRegistrationToCloud(
                                                    mainActivity, gcmRegId,
                                                    latitude, longitude)) {
                                                Log.d(Constants.Log_TAG,
                                                        "*****STEP 2: REGISTERED GCM ON CLOUD*********");
                                                msg = "success";
                                            } else {
                                                msg = "Failed to update try again.";
                                            }
                                        } catch (IOException ex) {
                                            msg = "Error :" + ex.getMessage();
                                            Log.d(Constants.Log_TAG,
                                                    "Error in GCM " + msg);
                                        }
                                        return msg;
                                    }

                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                        // Runs on the UI thread before doInBackground starts, so
                                        // the dialog is up for the whole network exchange.
                                        progressDialog = ProgressDialog.show(
                                                mainActivity,
                                                "Please wait...",
                                                "Updating");
                                    }

                                    @Override
                                    protected void onPostExecute(String msg) {
                                        if (progressDialog != null) {
                                            progressDialog.cancel();
                                        }
                                        // if the message on webservice is
                                        // "success"
                                        if (msg != null
                                                && msg.equalsIgnoreCase("success")) {
                                            // Preferences are updated only on success, so a failed
                                            // save leaves the previous name and photo path in
                                            // place.
                                            Utils.StorePrefrence(
                                                    mainActivity,
                                                    Constants.USERNAME,
                                                    edituserName.getText()
                                                            .toString());
                                            Utils.StorePrefrence(
                                                    mainActivity,
                                                    Constants.USERPHOTOPATH,
                                                    photopath);
                                            // Leaves the profile screen immediately after a
                                            // successful save.
                                            mainActivity
                                                    .getSupportFragmentManager()
                                                    .popBackStackImmediate();
                                            Toast.makeText(
                                                    mainActivity,
                                                    "Profile Updated",
                                                    Toast.LENGTH_LONG)
                                                    .show();
                                        } else { // if the message on webservice
                                            // is not "success"
                                            Toast.makeText(
                                                    mainActivity,
                                                    msg,
                                                    Toast.LENGTH_SHORT)
                                                    .show();
                                        }
                                        // Cleared on success and on failure alike.
                                        currentlyRegisteringGCM = false;
                                    }
                                }.execute(null, null, null);
                            }
                        } else {
                            Toast.makeText(
                                    mainActivity,
                                    getString(R.string.net_not_available),
                                    Toast.LENGTH_SHORT).show();
                        }

                    } else {

                        Toast.makeText(
                                mainActivity,
                                getString(R.string.loc_not_available),
                                Toast.LENGTH_SHORT).show();

                    }
                } else {
                    Toast.makeText(getActivity(),
                            R.string.name_msg_validation_error,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                // Any other item goes to the default handling, and its result becomes the return
                // value.
                val = super.onOptionsItemSelected(item);
                break;
        }
        return val;
    }


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without this call onCreateOptionsMenu is never invoked and the save item stays hidden.
		setHasOptionsMenu(true);
		// Every other step here and in the handlers uses mainActivity, so it is assigned before
		// the location and GCM checks.
		mainActivity = (MainActivity) getActivity();
		setCurrentLocation();
		GCMRegistrationCheck();
		Utils.ActionBarIconAndText(mainActivity, R.string.heading_profile, true, R.drawable.add_message);
		String username = Utils.getStorePrefrence(getActivity(),
				Constants.USERNAME);
		// This local shadows the photopath field, so the field stays unset until a save fills it.
		String photopath = Utils.getStorePrefrence(getActivity(),
				Constants.USERPHOTOPATH);
		imageView = (ImageView) getView().findViewById(R.id.imageViewPic);
		// Shown until the stored photo loads, and kept if no photo path is stored.
		imageView.setImageResource(R.drawable.dummy_big);
		textViewUpload = (TextView) getView().findViewById(R.id.textViewUpload);
		edituserName = (EditText) getView().findViewById(R.id.textViewName);
		edituserName.setText(username);
		if (photopath != null) {

			AQuery aQuery = new AQuery(getActivity());
			// Loads the stored photo with no memory cache, with the file cache on and no target
			// width, and falls back to the placeholder drawable if loading fails.
			aQuery.id(imageView).image(photopath, false, true, 0,
					R.drawable.dummy_big, new BitmapAjaxCallback() {

						@Override
						protected void callback(String url, ImageView iv,
								Bitmap bm, AjaxStatus status) {

							super.callback(url, iv, bm, status);

						}
					});

		}
		textViewUpload.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any dialog still open is closed before a new one is built, so only one is on
				// screen.
				if (dialog != null) {

					dialog.cancel();
				}
				if (textViewUpload.getVisibility() == View.VISIBLE) {
					createDialog();
				}
			}
		});

	}

	private void takeCameraPhoto() {

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The second-resolution stamp keeps names distinct; two captures within the same second
		// would reuse one file name.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		String imageFileName = "IMG_" + timeStamp + ".jpg";
		File mFileTemp;
		String state = Environment.getExternalStorageState();

		// Writes to external storage when it is mounted, and to the app's private files directory
		// otherwise.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mFileTemp = new File(Environment.getExternalStorageDirectory(),
					imageFileName);
		} else {
			mFileTemp = new File(mainActivity.getFilesDir(), imageFileName);
		}
		if (mFileTemp != null) {
			// The camera app writes the full-size image to this file instead of returning it in
			// the result intent.
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(mFileTemp));
			// onActivityResult reads it back for both request codes.
			imageFilePath = mFileTemp.getAbsolutePath();
		}
		// The result comes back through onActivityResult with TAKE_PICTURE.
		startActivityForResult(intent, TAKE_PICTURE);
	}

	/**
	 * Prepares the same kind of temp file as the camera path; onActivityResult copies the chosen
	 * image into it.
	 */
	private void takeGalleryPhoto() {

		Intent intent = new Intent(Intent.ACTION_PICK);
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		String imageFileName = "IMG_" + timeStamp + ".jpg";
		File mFileTemp;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mFileTemp = new File(Environment.getExternalStorageDirectory(),
					imageFileName);
		} else {
			mFileTemp = new File(mainActivity.getFilesDir(), imageFileName);
		}
		if (mFileTemp != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(mFileTemp));
			imageFilePath = mFileTemp.getAbsolutePath();
		}

		intent.setType("image/*");

		// This replaces the ACTION_PICK given to the constructor, so the chooser is built for
		// ACTION_GET_CONTENT.
		intent.setAction(Intent.ACTION_GET_CONTENT);

		startActivityForResult(Intent.createChooser(intent, "Select Picture"),
				PICK_PICTURE);
	}

	/**
	 * Copies until read returns -1, writing only the bytes actually read; for instance, a
	 * 2500-byte stream that fills the buffer each time is written as 1024, 1024 and 452 bytes.
	 * Neither stream is closed here; the caller owns both.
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The camera app wrote the picture to the file whose path is in imageFilePath.
		if (requestCode == TAKE_PICTURE && resultCode == Activity.RESULT_OK) {
			try {
				// Decodes the file the camera wrote and shows it; any failure, such as a missing
				// file, is shown as a toast.
				setOptimizedPhoto(imageFilePath, imageView);
			} catch (Exception e) {
				Toast.makeText(mainActivity, e.getMessage(), Toast.LENGTH_SHORT)
						.show();
			}
		}

		if (requestCode == PICK_PICTURE && resultCode == Activity.RESULT_OK) {
			try {
				// copy the picked image into the temp file prepared in takeGalleryPhoto
				File mFileTemp = new File(imageFilePath);
				
				// The picked image arrives as a content URI, so it is read through the content
				// resolver and copied into the local temp file that the decoder can open by path.
				InputStream in = mainActivity.getContentResolver().openInputStream(data.getData());
				try {
					FileOutputStream fileout = new FileOutputStream(mFileTemp);
					try {
						copyStream(in, fileout);
					} finally {
						// The nested finally blocks close the output stream, then the input
						// stream, even when the copy fails.
						fileout.close();
					}
				} finally {
					in.close();
				}
				// Decodes from the local copy, not from the original content URI.
				setOptimizedPhoto(imageFilePath, imageView);
			} catch (OutOfMemoryError e) {
				Toast.makeText(mainActivity, e.toString(), Toast.LENGTH_SHORT).show();
			}

			catch (Exception e1) {
				Toast.makeText(mainActivity, e1.toString(), Toast.LENGTH_SHORT).show();
			}

		}

	}


	/**
	 * Decodes the image at imagePath against a 300 by 300 target with the FIT logic and shows the
	 * result in the given view.
	 */
	private void setOptimizedPhoto(String imagePath, ImageView imageView) {
		Bitmap unscaledBitmap = ScalingUtilities.decodeFile(imagePath, 300,
				300, ScalingUtilities.ScalingLogic.FIT);
		// This field keeps the decoded image, so the next save uploads this photo instead of
		// reusing the stored path.
		bitmap = ScalingUtilities.decodeFile(imagePath, 300, 300,
				ScalingUtilities.ScalingLogic.FIT);
		imageView.setImageBitmap(bitmap);
	}

}
