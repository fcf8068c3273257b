package com.app.nowandroidapplive.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.app.nowandroidapplive.MainActivity;
import com.app.nowandroidapplive.MessageDetailsFragment;
import com.app.nowandroidapplive.dbhelper.MessageDbAdapter;
import com.app.nowandroidapplive.model.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Static helpers. Every preference read and write here uses the one Constants.SHARED_PREFERENCES
 * file in private mode, so keys from all methods share a single namespace.
 */
public class Utils {

	// Store the accepted t&c
	public static void StoreAcceptedTC(Context context,String isAccepted) {
		SharedPreferences pref = context.getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(Constants.IS_TC_ACCEPTED, isAccepted);
		// commit() writes synchronously, so the value is on disk before this returns.
		editor.commit(); // commit changes
	}

	// Method will check whether user has agreed to the terms and conditions
	// or not
	public static String CheckUserHasAcceptedTC(Context context) {
		SharedPreferences pref = context.getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// Returns an empty string when nothing has been stored yet.
		return pref.getString(Constants.IS_TC_ACCEPTED, "");
	}

	public static void StorePrefrence(Context context,String key, String value) {
		SharedPreferences pref = context.getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, value);
		editor.commit(); // commit changes
	}

	// Get the stored prefrence value for key
	public static String getStorePrefrence(Context context,String key) {
		SharedPreferences pref = context.getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// Returns an empty string for a key that was never stored.
		return pref.getString(key, "");
	}

	// Sets action bar title and icon
	@SuppressLint("NewApi") 
	public static void ActionBarIconAndText(MainActivity mainActivity,int txtActionBarHeading, boolean setIconStatus, int iconID) {
		 mainActivity.getActionBar().setTitle(txtActionBarHeading);
		 mainActivity.getActionBar().setDisplayShowHomeEnabled(setIconStatus);
		 mainActivity.getActionBar().setIcon(iconID);
		 mainActivity.getActionBar().setDisplayShowTitleEnabled(true);
	}
	
	// Hides keyboard
	public static void HideKeyboard(Activity activity,View rootView) {
		InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(rootView.getWindowToken(),0);
	}
	
	// Shows keyboard
	public static void ShowKeyboard(Activity activity,View rootView) {
		InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.toggleSoftInput(0,InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	// Returns the File object for save the image
	public static File getImageFileHandle(String albumName,String msgId) {
		File albumF = null;
		File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		albumF = new File(storageDir, albumName);
		// mkdirs() also returns false when the folder already exists, so this log is not an error
		// and the handle is returned either way.
		if (!albumF.mkdirs()) {
			Log.d(Constants.Log_TAG, "Album not created");
		}
		File imageF = null;
		// Only a handle is built, not a file. For example, album "Now" and msgId "42" give
		// Pictures/Now/img42.jpg, so the same msgId always maps to the same file.
		imageF = new File(albumF.getAbsoluteFile() + "/img" + msgId + ".jpg");
		return imageF;
	}

	// Add the image to galary
	public static void addPhotoToGallery(String strMyImagePath, MainActivity mainActivity) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(strMyImagePath);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		mainActivity.sendBroadcast(mediaScanIntent);
	}
	
	// Check whether network is available or not.
	public static boolean isNetworkAvailable(Context context) {
		boolean isConnected = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			// Any exception is treated as offline.
			if (cm.getActiveNetworkInfo() != null) {
				isConnected = true;
			}
		} catch (Exception ex) {
			isConnected = false;
		}
		return isConnected;
	}

	// Scales the image down to the desired size and stores it in a temp file;
	// returns the path of the image to use.
	public static String decodeFile(String path, int DESIREDWIDTH,int DESIREDHEIGHT, String albumName,MainActivity mainActivity) {

		// Stays null if anything fails before the scaled image is written, which makes the method
		// fall back to the original path.
		String strMyImagePath = null;
		Bitmap scaledBitmap = null;
		try {
			// Decode image
			Bitmap unscaledBitmap = ScalingUtilities.decodeFile(path,DESIREDWIDTH, DESIREDHEIGHT,ScalingUtilities.ScalingLogic.FIT);
			// Scales only when a dimension exceeds the bounds. For example, 800x600 within
			// 1024x1024 returns the original path unchanged, while 2000x1500 is scaled to fit.
			if (!(unscaledBitmap.getWidth() <= DESIREDWIDTH && unscaledBitmap.getHeight() <= DESIREDHEIGHT)) {
				scaledBitmap = ScalingUtilities.createScaledBitmap(unscaledBitmap, DESIREDWIDTH,DESIREDHEIGHT, ScalingUtilities.ScalingLogic.FIT);
				unscaledBitmap.recycle();
			}
			else {
				unscaledBitmap.recycle();
				return path;
			}

			// Store to tmp file
			File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			File albumF = new File(storageDir, albumName);
			if (!albumF.mkdirs()) {
				Log.d(Constants.Log_TAG, "Album not created");
			}
			// Every call writes the same file name, so a later call overwrites the previous scaled
			// image. Callers must use the returned path before the next call.
			File f = new File(albumF.getAbsolutePath(), "/scaledtemp.jpg");
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(f);
				// compress reports a failed write by returning false.
				if (!scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos))
					throw new IOException("Scaled image not written");
				fos.flush();
				fos.close();
				strMyImagePath = f.getAbsolutePath();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Add image to gallery
			if (mainActivity != null && strMyImagePath != null) {
				addPhotoToGallery(strMyImagePath, mainActivity);
			}
			scaledBitmap.recycle();
		} catch (Throwable e) {
		}

		// Also covers a Throwable such as OutOfMemoryError raised while decoding or scaling.
		if (strMyImagePath == null) {
			return path;
		}
		return strMyImagePath;

	}
	
	// Loads the message details
	public static void LoadMessageDetailsFragment(MainActivity mainActivity){
		MessageDbAdapter messageDbAdapter = new MessageDbAdapter(mainActivity);

		Message message = messageDbAdapter.GetPushMessage();
		// Reset before the lookup, so the id is cleared even when no pushed message is found.
		Constants.PUSH_MSG_ID = "0";
		if (message != null) {
			Bundle bundle = new Bundle();
			bundle.putString("msgId", message.getMsgId());
			bundle.putString("tagName", message.getTag());
			bundle.putString("description", message.getMessage());
			bundle.putString("imageURL", message.getImgURL());
			bundle.putString("latitude", message.getLatitude());
			bundle.putString("longitude", message.getLongitude());

			MessageDetailsFragment messageDetailsFragment = new MessageDetailsFragment();
			messageDetailsFragment.setArguments(bundle);
			mainActivity.AddFragmentToStack(messageDetailsFragment,Constants.MESSAGE_DETAILS_FRAGMENT);
		}

	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static int byteSizeOf(Bitmap bitmap) {
		int byteCount =0;
		try {
			// On API 19+ the allocation size can exceed the pixel data when the buffer is reused.
			// Below API 12 the size is row bytes times height, e.g. 400 × 100 = 40000. The result
			// is 0 if an exception occurs.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      			byteCount = bitmap.getAllocationByteCount();
   			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
      			byteCount = bitmap.getByteCount();
   			} else {
   				 byteCount = bitmap.getRowBytes() * bitmap.getHeight();
   			}
				 
		}
		catch (Exception ex) {
			 Log.d(Constants.Log_TAG,"Exception: " + ex.getStackTrace().toString());
		}
		return byteCount;
		  
	}
	
	/**
	 * The dialog is null when it could not be shown, and dismiss throws once its window has gone
	 * with the activity; either way the caller goes on to apply its result.
	 */
	public static void DismissProgressDialog(ProgressDialog progressDialog) {
		try {
			if (progressDialog != null)
				progressDialog.dismiss();
		} catch (Exception e) {
			Log.e(Constants.Log_TAG, "window leak error");
		}
	}

	// Returns the stored block words flag from shared preferences.
	public static boolean GetBlockWordsFlag(MainActivity mainActivity){
		
		boolean blockWordsFlag_CurrentStatus = true;
		SharedPreferences pref = mainActivity.getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE); 
		// Defaults to true when the key was never stored.
		blockWordsFlag_CurrentStatus = pref.getBoolean("BLOCKFLAG", true);
		Log.d(Constants.Log_TAG, "Block word flag from shared pref: "+ blockWordsFlag_CurrentStatus);
		
		return blockWordsFlag_CurrentStatus;
	
	}
	
	// Returns the stored white words flag from shared preferences.
	public static boolean GetWhiteWordsFlag(MainActivity mainActivity){
		
		boolean whiteWordsFlag_CurrentStatus = true;
		SharedPreferences pref = mainActivity.getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE); 
		whiteWordsFlag_CurrentStatus = pref.getBoolean("WHITEFLAG", true);
		Log.d(Constants.Log_TAG, "White word flag from shared pref: "+ whiteWordsFlag_CurrentStatus);
		
		return whiteWordsFlag_CurrentStatus;
	
	}
	
	// Returns the stored channel words flag from shared preferences.
	public static boolean GetChannelWordsFlag(MainActivity mainActivity){
		
		boolean channelWordsFlag_CurrentStatus = true;
		SharedPreferences pref = mainActivity.getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE); 
		channelWordsFlag_CurrentStatus = pref.getBoolean("CHANNELFLAG", true);
		Log.d(Constants.Log_TAG, "Channel word flag from shared pref: "+ channelWordsFlag_CurrentStatus);
		
		return channelWordsFlag_CurrentStatus;
	
	}
	
	// Returns whether notifications are enabled in shared preferences.
	public static boolean GetStoredNotification(MainActivity mainActivity){
		
		boolean storedNotifications = true;
		SharedPreferences pref = mainActivity.getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE); 
		// Defaults to true, so notifications count as enabled until a value is stored.
		storedNotifications = pref.getBoolean("Notify", true);
		Log.d(Constants.Log_TAG, "Radius Miles from shared pref: "+ storedNotifications);
		
		return storedNotifications;
	
	}

	
}
