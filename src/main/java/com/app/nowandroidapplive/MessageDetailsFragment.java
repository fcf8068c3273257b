/*
 * Shows one message in full, using the fragment arguments: its title, its description, a photo or
 * a video, and a map centred on its coordinates. onCreateView calls InitializeComponents,
 * HandleUpdateMessageReadStatus, LoadGoogleMap and HandleTranslateButton in that order. The later
 * steps read fields that only the first one sets, such as msgId, latitude, longitude,
 * AllowLocationPin, tagName and description. A photo comes from a cached file or from
 * DownloadImageTask, which saves it through SavePhoto and shows it through setPhoto. A video is
 * fetched by downloadVideo. The isDownloading flag, shared by these methods and by the photo's
 * click listener, decides when the loading views hide and whether a tap opens the video.
 */
package com.app.nowandroidapplive;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.app.nowandroidapplive.dbhelper.MessageDbAdapter;
import com.app.nowandroidapplive.utils.Constants;
import com.app.nowandroidapplive.utils.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

public class MessageDetailsFragment extends Fragment implements
		GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener {
	/**
	 * Kept across onCreateView calls, so that a view left over from an earlier call can be
	 * detached and reused.
	 */
	private View view;
	TextView txtMsgTitle, txtMsgDescription, txtChannel;
	String msgId, tagName, description, imageURL,channel;
	Double latitude, longitude;
	ImageView imgViewPhoto, imageViewVPlaceHolder;
	ProgressBar imgLoadingBar;
	TextView txtLoading;
	LinearLayout layout;
	MainActivity mainActivity;
	ScrollView scrollViewMessageDetails;
	private GoogleMap mMap;
	PopupWindow popupWindow;
	private ImageView btnTranslate;
	RelativeLayout loadingBarRelativeLayout, googleLayout,
			noMapLoadingRelativeLayout;

	String AllowLocationPin;
	File videoFile;
	/**
	 * Stays empty until SavePhoto gets a file handle, which only happens when external storage is
	 * mounted.
	 */
	String filePath = Constants.EMPTY_STRING;
	String thumbnail;
	/**
	 * Set to true when a video message starts its download. Cleared by the download callback, or
	 * at once when the video file is already on disk.
	 */
	boolean isDownloading;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A view can have only one parent, so the old view is detached before it may be returned
		// again.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null)
				parent.removeView(view);
		}
		try {
			view = inflater.inflate(R.layout.fragment_message_details,
					container, false);
		} catch (InflateException e) {
			/* keep the previously inflated view */
		}

		// InitializeComponents must run first: it reads the arguments that the read-status update,
		// the map and the translate link all use.
		InitializeComponents();
		HandleUpdateMessageReadStatus();
		LoadGoogleMap();
		HandleTranslateButton();
		return view;
	}

	@SuppressLint("NewApi")
	private void InitializeComponents() {
		mainActivity = (MainActivity) getActivity();

		txtMsgTitle = (TextView) view.findViewById(R.id.txtMsgTitle);
		txtMsgDescription = (TextView) view
				.findViewById(R.id.txtMsgDescription);
		NotificationManager mNotificationManager = (NotificationManager) mainActivity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels this app's notification when a message is opened.
		mNotificationManager.cancel(Constants.NOTIFICATION_ID);
		imgViewPhoto = (ImageView) view.findViewById(R.id.imgMessageImage);
		imageViewVPlaceHolder=(ImageView) view.findViewById(R.id.placeHolderVideo);
		loadingBarRelativeLayout = (RelativeLayout) view
				.findViewById(R.id.loadingBarRelativeLayout);
		googleLayout = (RelativeLayout) view.findViewById(R.id.googleLayout);
		noMapLoadingRelativeLayout = (RelativeLayout) view
				.findViewById(R.id.noMapLoadingRelativeLayout);
		imgLoadingBar = (ProgressBar) view.findViewById(R.id.imgLoadingBar);
		txtLoading = (TextView) view.findViewById(R.id.txtLoading);

		scrollViewMessageDetails = (ScrollView) view
				.findViewById(R.id.scrollViewMessageDetails);

		popupWindow = new PopupWindow(mainActivity);
		layout = new LinearLayout(mainActivity);

		// Without this call, onCreateOptionsMenu below is not invoked for this fragment.
		setHasOptionsMenu(true);
		// The shared fields are cleared first, so a message opened without arguments leaves them
		// empty rather than holding the previous message's values.
		Constants.SHARE_MSG_TAG = Constants.EMPTY_STRING;
		Constants.SHARE_MSG_DESCRIPTION = Constants.EMPTY_STRING;
		Constants.SHARE_MSG_IMG_URL = Constants.EMPTY_STRING;

		if (getArguments() != null) {
			Bundle bundle = this.getArguments();
			msgId = bundle.getString("msgId");
			tagName = bundle.getString("tagName");
			description = bundle.getString("description");
			imageURL = bundle.getString("imageURL");
			// Latitude and longitude must arrive as numeric strings. Double.parseDouble throws
			// NumberFormatException on text and NullPointerException on null.
			latitude = Double.parseDouble(bundle.getString("latitude"));
			longitude = Double.parseDouble(bundle.getString("longitude"));
			channel=bundle.getString("channel");
			thumbnail =bundle.getString("thumbnail");
			AllowLocationPin = bundle.getString("loc");

			Constants.SHARE_MSG_TAG = tagName;
			Constants.SHARE_MSG_DESCRIPTION = description;
			Constants.SHARE_MSG_IMG_URL = imageURL;

			txtMsgTitle.setText(tagName);
			mainActivity.getActionBar().setTitle(tagName);
			mainActivity.getActionBar().setIcon(R.drawable.ic_launcher);
			// The description and imageURL arguments must not be null, because equals is called on
			// them. An empty string hides the view instead of showing blank text.
			if (!description.equals(Constants.EMPTY_STRING))
				txtMsgDescription.setText(description);
			else
				txtMsgDescription.setVisibility(View.GONE);

			if (!imageURL.equals(Constants.EMPTY_STRING)) {
				// downloading photo section
				String albumName = getString(R.string.album_name);
				File img = Utils.getImageFileHandle(albumName, msgId);
				
				loadingBarRelativeLayout.setVisibility(View.VISIBLE);
				imgLoadingBar.setVisibility(View.VISIBLE);
				txtLoading.setVisibility(View.VISIBLE);
				
				// A non-blank thumbnail marks a video message. In that case imageURL is the video
				// address and the thumbnail is the still picture shown over the placeholder.
				if(thumbnail!=null && thumbnail.trim().length()>0){
					isDownloading=true;
					imageViewVPlaceHolder.setVisibility(View.VISIBLE);
					downloadVideo();
				}
				else{
					imageViewVPlaceHolder.setVisibility(View.GONE);
				}
				
				// A cached file is reused only when it is non-empty, so a zero-length file from a
				// failed save counts as missing and is fetched again.
				if (img.exists() && img.length() != 0) {
					setPhoto(img.getAbsolutePath(), imgViewPhoto);
				} else {
					if (Utils.isNetworkAvailable(mainActivity)) {
						// Video messages fetch their thumbnail; photo messages fetch imageURL
						// itself.
						if(thumbnail!=null && thumbnail.trim().length()>0){
							new DownloadImageTask(imgViewPhoto).execute(thumbnail);
						}
						else{
						new DownloadImageTask(imgViewPhoto).execute(imageURL);
						}
					} else {
						// When offline, the spinner is hidden but the loading text stays, now as
						// an explanation.
						imgLoadingBar.setVisibility(View.GONE);
						txtLoading
								.setText(getString(R.string.txt_no_img_downloaded));
					}

				}
			} else {
				imgViewPhoto.setVisibility(View.GONE);
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		Bundle bundle = this.getArguments();

		// Inflated without a parent and set as the action bar's custom view, which replaces the
		// home icon and title hidden just below.
		ViewGroup actionBarLayout = (ViewGroup) mainActivity
				.getLayoutInflater().inflate(R.layout.custom_actionbar, null);

		mainActivity.getActionBar().setDisplayShowHomeEnabled(false);
		mainActivity.getActionBar().setDisplayShowTitleEnabled(false);
		mainActivity.getActionBar().setDisplayShowCustomEnabled(true);
		mainActivity.getActionBar().setCustomView(actionBarLayout);

		TextView txtView = (TextView) actionBarLayout
				.findViewById(R.id.userName);
		TextView txtChanneltop = (TextView) actionBarLayout
				.findViewById(R.id.txtChanneltop);

		if (bundle.getString("channel") != null) {
			txtChanneltop.setText((bundle.getString("channel")));
		}

		txtView.setText(bundle.getString("username"));

		if (bundle.getString("profile") != null) {
			ImageView img = (ImageView) actionBarLayout
					.findViewById(R.id.profilepiac);
			AQuery aQuery = new AQuery(mainActivity);
			// AQuery loads the profile picture with the memory cache off and the file cache on.
			// ic_anonymous is the fallback image.
			aQuery.id((img)).image(bundle.getString("profile"), false, true, 0,
					R.mipmap.ic_anonymous, new BitmapAjaxCallback());
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		// Detaches the custom action bar view set in onResume when the fragment stops.
		mainActivity.getActionBar().setCustomView(null);
	}

	public void HandleTranslateButton() {
		btnTranslate = (ImageView) view.findViewById(R.id.btnTranslate);
		btnTranslate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// For example, with tag "#news", description "hello" and an English locale, the
				// link is TRANSLATE_URL + "en/news hello". The '#' is stripped and the space is
				// not encoded.
				String strLink = Constants.TRANSLATE_URL
						+ Locale.getDefault().getLanguage() + "/"
						+ tagName.replace("#", "") + " " + description;
				Intent translateIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(strLink));
				mainActivity.startActivity(translateIntent);
			}
		});
	}

	private void setPhoto(final String imagePath, ImageView imageView) {
		Bitmap bitmap;
		bitmap = BitmapFactory.decodeFile(imagePath);
		// While a video download runs, the spinner and its layout stay visible; the download
		// callback hides them.
		if (!isDownloading) {
			imgLoadingBar.setVisibility(View.GONE);
			loadingBarRelativeLayout.setVisibility(View.GONE);
		}

		imageView.setImageBitmap(bitmap);

		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					
					// For a video message, a tap plays videoFile as mp4 once isDownloading is
					// false, and shows a toast while the download runs. Otherwise the saved image
					// file opens. Any exception from starting the activity is caught and printed.
					if(thumbnail!=null && thumbnail.length()>0){
						if(!isDownloading){
						 intent.setDataAndType(Uri.fromFile(videoFile), "video/mp4");
						}
						else{
							Toast.makeText(getActivity(), "Video is downloading...", Toast.LENGTH_SHORT).show();
						}
					}
					else{
					intent.setDataAndType(Uri.parse("file://" + imagePath),
							"image/*");
					}
					mainActivity.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}
	
	
	/**
	 * The video is kept as video_<msgId>.mp4 in a now_videos folder at the external storage root,
	 * so each message downloads its video once.
	 */
	private  void downloadVideo(){
		((TextView)view.findViewById(R.id.txtLoading)).setText("Downloading video...");
		String root = Environment.getExternalStorageDirectory().toString();
		
		File myDir = new File(root + "/now_videos");

		if (!myDir.exists()) {
			myDir.mkdirs();
		}

		String fname = "video_"+ msgId +".mp4";
		
	    final File file = new File (myDir, fname);
	    if (!file.exists ()) 
	    {
	    	Toast.makeText(MessageDetailsFragment.this
					.getActivity(), "Video downloading started please wait...", Toast.LENGTH_LONG)
					.show();

			
			// progress() binds the download to the fragment's progress bar.
			AQuery aq = new AQuery(getActivity().getApplicationContext()).progress(R.id.imgLoadingBar);
			// AQuery writes the response into file and then calls the callback on completion.
			aq.download(imageURL, file, new AjaxCallback<File>() {
				@Override
				public void callback(String url, File object, AjaxStatus status) {
					super.callback(url, object, status);
					
					// Runs on completion whether or not the download worked, with no file when it
					// failed. The flags and loading views are reset in both cases.
					if(object != null && object.exists()){
					videoFile = object;
					// imageURL is replaced by the local path from here on.
					imageURL = object.getAbsolutePath();
					Toast.makeText(mainActivity, "Video downloading success.", Toast.LENGTH_LONG)
							.show();						
					}
					else{
						Toast.makeText(mainActivity, "Video downloading failed.", Toast.LENGTH_LONG)
								.show();				
					}
					
					
					isDownloading=false;
					imgLoadingBar.setVisibility(View.GONE);
					loadingBarRelativeLayout.setVisibility(View.GONE);
					imageViewVPlaceHolder.setVisibility(View.GONE);
					}
					
			});
		
	    }
	    else{
			((TextView)view.findViewById(R.id.txtLoading)).setText("Downloading photo...");
			// The video is already on disk, so the flag is cleared and imageURL and videoFile
			// point at it without a download. Only the spinner and its layout are hidden here; the
			// placeholder icon shown earlier stays visible.
			isDownloading=false;
	    	imageURL = file.getAbsolutePath();
	    	videoFile =file;
	    	imgLoadingBar.setVisibility(View.GONE);
			loadingBarRelativeLayout.setVisibility(View.GONE);
	    }		
	}
	
	
	/* save bitmap to local device */
	private void SavePhoto(ImageView imgViewPhoto, Bitmap bitmap) {
		// When storage is not mounted, nothing is written and setPhoto below still runs with the
		// empty filePath.
		if (isExternalStorageWritable()) {
			try {
				String albumName = getString(R.string.album_name);
				// This is the same per-message file that InitializeComponents checks, so later
				// opens of the message load it from disk.
				File file = Utils.getImageFileHandle(albumName, msgId);
				filePath = file.getAbsolutePath();
				file.createNewFile();
				FileOutputStream ostream = new FileOutputStream(file);
				try {
					// Quality 100 is JPEG's highest setting, and any transparency in the bitmap is
					// lost. The stream is closed even if compress throws.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
				} finally {
					ostream.close();
				}
				addPhotoToGallery(file);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(Constants.Log_TAG,
						"Photo could not be downloaded: " + e.getStackTrace());
			}
		}

		// Runs whether or not the save worked. The displayed image is decoded from the saved file,
		// not from the bitmap in memory.
		setPhoto(filePath, imgViewPhoto);
	}

	protected void addPhotoToGallery(File file) {
		// The media-scanner broadcast asks the system to index the new file, so gallery apps can
		// list it.
		Intent mediaScanIntent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri contentUri = Uri.fromFile(file);
		mediaScanIntent.setData(contentUri);
		getActivity().sendBroadcast(mediaScanIntent);
	}

	public boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		// MEDIA_MOUNTED means mounted with read and write access; a read-only mount returns false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/*
	 * download the photo from url
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

		ImageView imgViewPhoto;

		public DownloadImageTask(ImageView imgViewPhoto) {
			this.imgViewPhoto = imgViewPhoto;
		}

		/**
		 * Runs on a worker thread. Any failure to open or decode the stream is logged, and the
		 * result is then null.
		 */
		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap bitmap = null;
			try {
				InputStream in = new URL(urldisplay).openStream();
				BitmapFactory.Options opts = new BitmapFactory.Options();
				try {
					// decodeStream gets the wrapper, so skips over the network stream advance
					// fully, as FlushedInputStream explains.
					bitmap = BitmapFactory.decodeStream(new FlushedInputStream(in),
							null, opts);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				Log.e("Error", e.toString());
				e.printStackTrace();
			}
			return bitmap;
		}

		/**
		 * Runs on the UI thread after doInBackground, so the views can be touched here.
		 */
		protected void onPostExecute(Bitmap bitmap) {
			loadingBarRelativeLayout.setVisibility(View.GONE);
			SavePhoto(imgViewPhoto, bitmap);
		}
	}

	/**
	 * A network stream's skip may return 0 before the end of the data. This wrapper keeps skipping
	 * and falls back to reading single bytes.
	 */
	static class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			// For example, skip(10) where the inner skip returns 4 and then 0: one byte is read,
			// making 5, and the loop goes on. Fewer than n bytes are reported only when read hits
			// end of stream.
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
					int skippedByte = read();
					if (skippedByte < 0) {
						break;
					}
					bytesSkipped = 1;
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}

	/* update message read status in db */
	private void HandleUpdateMessageReadStatus() {
		MessageDbAdapter messageDbAdapter = new MessageDbAdapter(mainActivity);
		// Uses the msgId that InitializeComponents read from the arguments.
		messageDbAdapter.UpdateMessageReadStatus(msgId);
	}

	/* load google map */
	private void LoadGoogleMap() {
		
		FragmentManager fmanager = mainActivity.fragmentManager;
	    Fragment fragment = fmanager.findFragmentById(R.id.map);
		if (Utils.isNetworkAvailable(mainActivity)) {
			googleLayout.setVisibility(View.VISIBLE);
			noMapLoadingRelativeLayout.setVisibility(View.GONE);
			SupportMapFragment supportMapFragment = ((SupportMapFragment) fragment);
			// getMap may return null when the map is not ready. Listeners, the marker and the
			// camera are then left unset.
			mMap = ((SupportMapFragment) getChildFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			if (mMap != null) {
				mMap.setOnMapClickListener(this);
				
				// Boolean.valueOf is true only for "true" in any letter case; null or any other
				// text means no pin.
				if (Boolean.valueOf(AllowLocationPin)) {
					mMap.addMarker(new MarkerOptions()
					.position(new LatLng(latitude, longitude))
					.icon(BitmapDescriptorFactory
							.defaultMarker(BitmapDescriptorFactory.HUE_RED)));	
				}				
				mMap.setOnMarkerClickListener(this);
				// The camera centres on the message coordinates at zoom 15 even when no pin is
				// drawn.
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
						latitude, longitude), 15));
				mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			}
		} else {
			googleLayout.setVisibility(View.GONE);
			noMapLoadingRelativeLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// These items must exist in the menu, because findItem returns null otherwise. The
		// overflow item must also have at least two submenu entries.
		MenuItem add_message_bar = menu.findItem(R.id.action_add_message_bar);
		add_message_bar.setVisible(true);
		MenuItem action_post_message_bar = menu
				.findItem(R.id.action_post_message_bar);
		action_post_message_bar.setVisible(false);
		MenuItem empty = menu.findItem(R.id.empty);
		empty.setVisible(true);
		empty.getSubMenu().getItem(0).setVisible(true);
		empty.getSubMenu().getItem(1).setVisible(true);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onDestroyView() {
		try {
			super.onDestroyView();
			// Looks for a map fragment with the R.id.map id in the activity's framework fragment
			// manager and removes it if found. A failed cast or transaction is caught and logged.
			MapFragment f = (MapFragment) mainActivity.getFragmentManager()
					.findFragmentById(R.id.map);
			if (f != null) {
				mainActivity.getFragmentManager().beginTransaction().remove(f)
						.commit();
			}
		} catch (Exception e) {
			Log.d(Constants.Log_TAG, e.getStackTrace().toString());
		}
	}

	/*
	 * called on map click event
	 */
	@Override
	public void onMapClick(LatLng latLong) {
		mapOrMarkerClickListener(latLong);
	}

	/*
	 * called on marker click event
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		mapOrMarkerClickListener(marker.getPosition());
		// Returning false lets the map's default marker handling run after the Maps app is opened.
		return false;
	}

	/*
	 * called map or marker click to open google map
	 */
	private void mapOrMarkerClickListener(LatLng point) {
		String uri = "";
		if (Boolean.valueOf(AllowLocationPin)) {
			uri = "http://maps.google.com/maps?q=" + latitude + ","
					+ longitude;
		} else {
			uri = "http://maps.google.com/maps?q="
					+ String.valueOf(point.latitude) + ","
					+ String.valueOf(point.longitude);
		}

		Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
				Uri.parse(uri));
		// Targets the Google Maps activity by class name. If that activity is not installed,
		// startActivity throws ActivityNotFoundException and a toast is shown instead.
		intent.setClassName("com.google.android.apps.maps",
				"com.google.android.maps.MapsActivity");
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException innerEx) {
			Toast.makeText(MessageDetailsFragment.this.getActivity(),
					R.string.maps_not_installed, Toast.LENGTH_LONG).show();
		}
	}
}
