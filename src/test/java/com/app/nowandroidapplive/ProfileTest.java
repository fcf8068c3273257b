/*
 * Drives the profile screen, reached from the inbox through settings and then the profile button.
 * The @Before method stores accepted terms, the name "Alice" and a GCM id with version 1, so
 * MainActivity opens straight into the inbox. openProfile walks the menu and idles the main looper
 * after each click so fragment transactions run. save clicks R.id.action_post_blocked_words, which
 * this screen treats as saving. Results are checked against both the web service stub's device
 * record and local preferences.
 */
package com.app.nowandroidapplive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;

import com.app.nowandroidapplive.utils.Constants;
import com.app.nowandroidapplive.utils.Utils;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The profile screen, reached from the inbox through settings. */
public class ProfileTest extends AppTest {

	private MainActivity main;

	@Before
	public void registered() {
		Utils.StoreAcceptedTC(app, "1");
		Utils.StorePrefrence(app, Constants.USERNAME, "Alice");
		// Stores the same GCM id and PROPERTY_VERSION pair that MessagesBase.launch writes, so
		// start-up skips registration.
		app.getSharedPreferences(Constants.SHARED_PREFERENCES, 0).edit()
				.putString(Constants.PROPERTY_REG_ID, "gcm-id").putInt("PROPERTY_VERSION", 1).commit();
	}

	private ProfileFragment openProfile() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		FragmentManager fm = main.getSupportFragmentManager();
		shadowOf(main).clickMenuItem(R.id.action_settings);
		// Idles the main looper so the settings fragment is attached before its profile button is
		// looked up by tag.
		shadowOf(Looper.getMainLooper()).idle();
		fm.findFragmentByTag(Constants.SETTINGS_FRAGMENT).getView().findViewById(R.id.btnProfile).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (ProfileFragment) fm.findFragmentByTag(Constants.PROFILE_FRAGMENT);
	}


	private void takeCameraPhoto(ProfileFragment profile) throws Exception {
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		profile.getView().findViewById(R.id.textViewUpload).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.pick_camera).performClick();
		Intent camera = shadowOf(main).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Writes a JPEG at the capture intent's output path using RegistrationTest.writeJpeg, so a
		// real image exists when RESULT_OK is delivered.
		RegistrationTest.writeJpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
	}

	private void save() {
		shadowOf(main).clickMenuItem(R.id.action_post_blocked_words);
	}

	@Test
	public void savesNewNameAndCameraPhoto() throws Exception {
		ProfileFragment profile = openProfile();
		EditText name = profile.getView().findViewById(R.id.textViewName);
		assertEquals("Alice", name.getText().toString());
		takeCameraPhoto(profile);
		name.setText("Alicia");
		save();

		// The update finishes in the background, so the test waits for its toast before reading
		// the stub.
		assertTrue(waitFor(() -> "Profile Updated".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("Alicia", server.device(DEVICE).userName);
		assertTrue(server.device(DEVICE).profilePic.startsWith(server.url() + "files/"));
		assertEquals("Alicia", Utils.getStorePrefrence(app, Constants.USERNAME));
		// The photo path stored locally must match the URL the stub holds, meaning the uploaded
		// URL is what gets saved.
		assertEquals(server.device(DEVICE).profilePic, Utils.getStorePrefrence(app, Constants.USERPHOTOPATH));
		// After a successful save, the profile fragment is no longer found by its tag.
		assertTrue(main.getSupportFragmentManager().findFragmentByTag(Constants.PROFILE_FRAGMENT) == null);
	}

	@Test
	public void refusesNoLocationEmptyNameNoNetworkAndAFailedUpload() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With no last known GPS location, save refuses first with the location toast, before the
		// name or network is checked.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		openProfile();
		save();
		assertEquals(app.getString(R.string.loc_not_available), ShadowToast.getTextOfLatestToast());

		setLocation(51.5, -0.12);
		// Opens a new activity, which now has a location fix, to reach the later checks.
		ProfileFragment profile = openProfile();
		EditText name = profile.getView().findViewById(R.id.textViewName);
		name.setText("");
		save();
		assertEquals(app.getString(R.string.name_msg_validation_error), ShadowToast.getTextOfLatestToast());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Keeps the current network info so it can be restored after the no-network check.
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		name.setText("Alicia");
		save();
		assertEquals(app.getString(R.string.net_not_available), ShadowToast.getTextOfLatestToast());

		shadowOf(cm).setActiveNetworkInfo(network);
		takeCameraPhoto(profile);
		// The photo is taken first and the stub stopped after, so this save fails at the upload.
		// Both the image-upload toast and the failure toast must appear, and the stored name stays
		// "Alice".
		server.stop();
		save();
		assertTrue(waitFor(() -> "Failed to update try again.".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(ShadowToast.showedToast(app.getString(R.string.image_upload_error)));
		assertEquals("Alice", Utils.getStorePrefrence(app, Constants.USERNAME));
	}
}
