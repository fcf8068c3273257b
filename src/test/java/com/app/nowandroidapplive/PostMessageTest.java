/*
 * Drives AddMessageFragment, opened from the inbox's "add" menu item, through posting, refusals
 * and media capture. openPostScreen registers a MediaStore provider, launches the inbox and opens
 * the screen. The int overload of post picks the "post" menu item and waits for the toast that
 * ends it. pickMedia and takePhoto click through the media pop-up and hand capture results back
 * with Robolectric's activity-result shadow. Results are read from what the web service stub
 * received.
 */
package com.app.nowandroidapplive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.Spinner;

import com.app.nowandroidapplive.dbhelper.ChannelWordsDbAdapter;
import com.app.nowandroidapplive.model.ChannelWords;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import server.WebServiceStub;

/** Posting a message (AddMessageFragment, menu "add", then "post"). */
public class PostMessageTest extends MessagesBase {


	private void openPostScreen() {
		// Registers the test's MediaStoreProvider under MediaStore.AUTHORITY, so the screen's
		// MediaStore calls reach a provider during the test.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		launch();
		select(R.id.action_add_message_bar);
		assertTrue(shown() instanceof AddMessageFragment);
	}

	private void type(int id, String text) {
		((EditText) main.findViewById(id)).setText(text);
	}

	/** Picks "post" and waits for the toast it ends with. */
	private void post(int toast) throws Exception {
		// Clears earlier toasts, so showedToast can only match a toast from this post and not one
		// left by an earlier attempt.
		ShadowToast.reset();
		select(R.id.action_post_message_bar);
		String text = main.getString(toast);
		assertTrue(text, waitFor(() -> ShadowToast.showedToast(text)));
	}

	/** Opens the media pop-up, picks photo or video and returns the camera intent. */
	private Intent pickMedia(int button) {
		main.findViewById(R.id.imgCamera).performClick();
		Dialog popUp = ShadowDialog.getLatestDialog();
		popUp.findViewById(button).performClick();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// Returns null when nothing was started for a result. This happens when the camera feature
		// is off and the screen only shows a toast.
		return started == null ? null : started.intent;
	}

	private Intent takePhoto() throws Exception {
		// Declares a camera and a resolvable ACTION_IMAGE_CAPTURE handler, so the screen goes on
		// to start the capture intent.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera";
		camera.activityInfo.name = "camera.Shoot";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		// In this code the pick_gallary button starts photo capture and pick_camera starts video
		// capture; the asserted actions confirm which does which.
		Intent shoot = pickMedia(R.id.pick_gallary);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.getAction());
		Uri out = shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes a real JPEG to the output path the screen chose before RESULT_OK is delivered, so
		// an image exists there when the result is handled.
		Files.write(Paths.get(out.getPath()), MessageDetailsTest.jpeg());
		shadowOf(main).receiveResult(shoot, Activity.RESULT_OK, null);
		assertEquals(main.getString(R.string.photo_capture_success), ShadowToast.getTextOfLatestToast());
		return shoot;
	}

	@Test
	public void postsTagTextChannelAndPlaceThenGoesBack() throws Exception {
		// Seeds "sports" in the local channel words so the spinner has an entry at position 0.
		ChannelWords sports = new ChannelWords();
		sports.setChannelWord("sports");
		new ChannelWordsDbAdapter(app).InsertChannelWord(sports);
		openPostScreen();

		type(R.id.txtTagName, "#fire");
		assertEquals("#fire", main.getActionBar().getTitle().toString());
		type(R.id.txtMessage, "Smoke downtown");
		Spinner channels = (Spinner) main.findViewById(R.id.spinner);
		// Before a choice is made, the spinner shows the prompt string rather than a channel.
		assertEquals(main.getString(R.string.txt_spinner_channel), channels.getSelectedItem());
		channels.setSelection(0);
		main.findViewById(R.id.btntogglelocation).performClick();
		post(R.string.post_msg_success);

		WebServiceStub.Msg sent = server.messages().get(0);
		assertEquals(DEVICE, sent.deviceId);
		assertEquals("#fire", sent.tag);
		assertEquals("Smoke downtown", sent.text);
		// The channel goes out upper-cased: "sports" is received as "SPORTS".
		assertEquals("SPORTS", sent.channel);
		assertEquals("", sent.imgUrl);
		assertEquals(51.5, sent.latitude, 1e-9);
		assertEquals(-0.12, sent.longitude, 1e-9);
		assertTrue(sent.loc);
		assertTrue(shown() instanceof MessageFragment);
	}

	/**
	 * Each refusal is triggered in turn by fixing the previous one: an empty tag, a latitude of
	 * 0.0, no network, GPS disabled (a dialog rather than a toast), and no camera. No message may
	 * reach the stub.
	 */
	@Test
	public void eachRefusalHasItsToastAndSendsNothing() throws Exception {
		openPostScreen();
		post(R.string.post_msg_validation_error);

		type(R.id.txtTagName, "#fire");
		// A latitude of exactly 0.0 counts as no location, even though the longitude is set.
		setLocation(0.0, -0.12);
		post(R.string.loc_not_available);

		setLocation(51.5, -0.12);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		post(R.string.net_not_available);

		shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
		// select is used here instead of post because this refusal shows an alert dialog, not a
		// toast.
		select(R.id.action_post_message_bar);
		assertEquals(main.getString(R.string.gps_alert_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		pickMedia(R.id.pick_gallary);
		assertEquals(main.getString(R.string.no_camera), ShadowToast.getTextOfLatestToast());
		assertTrue(server.messages().isEmpty());

		main.findViewById(R.id.btnChannelAdd).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		assertTrue(shown() instanceof AddChannelWordFragment);
	}

	@Test
	public void postsAPhotoTakenWithTheCamera() throws Exception {
		openPostScreen();
		noLocation();
		takePhoto();
		setLocation(51.5, -0.12);
		// A cancelled video capture after the photo must leave the photo in place; the post still
		// carries its uploaded URL and an empty thumbnail.
		shadowOf(main).receiveResult(pickMedia(R.id.pick_camera), Activity.RESULT_CANCELED, null);
		type(R.id.txtTagName, "#sky");
		post(R.string.post_msg_success);

		WebServiceStub.Msg sent = server.messages().get(0);
		// The photo is uploaded to the stub first, so the message carries a URL under server.url()
		// + "files/".
		assertTrue(sent.imgUrl, sent.imgUrl.startsWith(server.url() + "files/"));
		assertEquals("", sent.thumbnail);
		assertEquals(51.5, sent.latitude, 1e-9);
		assertEquals(-0.12, sent.longitude, 1e-9);
	}

	@Test
	public void postsAVideoWithItsThumbnail() throws Exception {
		openPostScreen();
		Intent record = pickMedia(R.id.pick_camera);
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.getAction());
		String path = ((Uri) record.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		Files.write(Paths.get(path), "....ftypmp42 clip".getBytes());
		// Gives the fake clip a 64x48 size, a 1000 ms duration and a frame at 500000, so the
		// screen can draw a thumbnail from it.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
		ShadowMediaMetadataRetriever.addFrame(path, 500000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		shadowOf(main).receiveResult(record, Activity.RESULT_OK, null);
		assertEquals(main.getString(R.string.video_capture_success), ShadowToast.getTextOfLatestToast());

		type(R.id.txtTagName, "#goal");
		post(R.string.post_msg_success);
		WebServiceStub.Msg sent = server.messages().get(0);
		// Both the clip and its thumbnail are uploaded; the message holds the video URL and a .jpg
		// thumbnail URL.
		assertTrue(sent.imgUrl, sent.imgUrl.endsWith(".mp4"));
		assertTrue(sent.thumbnail, sent.thumbnail.endsWith(".jpg"));
	}

	@Test
	public void aPostStillGoesOutWhenTheScreenIsLeftWhileItIsUnderway() throws Exception {
		openPostScreen();
		type(R.id.txtTagName, "#fire");
		Fragment screen = shown();
		// Holds AsyncTask work on a paused executor, so the screen can be left before the post's
		// background step runs.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		select(R.id.action_post_message_bar);
		main.getSupportFragmentManager().popBackStackImmediate();
		// Lets the main thread settle for one second, so the popped fragment is detached before
		// the background work runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(screen.getActivity());
		// Runs the held work after the fragment lost its activity; the stub must still get exactly
		// one message.
		background.runAll();
		assertEquals(1, server.messages().size());
	}

	@Test
	public void withTheServerDownThePostAndThePhotoUploadFailWithTheirToasts() throws Exception {
		openPostScreen();
		type(R.id.txtTagName, "#fire");
		// With the stub stopped, the text-only post fails with its toast and the screen stays
		// open.
		server.stop();
		post(R.string.message_post_error);
		assertTrue(shown() instanceof AddMessageFragment);

		// With a photo attached and the stub still down, the failure comes at the upload step and
		// shows the image-upload toast.
		takePhoto();
		post(R.string.image_upload_error);
		assertFalse(shown() instanceof MessageFragment);
	}
}
