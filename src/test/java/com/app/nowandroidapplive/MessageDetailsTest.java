/*
 * Tests MessageDetailsFragment, reached by storing a message, launching MainActivity and tapping
 * its inbox row. Files are served by the test server through upload. A photo is cached under the
 * album directory, and a video is saved under now_videos and played with a video/mp4 intent. Map
 * markers, map taps, the translate button and message sharing are checked through the intents they
 * start. An offline test checks the cached photo and the no-map layout.
 */
package com.app.nowandroidapplive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.nowandroidapplive.utils.Constants;
import com.app.nowandroidapplive.utils.Utils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A message's details (MessageDetailsFragment), opened from an inbox row. */
public class MessageDetailsTest extends MessagesBase {

	/**
	 * Encodes a blank 8 by 6 RGB image as JPEG with ImageIO, giving valid image bytes for uploads
	 * and for the cache.
	 */
	static byte[] jpeg() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private ImageView photo() {
		return (ImageView) main.findViewById(R.id.imgMessageImage);
	}

	/**
	 * The map comes from the SupportMapFragment in the shown fragment's child manager under
	 * R.id.map.
	 */
	private GoogleMap map() {
		return ((SupportMapFragment) shown().getChildFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	@Test
	public void showsTextSenderDownloadedPhotoAndPinAndSharesTheMessage() throws Exception {
		String url = upload(file("p.jpg", jpeg()));
		store("1", "#traffic", "Jam on the bridge", "roads", url, "", false, "True");
		// External storage is marked mounted before launch; the cached photo file checked below
		// sits under the album directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		launch();
		tap(0);

		assertEquals("#traffic", text(R.id.txtMsgTitle));
		assertEquals("Jam on the bridge", text(R.id.txtMsgDescription));
		// The sender name and the channel are in the action bar's custom view, not in the fragment
		// layout.
		View bar = main.getActionBar().getCustomView();
		assertEquals("Ann", ((TextView) bar.findViewById(R.id.userName)).getText().toString());
		assertEquals("roads", ((TextView) bar.findViewById(R.id.txtChanneltop)).getText().toString());
		File cached = Utils.getImageFileHandle(main.getString(R.string.album_name), "1");
		// Waits until the cached file has content and the ImageView has a drawable.
		assertTrue(waitFor(() -> cached.length() > 0 && photo().getDrawable() != null));
		assertEquals(View.GONE, main.findViewById(R.id.loadingBarRelativeLayout).getVisibility());

		Marker pin = map().getMarkers().get(0);
		assertEquals("51.5,-0.12", pin.getPosition().latitude + "," + pin.getPosition().longitude);
		// Tapping the pin opens the Google Maps app with a q= query made of the pin's latitude and
		// longitude.
		map().getOnMarkerClickListener().onMarkerClick(pin);
		Intent maps = shadowOf(main).getNextStartedActivity();
		assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());
		assertEquals("http://maps.google.com/maps?q=51.5,-0.12", maps.getDataString());

		select(R.id.action_share_msg);
		Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is the description, a period and a space, then the photo URL; the
		// subject puts the tag after share_msg.
		assertEquals("Jam on the bridge. " + url, share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(main.getString(R.string.share_msg) + " #traffic", share.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void withoutMapPermissionThereIsNoPinAndTapsOpenTheTappedPlaceOrTranslate() {
		// With the last argument False no pin is placed, and no photo is shown because none was
		// stored.
		store("1", "#traffic", "Jam", "", "", "", false, "False");
		launch();
		tap(0);

		assertTrue(map().getMarkers().isEmpty());
		assertEquals(View.GONE, photo().getVisibility());
		map().getOnMapClickListener().onMapClick(new LatLng(48.85, 2.35));
		assertEquals("http://maps.google.com/maps?q=48.85,2.35", shadowOf(main).getNextStartedActivity().getDataString());

		main.findViewById(R.id.btnTranslate).performClick();
		Intent translate = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, translate.getAction());
		// The URL joins TRANSLATE_URL, "en/", the tag without its leading # and the description,
		// so #traffic with Jam gives "en/traffic Jam".
		assertEquals(Constants.TRANSLATE_URL + "en/traffic Jam", translate.getDataString());

		// checkActivities(true) makes starting an activity that nothing resolves fail, so the
		// second map tap shows the maps_not_installed toast.
		shadowOf(app).checkActivities(true);
		map().getOnMapClickListener().onMapClick(new LatLng(48.85, 2.35));
		assertEquals(main.getString(R.string.maps_not_installed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void videoMessageDownloadsTheVideoAndShowsItsThumbnail() throws Exception {
		// Any bytes can serve as the clip; the saved file is compared to them byte for byte.
		byte[] clip = "....ftypmp42 clip".getBytes();
		String video = upload(file("v.mp4", clip));
		store("1", "#clip", "Goal", "", video, upload(file("t.jpg", jpeg())), false, "True");
		launch();
		tap(0);

		assertTrue(waitFor(() -> "Video downloading success.".equals(ShadowToast.getTextOfLatestToast())));
		// The video is saved as now_videos/video_<id>.mp4 under external storage, so id 1 gives
		// video_1.mp4.
		File saved = new File(Environment.getExternalStorageDirectory(), "now_videos/video_1.mp4");
		assertArrayEquals(clip, Files.readAllBytes(saved.toPath()));
		assertTrue(waitFor(() -> photo().getDrawable() != null));
		// Once the thumbnail is drawn, the video placeholder is hidden.
		assertEquals(View.GONE, main.findViewById(R.id.placeHolderVideo).getVisibility());

		// Tapping the image plays the saved file through its file Uri with type video/mp4.
		photo().performClick();
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals("video/mp4", play.getType());
		assertEquals(Uri.fromFile(saved), play.getData());
	}

	@Test
	public void aFailedVideoDownloadAndOneEndingAfterTheScreenIsLeftSayHowItWent() throws Exception {
		// Message 1 points at a file the server does not have, while message 2 is a real clip.
		// Rows list message 2 first, so tap(1) opens the failing one.
		store("1", "#gone", "", "", server.url() + "files/missing.mp4", upload(file("t.jpg", jpeg())), false, "True");
		store("2", "#clip", "", "", upload(file("v.mp4", "clip".getBytes())), upload(file("u.jpg", jpeg())), false, "True");
		launch();
		tap(1);
		assertTrue(waitFor(() -> "Video downloading failed.".equals(ShadowToast.getTextOfLatestToast())));
		main.getSupportFragmentManager().popBackStackImmediate();

		tap(0);
		// The activity is destroyed while the download may still be running; the success toast
		// must appear anyway.
		controller.pause().stop().destroy();
		assertTrue(waitFor(() -> "Video downloading success.".equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void offlineShowsTheCachedPhotoNoMapAndSaysAnUncachedPhotoIsNotDownloaded() throws Exception {
		store("1", "#cached", "", "", "http://127.0.0.1:1/p1.jpg", "", false, "True");
		store("2", "#new", "", "", "http://127.0.0.1:1/p2.jpg", "", false, "True");
		// Only message 1 gets a cached photo file under the album directory before launch.
		Files.write(Utils.getImageFileHandle(app.getString(R.string.album_name), "1").toPath(), jpeg());
		launch();
		// The active network is set to null after launch, so the details screens are opened
		// offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		// Row 1 is message 1, whose cached photo shows; the map layout is hidden in favour of
		// noMapLoadingRelativeLayout.
		tap(1);
		assertTrue(photo().getDrawable() != null);
		assertEquals(View.GONE, main.findViewById(R.id.loadingBarRelativeLayout).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.googleLayout).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.noMapLoadingRelativeLayout).getVisibility());
		main.getSupportFragmentManager().popBackStackImmediate();

		// Row 0 is message 2, with nothing cached. The loading text says no image was downloaded,
		// and the loading bar image is hidden.
		tap(0);
		assertEquals(main.getString(R.string.txt_no_img_downloaded), text(R.id.txtLoading));
		assertEquals(View.GONE, main.findViewById(R.id.imgLoadingBar).getVisibility());
	}
}
