/*
 * Drives the set-radius screen, opened from the inbox's options menu, and checks what happens when
 * the seek bar is released. An accepted radius is drawn as a circle around the place marker,
 * stored in shared preferences and sent to the web service stub. A radius that the server refuses,
 * or that cannot be sent with no network, is not kept when the screen is opened again.
 */
package com.app.nowandroidapplive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;

import com.app.nowandroidapplive.utils.Constants;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Circle;

import org.junit.After;
import org.junit.Test;

/** Set radius: the map with the place and circle, the seek bar sending the radius. */
public class SetRadiusTest extends ScreenTestBase {

	private static final String RADIUS = "SETTINGS_RADIUS_FRAGMENT";

	@After
	public void restoreRadius() {
		// Puts the static radius back to 5000, the value each test expects the bar to open at, so
		// that a radius set in one test does not carry into the next.
		Constants.LOCATION_ORDER = 5000;
	}

	private GoogleMap map() {
		return ((MapFragment) main.getFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	private SeekBar open() {
		pick(R.id.action_set_radius);
		return find(RADIUS, R.id.seekBar);
	}

	/** Drags the thumb to the value and lets go. */
	private void release(SeekBar bar, int miles) {
		bar.setProgress(miles);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	@Test
	public void releasedRadiusIsDrawnSentAndStored() throws Exception {
		SeekBar bar = open();
		assertEquals(5000, bar.getProgress());
		assertEquals(51.5, map().getMarkers().get(0).getPosition().latitude, 1e-9);
		assertTrue(map().getCircles().isEmpty());

		release(bar, 10);
		Circle circle = map().getCircles().get(0);
		// The circle takes its radius in metres: 10 miles is about 10 × 1609.34 = 16093 metres,
		// and the tolerance of 1 allows for rounding.
		assertEquals(16093, circle.getRadius(), 1);
		assertEquals(-0.12, circle.getCenter().longitude, 1e-9);
		assertTrue(waitFor(() -> "10".equals(main.getSharedPreferences(Constants.SHARED_PREFERENCES, 0)
				.getString(Constants.MESSAGE_RADIUS, null))));
		assertEquals(10, device().radius);
		assertEquals(51.5, device().latitude, 1e-9);

		back();
		assertEquals(10, open().getProgress());
		assertEquals(1, map().getCircles().size());
	}

	@Test
	public void radiusIsKeptOnlyWhenTheServerTakesIt() throws Exception {
		SeekBar bar = open();
		server.stop();
		release(bar, 20);
		waitForToast(R.string.error_radius_update);
		noNetwork();
		release(bar, 30);
		waitForToast(R.string.radius_no_net_error);
		back();
		// Neither failed value was kept, because the bar reopens at 5000 rather than at 20 or 30.
		assertEquals(5000, open().getProgress());
	}
}
