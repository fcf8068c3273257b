/*
 * A screen for composing a message with a tag, text, optional channel and optional photo or video,
 * then posting it to a web service tagged with the device's location. Building the view wires the
 * widgets, reads the current location, fills the channel spinner from the local database and hooks
 * the camera, title and channel buttons. A capture sets photoCaptured, bitmap and, for video,
 * mediaFile, and records capture coordinates when the camera returns. The post menu action checks
 * the tag, location and network, then HttpAsyncTask uploads media first and the message last. On
 * success the fragment pops itself off the back stack, and onResume repeats that pop if it becomes
 * visible again.
 */
package com.app.nowandroidapplive;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Video.Thumbnails;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.app.nowandroidapplive.dbhelper.ChannelWordsDbAdapter;
import com.app.nowandroidapplive.location.GPSTracker;
import com.app.nowandroidapplive.model.Message;
import com.app.nowandroidapplive.utils.Constants;
import com.app.nowandroidapplive.utils.EditTextErrorFixed;
import com.app.nowandroidapplive.utils.MessageBox;
import com.app.nowandroidapplive.utils.Utils;
import com.app.nowandroidapplive.ws.WebServiceHandler;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AddMessageFragment extends Fragment {
	EditTextErrorFixed txtTagName, txtMessage;
	ToggleButton btntogglelocation;
	Spinner spinnerChannel;
	Button btnChannelAdd;
	MainActivity mainActivity;
	private View view;
	private ImageView mThumbnailImageView;
	private static final int REQUEST_TAKE_PHOTO = 1;
	private static final int REQUEST_TAKE_VIDEO = 2;
	private ProgressDialog progressDialog;
	/**
	 * Current coordinates come from checkGPS, and capture coordinates from checkGPSforPic; both
	 * pairs start at 0.0, which the post path treats as "no location".
	 */
	double latitude, longitude, piclatitude, piclongitude;
	GPSTracker gps;
	Bitmap bitmap;
	/**
	 * Set by either kind of capture; it decides whether HttpAsyncTask uploads any media before
	 * posting.
	 */
	boolean photoCaptured = false;
	Dialog dialog;
	/**
	 * Non-null only when the latest capture was a video; a photo capture resets it so the upload
	 * switches to the photo.
	 */
	File mediaFile;
	File videoFile;
	private int MEDIATYPE;

	/** List of channel words loaded from the db */
	private List<String> lstChannelWords = null;
	private ChannelWordsDbAdapter channelWordsDbAdapter;
	/**
	 * Becomes true after a successful post so that onResume removes this screen if it comes back
	 * into view.
	 */
	boolean messagePost;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// InitializeComponents must run first because it assigns mainActivity and the widgets that
		// every later setup step uses.
		view = inflater.inflate(R.layout.fragment_add_message, container, false);
		InitializeComponents();
		checkGPS();
		HandleCameraClick();
		HandleActionBarTitle();
		LoadChannelWords();
		HandleChannelClick();
		
	
		return view;
	}

	/**
	 * Opens the camera to record a video.
	 */
	private void captureVideo() {
		MEDIATYPE = REQUEST_TAKE_VIDEO;

		// The recording always goes to the same file on external storage, so each new video
		// overwrites the last one.
		videoFile = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/myvideo.mp4");
		// Only asks the JVM to remove the file on normal termination; the file stays in place
		// while the upload needs it.
		videoFile.deleteOnExit();
		
		Uri videoUri = Uri.fromFile(videoFile);
		// low video quality, size limited to 10 MB
		long maxVideoSize = 1024 * 1024 * 10;
		Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		// An output URI is given, so the camera app writes the recording to videoFile and
		// onActivityResult reads it from there.
		cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
		cameraIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, maxVideoSize);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
		startActivityForResult(cameraIntent, REQUEST_TAKE_VIDEO);

	}

	/**
	 * Works like checkGPS but stores the reading in piclatitude and piclongitude, which
	 * HttpAsyncTask prefers when media was uploaded.
	 */
	private boolean checkGPSforPic() {
		gps = new GPSTracker(mainActivity);
		if (gps.canGetLocation()) {
			setCurrentLocationforPic();
			return true;
		}
		// GPS not enabled or not working properly.
		else {
			MessageBox.showGPSAlertYesNo(getActivity(), getString(R.string.gps_alert_title),getString(R.string.gps_alert_content));
								
			return false;
		}
	}

	private void setCurrentLocationforPic() {
		piclatitude = gps.getLatitude();
		piclongitude = gps.getLongitude();
	}

	/**
	 * Check if GPS is enabled
	 */
	private boolean checkGPS() {
		// A fresh tracker is built on every call, so each check reflects the provider state at
		// that moment.
		gps = new GPSTracker(mainActivity);
		if (gps.canGetLocation()) {
			setCurrentLocation();
			return true;
		}
		// GPS not enabled or not working properly.
		else {
			MessageBox.showGPSAlertYesNo(getActivity(), getString(R.string.gps_alert_title),getString(R.string.gps_alert_content));
					
			return false;
		}
	}

	/**
	 * Get the current latitude and longitude.
	 */
	private void setCurrentLocation() {
		latitude = gps.getLatitude();
		longitude = gps.getLongitude();
		Log.d("n0w", "Current Latitude: " + latitude);
		Log.d("n0w", "Current Longitude: " + longitude);
	}

	private void HandleChannelClick() {
		btnChannelAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddChannelWordFragment addChannelWordFragment = new AddChannelWordFragment();
				AddFragmentToStack(addChannelWordFragment, Constants.ADD_CHANNEL_WORDS_FRAGMENT);
			}
		});
	}
	
	
	public void AddFragmentToStack(Fragment newFragment, String tag){
        // Replacing the container and adding to the back stack lets the Back key return to this
        // compose screen.
        FragmentTransaction ft = mainActivity.getSupportFragmentManager().beginTransaction();
        // Replace whatever is in the fragment_container view with this fragment,
        // and add the transaction to the back stack
        ft.replace(R.id.fragment_container, newFragment, tag);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);

        // Commit the transaction
        ft.commitAllowingStateLoss();
	}

	private void InitializeComponents() {
		// getActivity is cast to MainActivity, so this fragment can only be hosted by that
		// activity.
		mainActivity = (MainActivity) getActivity();
		Utils.ShowKeyboard(mainActivity, view);
		setHasOptionsMenu(true);
		mThumbnailImageView = (ImageView) view.findViewById(R.id.imageViewThumbnail);
		Utils.ActionBarIconAndText(mainActivity, R.string.heading_add_message, true, R.drawable.add_message);

		txtTagName = (EditTextErrorFixed) view.findViewById(R.id.txtTagName);
		txtMessage = (EditTextErrorFixed) view.findViewById(R.id.txtMessage);
		btnChannelAdd = (Button) view.findViewById(R.id.btnChannelAdd);
		spinnerChannel = (Spinner) view.findViewById(R.id.spinner);
		btntogglelocation = (ToggleButton) view.findViewById(R.id.btntogglelocation);
	}

	public void LoadChannelWords() {
		channelWordsDbAdapter = new ChannelWordsDbAdapter(getActivity());
		// The empty-string argument is passed as the channel filter to the adapter's query.
		lstChannelWords = channelWordsDbAdapter.GetChannelList(Constants.EMPTY_STRING);


		ArrayAdapter<String> dataAdapter = 	new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, lstChannelWords);
		// The placeholder prompt is added as an entry of its own so the spinner can show "no
		// channel"; HttpAsyncTask compares against the same string to leave the channel blank.
		dataAdapter.add(getResources().getString( R.string.txt_spinner_channel ) );
		// The spinner gets an adapter only inside this branch, so without one getSelectedItem is
		// null and the post has no channel.
		if (lstChannelWords.size() > 0) {
			Collections.sort(lstChannelWords);
			// Sorting reorders the channel words, so the adapter is told to redraw before it is
			// attached.
			dataAdapter.notifyDataSetChanged();
			spinnerChannel.setAdapter(dataAdapter);
			
			// The prompt's position is looked up after sorting, because sorting can move it away
			// from the end.
			spinnerChannel.setSelection( dataAdapter.getPosition(getResources().getString( R.string.txt_spinner_channel ) ) );

			
		}
	}
	
	

	/**
	 * Set the click event for camera button.
	 */
	private void HandleCameraClick() {
		ImageView imgCamera = (ImageView) view.findViewById(R.id.imgCamera);
		imgCamera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				createDialog();
			}
		});
	}

	/**
	 * Opens the camera to take a photo.
	 */
	private void dispatchTakePictureIntent(int actionCode) {
		PackageManager pm = mainActivity.getPackageManager();
		// Without a camera feature only a toast is shown and no activity is started.
		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			MEDIATYPE = REQUEST_TAKE_PHOTO;

			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Ensure that there's a camera activity to handle the intent
			if (takePictureIntent.resolveActivity(mainActivity.getPackageManager()) != null) {
				// Create the File where the photo should go
				File photoFile = null;
				try {
					// If the album folder is missing, createTempFile throws, and the toast below
					// reports it.
					photoFile = createImageFile();
				} catch (IOException ex) {
					Toast.makeText(mainActivity, R.string.photo_camera_error, Toast.LENGTH_SHORT).show();
				}
				// Continue only if the File was successfully created
				if (photoFile != null) {
					Uri fileUri = Uri.fromFile(photoFile);
					// The URI and path are kept on MainActivity rather than in this fragment, and
					// onActivityResult reads them back from there.
					mainActivity.setCapturedImageURI(fileUri);
					mainActivity.setCurrentPhotoPath(fileUri.getPath());
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
							mainActivity.getCapturedImageURI());
					startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
				}
			}
		} else
			Toast.makeText(getActivity(), R.string.no_camera, Toast.LENGTH_SHORT).show();

	}

	/**
	 * Create a timestamped image file in the app's picture album.
	 */
	@SuppressLint("SimpleDateFormat")
	protected File createImageFile() throws IOException {
		
		// Create an image file name.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		// The picture goes to the shared public Pictures folder, inside a subfolder named by the
		// album_name string.
		File storageDir =Environment.getExternalStoragePublicDirectory(
	            Environment.DIRECTORY_PICTURES);
		String albumName = getString(R.string.album_name);
		File album = new File(storageDir, albumName); // folder named after the album inside the pictures directory
		// mkdirs also returns false when the folder already exists, so this log appears on every
		// capture after the first.
		if (album.mkdirs() == false) {
			Log.d(Constants.Log_TAG, "Album not created");
		}
		
		// createTempFile puts random digits between prefix and suffix, e.g.
		// "JPEG_<timestamp>_<digits>.jpg", so two photos in the same second still get distinct
		// names.
		File image = File.createTempFile("JPEG_" + timeStamp + "_", ".jpg",
				album);
		mainActivity.setCurrentPhotoPath("file:" + image.getAbsolutePath());
		return image;
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// CASE TAKE PHOTO
		case REQUEST_TAKE_PHOTO: {
			if (resultCode == Activity.RESULT_OK) {
				// Clearing mediaFile makes a new photo replace any earlier video as the media to
				// upload.
				mediaFile=null;
				Utils.addPhotoToGallery(mainActivity.getCurrentPhotoPath(), mainActivity);
				// Sets photoCaptured and the upload bitmap as well as the thumbnail.
				setOptimizedPhoto(mainActivity.getCurrentPhotoPath(), mThumbnailImageView);
				// Capture coordinates are read when the camera returns rather than when the
				// message is posted.
				checkGPSforPic();
				Toast.makeText(getActivity(), R.string.photo_capture_success, Toast.LENGTH_SHORT).show();
			}
		}
		break;
		// CASE TAKE VIDEO
		case REQUEST_TAKE_VIDEO: {
			if (resultCode == Activity.RESULT_OK) {
				// Only a finished recording becomes the media to upload; a cancelled one leaves the
				// earlier capture in place.
				mediaFile = videoFile;
				photoCaptured = true;
				// The MINI_KIND frame becomes bitmap, which HttpAsyncTask uploads as the message
				// thumbnail.
				bitmap = ThumbnailUtils.createVideoThumbnail(mediaFile.getAbsolutePath(),
				        Thumbnails.MINI_KIND );
				mThumbnailImageView.setImageBitmap(bitmap); 
				// Capture coordinates are taken when the camera returns. If GPS is unavailable
				// they keep their previous values, which start at 0.0, and the post then uses
				// its own location.
				checkGPSforPic();
			Toast.makeText(getActivity(), R.string.video_capture_success, Toast.LENGTH_SHORT)
						.show();
			}
		}
		break;
		}
	}

	/**
	 * Compresses the photo before displaying it and assigns it to imageview.
	 */
	private void setOptimizedPhoto(final String imagePath, ImageView imageView) {
		photoCaptured = true;
		// The photo is first rescaled to the upload dimensions into a new file, and that smaller
		// file becomes the thumbnail and the upload bitmap.
		String newImagePath = Utils.decodeFile(imagePath, Constants.IMAGE_UPLOAD_WIDTH,
				Constants.IMAGE_UPLOAD_HEIGHT, getString(R.string.album_name), mainActivity);
		bitmap = BitmapFactory.decodeFile(newImagePath);
		imageView.setImageBitmap(bitmap);
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				// Tapping the thumbnail opens the full-size original with the system image viewer.
				intent.setDataAndType(Uri.parse("file://" + imagePath), "image/*");
				mainActivity.startActivity(intent);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// After a successful post this removes the compose screen again if it is resumed, e.g.
		// when returning from the channel screen.
		if (messagePost)
			mainActivity.getSupportFragmentManager().popBackStackImmediate();
		
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}
	
	
	
	public void createDialog() {
		 dialog = new Dialog(mainActivity);
			// requestFeature has to come before setContentView, or the window rejects it.
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
			dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			
			dialog.getWindow().setContentView(R.layout.pop_up_media);
			
			ImageView cross_img=(ImageView)dialog.findViewById(R.id.cross);
			cross_img.setOnClickListener(new OnClickListener() {
				

				@Override
				public void onClick(View view) {
					dialog.cancel();
					
				}
			});
			
			ImageView pick_camera=(ImageView)dialog.findViewById(R.id.pick_camera);
			pick_camera.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.cancel();
					// The pick_camera option starts video recording, and pick_gallary below starts
					// the photo camera.
					captureVideo();
					
				}
			});
			

			ImageView pick_gallary=(ImageView)dialog.findViewById(R.id.pick_gallary);
			pick_gallary.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.cancel();
					dispatchTakePictureIntent(0);
					
				}
			});
			
			
			dialog.show();
			
	}
	
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Both items belong to the activity menu and are hidden only while this screen is shown.
		MenuItem add_message_bar = menu.findItem(R.id.action_add_message_bar);
				add_message_bar.setVisible(false);
				MenuItem empty=menu.findItem(R.id.empty);
								empty.setVisible(false);
				
				menu.findItem(R.id.action_post_message_bar);
		super.onCreateOptionsMenu(menu, inflater);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean status = false;
		if (item.getItemId() == R.id.action_post_message_bar) {
			status = true;
			
			
			
			// The tag is the only required field; the message text may be empty.
			if (txtTagName.getText().length() != 0) {
				
				Utils.HideKeyboard(mainActivity, view);
				
				// checkGPS reloads the location at post time; when it fails it shows its own alert
				// and nothing is posted.
				if (checkGPS()) {
				
					// A coordinate equal to exactly 0.0 counts as missing, so a reading with
					// latitude 0.0 and any longitude is rejected with a toast.
					if ((!String.valueOf(latitude).equals("0.0")) && ( (!String.valueOf(longitude).equals("0.0") ) ) ) {
					
							if (Utils.isNetworkAvailable(mainActivity)) {
								
								new HttpAsyncTask().execute();
								
							} else {
								Toast.makeText(mainActivity, getString(R.string.net_not_available), Toast.LENGTH_SHORT).show();
								
							}
						
					} else {
						Toast.makeText(mainActivity, getString(R.string.loc_not_available), Toast.LENGTH_SHORT).show();
						
					}
					
				}
							
				
			}else
				Toast.makeText(getActivity(), R.string.post_msg_validation_error,Toast.LENGTH_SHORT).show();
				
		} else {
			status = super.onOptionsItemSelected(item);
		}

		return status;
	}
	
	
	/**
	 * Listen to the changes in the tag text and display it as the action bar
	 * title, falling back to the default heading when it is empty.
	 */
	public void HandleActionBarTitle() {
		txtTagName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {
				ActionBar actionBar = mainActivity.getActionBar();
				// The tag typed so far becomes the action bar title; once it is deleted, the
				// default heading and icon come back.
				actionBar.setTitle(text);
				
				
				
				if( actionBar.getTitle().toString().isEmpty() )
					Utils.ActionBarIconAndText(mainActivity, R.string.heading_add_message, true, R.drawable.add_message);
			
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				 
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				 
				
			}
		});
		
		
		
	}
	
	
	
	/**
	 * Runs the upload-then-post sequence off the UI thread and returns "1" for success or "0" for
	 * failure to onPostExecute.
	 */
	private class HttpAsyncTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			WebServiceHandler ws = new WebServiceHandler();
			String imgURLFromCloud = "";
			String videourl="";
			// The server gets the toggle state as the text "True" or "False", not as a boolean.
			String isLocationActive = btntogglelocation.isChecked() ? "True" : "False";

			if (photoCaptured) {
				Log.d(Constants.Log_TAG, "Step 1: Posting Image on Cloud.");

				if(mediaFile!=null)
				{
					
					// The video is uploaded before the thumbnail, so a failed video upload stops
					// the post before the image upload is tried.
					videourl = ws.uploadFile(mediaFile,mainActivity);
					// Unlike the image result below, a blank reply also counts as a failure here.
					if (videourl.equals("-1") || ( videourl.trim().length() == 0 ) ) {
						mainActivity.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(mainActivity, mainActivity.getString(R.string.video_upload_error), Toast.LENGTH_SHORT).show();
			                    Log.d(Constants.Log_TAG, "--------ERROR. IMAGE COULD NOT BE UPLOADED--------------");
								
							}
						});
						return "0";
					}
					
					// Quotes are stripped from the reply, so a body such as "\"abc\"" becomes abc.
					videourl=videourl.replaceAll("\"","");

					}
			    
				// This bitmap is the photo itself or, after a video capture, the video thumbnail.
				imgURLFromCloud = ws.uploadFile(bitmap, mainActivity);
				if (imgURLFromCloud.equals("-1")) {
					mainActivity.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(mainActivity, mainActivity.getString(R.string.image_upload_error), Toast.LENGTH_SHORT).show();
		                    Log.d(Constants.Log_TAG, "--------ERROR. IMAGE COULD NOT BE UPLOADED--------------");
							
						}
					});
					return "0";
				}
				imgURLFromCloud = imgURLFromCloud.replaceAll("\"", "");
				Log.d(Constants.Log_TAG,"Step 2: Posting Message on Cloud.");

			} else
				Log.d(Constants.Log_TAG, "Step 1: DIRECTLY Posting Message on Cloud.");

			// POST MESSAGE IN ANY CASE. EVEN IF PHOTO WASN'T CHOSEN
			String androidDeviceID = Settings.Secure.getString(mainActivity.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			boolean isChannel = false;
			Message msg = new Message();
			msg.setAndroidDeviceID(androidDeviceID);
			msg.setLatitude(String.valueOf(latitude));
			msg.setLongitude(String.valueOf(longitude));
			/*
			 * Use the coordinates where the media was captured, when there were any
			 */
			if (imgURLFromCloud.length() > 0 && piclatitude != 0 && piclongitude != 0) {
				msg.setLatitude(String.valueOf(piclatitude));
				msg.setLongitude(String.valueOf(piclongitude));
			}
			SharedPreferences pref = mainActivity.getSharedPreferences(	Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE );

			
			// With a video, its URL becomes the main media URL and the image URL becomes the
			// thumbnail; otherwise the photo URL is the main one and the thumbnail is empty.
			if(videourl!=null && videourl.trim().length()>0)
			{
				msg.setThumbnail(imgURLFromCloud);
				msg.setImgURL(videourl);
			}else
			{
				msg.setThumbnail("");
				msg.setImgURL(imgURLFromCloud);
				
			}
			// When the preference was never stored, messages are sent as anonymous.
			msg.setAnnonymous( pref.getBoolean(Constants.ISPRIVATE, true) );
			msg.setLocationOrder(Constants.LOCATION_ORDER);
			msg.setCreatedDate(Constants.EMPTY_STRING);
			msg.setTag(txtTagName.getText().toString());
			msg.setMessage(txtMessage.getText().toString());
			if (spinnerChannel.getSelectedItem() != null) {
				// Choosing the placeholder prompt means no channel: the channel is blank and
				// isChannel stays false.
				if ( !spinnerChannel.getSelectedItem().toString().equals( mainActivity.getResources().getString( R.string.txt_spinner_channel) ) ) {
					msg.setChannel(spinnerChannel.getSelectedItem().toString());
					isChannel = true;
				} else {
					msg.setChannel("");
					isChannel = false;	
				}
			}


			boolean isPosted = WebServiceHandler.postMessageToCloud(msg, isChannel, isLocationActive);
			if (isPosted) {
				Log.d(Constants.Log_TAG, "****ALL DONE**** MESSAGE POSTED!!!");

				return "1"; // On success
			} else {
				Log.d(Constants.Log_TAG,"--------ERROR. MESSAGE COULD NOT BE POSTED--------------");

				return "0"; // On failure
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				// ProgressDialog.show can fail when the activity window is gone; the failure is
				// logged and the task still runs.
				progressDialog = ProgressDialog.show(mainActivity,"", "Please wait....");
				
			} catch (Exception e) {
				Log.e(Constants.Log_TAG, "Window leak Error When posting message");
			}

		}

		@Override
		protected void onPostExecute(String result) {
			// If the progress dialog could not be shown, there is none to dismiss, and the result
			// toast still appears.
			try {
				if (progressDialog != null)
					progressDialog.dismiss();
				if (result.equals("1")) {
					
					
					Toast.makeText(mainActivity,R.string.post_msg_success, Toast.LENGTH_LONG).show();
					// The flag is set before popping so that onResume removes this screen again if
					// it comes back.
					messagePost = true;
					// The immediate pop removes this fragment at once and shows the screen beneath
					// it.
					mainActivity.getSupportFragmentManager().popBackStackImmediate();
					
					
				} else {
					Toast.makeText(mainActivity, getString(R.string.message_post_error), Toast.LENGTH_SHORT).show();
				}
			} catch (IllegalStateException e) {
				Log	.d(Constants.Log_TAG, "IllegalStateException: " + e.getStackTrace().toString());
			} catch (Exception e) {
				Log.d(Constants.Log_TAG,"Error when switching activity: " + e.getStackTrace().toString());
				Log.d(Constants.Log_TAG, "Error Message: " + e.getMessage());
			}
		}
	}


}
