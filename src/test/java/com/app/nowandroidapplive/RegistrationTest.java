/*
 * Covers the terms screen and user registration. The first test follows the terms link into
 * TermsAndConditionsActivity and accepts, which stores acceptance, turns on notifications and
 * turns off the three list flags. The second test seeds channel and block words on the web service
 * stub, picks a gallery photo, turns on the anonymous button, and registers. It expects
 * MainActivity to start, the stub's device record to be filled, and the lists to be copied into
 * local tables. The third test walks through the refusals. writeJpeg is shared with ProfileTest
 * and makes a small real JPEG.
 */
package com.app.nowandroidapplive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import com.app.nowandroidapplive.dbhelper.BlockWordsDbAdapter;
import com.app.nowandroidapplive.dbhelper.ChannelWordsDbAdapter;
import com.app.nowandroidapplive.utils.Constants;
import com.app.nowandroidapplive.utils.Utils;
import com.app.nowandroidapplive.ws.WebServiceHandler;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The terms and the registration. */
public class RegistrationTest extends AppTest {

	private UserRegistrationActivity open() {
		return Robolectric.buildActivity(UserRegistrationActivity.class).setup().get();
	}

	@Test
	public void termsLinkShowsTermsAndAcceptStoresThem() {
		UserRegistrationActivity reg = open();
		reg.findViewById(R.id.textViewTerms).performClick();
		Intent next = shadowOf(reg).getNextStartedActivity();
		assertEquals(TermsAndConditionsActivity.class.getName(), next.getComponent().getClassName());

		Activity terms = Robolectric.buildActivity(TermsAndConditionsActivity.class, next).setup().get();
		WebView page = terms.findViewById(R.id.wvTermsAndConditions);
		// The terms page is a WebView loading Constants.T_AND_C_URL.
		assertEquals(Constants.T_AND_C_URL, shadowOf(page).getLastLoadedUrl());
		terms.findViewById(R.id.btnAcceptTermsAndConditions).performClick();

		SharedPreferences prefs = app.getSharedPreferences(Constants.SHARED_PREFERENCES, 0);
		assertEquals("1", Utils.CheckUserHasAcceptedTC(app));
		assertTrue(prefs.getBoolean("Notify", false));
		// Each default here is true, so the assertion holds only if all three flags were stored,
		// each as false.
		assertFalse(prefs.getBoolean("BLOCKFLAG", true) || prefs.getBoolean("WHITEFLAG", true)
				|| prefs.getBoolean("CHANNELFLAG", true));
		assertTrue(terms.isFinishing());
	}

	@Test
	public void registersWithGalleryPhotoLoadsListsAndOpensInbox() throws Exception {
		WebServiceHandler ws = new WebServiceHandler();
		// Stores channel and block words on the stub for this device before registering, so the
		// test can check that registration downloads them.
		assertTrue(ws.PostChanneledWordsToCloud(app, "news,sport", "true"));
		assertTrue(ws.PostBlockedWordsToCloud(app, "spam,nullify", "true"));

		UserRegistrationActivity reg = open();
		// Opening the registration screen already schedules an alarm.
		assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
		reg.findViewById(R.id.imageViewPic).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.pick_gallary).performClick();
		Intent pick = shadowOf(reg).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
		File picture = new File(app.getCacheDir(), "picked.jpg");
		writeJpeg(picture);
		// Returns the picked file as the chooser's result, with its file Uri as the data.
		shadowOf(reg).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		reg.findViewById(R.id.imageBtnAnnony).performClick();
		assertTrue(reg.findViewById(R.id.imageBtnAnnony).isSelected());
		((EditText) reg.findViewById(R.id.editTextName)).setText("Alice");
		reg.findViewById(R.id.btnAcceptTermsAndConditions).performClick();
		// Registration completes in the background, so the test waits until an activity has been
		// started before reading which one.
		assertTrue(waitFor(() -> shadowOf(reg).peekNextStartedActivity() != null));
		assertEquals(MainActivity.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());

		assertEquals("Alice", server.device(DEVICE).userName);
		assertTrue(server.device(DEVICE).profilePic.startsWith(server.url() + "files/"));
		// The GCM id stored locally must equal the one the stub recorded for the device.
		assertEquals(server.device(DEVICE).gcmRegId, Utils.getStorePrefrence(app, Constants.PROPERTY_REG_ID));
		assertEquals("1", Utils.CheckUserHasAcceptedTC(app));
		// The downloaded lists are read back as comma-joined strings equal to what was seeded. The
		// test waits because they may still be loading after MainActivity starts.
		assertTrue(waitFor(() -> "news,sport".equals(new ChannelWordsDbAdapter(app).GetAllChanneledWords(""))
				&& "spam,nullify".equals(new BlockWordsDbAdapter(app).GetAllBlockedWords(""))));
	}

	@Test
	public void refusesShortOrBlankNamesNoNetworkAndAFailedRegistration() throws Exception {
		UserRegistrationActivity reg = open();
		EditText name = reg.findViewById(R.id.editTextName);
		// "abc" is three characters and is refused when Done is pressed on the keyboard; the toast
		// requires more than 3.
		name.setText("abc");
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("User name must be greater than 3 characters.", ShadowToast.getTextOfLatestToast());

		// A name of only spaces counts as empty when the button is pressed.
		name.setText("    ");
		reg.findViewById(R.id.btnAcceptTermsAndConditions).performClick();
		assertEquals("User name can not empty", ShadowToast.getTextOfLatestToast());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		name.setText("Alice");
		reg.findViewById(R.id.btnAcceptTermsAndConditions).performClick();
		assertEquals(app.getString(R.string.net_not_available), ShadowToast.getTextOfLatestToast());

		shadowOf(cm).setActiveNetworkInfo(network);
		// With the network restored but the stub stopped, registration fails. No activity starts
		// and PROPERTY_REG_ID stays "".
		server.stop();
		reg.findViewById(R.id.btnAcceptTermsAndConditions).performClick();
		assertTrue(waitFor(() -> "Failed to register try again.".equals(ShadowToast.getTextOfLatestToast())));
		assertNull(shadowOf(reg).getNextStartedActivity());
		assertEquals("", Utils.getStorePrefrence(app, Constants.PROPERTY_REG_ID));
	}

	/**
	 * Creates the parent folders, then writes a 64x48 bitmap filled with one colour as JPEG at
	 * quality 90. The try-with-resources block closes the stream even if compress throws.
	 */
	static void writeJpeg(File file) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}
}
