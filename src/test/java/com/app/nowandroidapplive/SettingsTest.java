/*
 * Opens the settings screen through the options menu and checks its toggles and buttons. The
 * notification and private toggles only change local preferences. The block list and white list
 * toggles post to the web service stub and keep their stored flag only when the post succeeds.
 * Each button must bring up the screen registered under its own fragment tag.
 */
package com.app.nowandroidapplive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.ToggleButton;

import com.app.nowandroidapplive.utils.Constants;
import com.app.nowandroidapplive.utils.Utils;

import org.junit.Test;

/** Settings: local toggles, list toggles posted to the web service, the buttons. */
public class SettingsTest extends ScreenTestBase {

	private static final String SETTINGS = "SETTINGS_FRAGMENT";

	private ToggleButton toggle(int id) {
		return find(SETTINGS, id);
	}

	@Test
	public void togglesAreStoredAndListTogglesPosted() throws Exception {
		pick(R.id.action_settings);
		assertEquals("Settings", main.getActionBar().getTitle());
		SharedPreferences prefs = main.getSharedPreferences(Constants.SHARED_PREFERENCES, 0);

		toggle(R.id.toggleNotification).performClick();
		assertFalse(Utils.GetStoredNotification(main));
		toggle(R.id.btnToggleIsPrivate).performClick();
		assertTrue(prefs.getBoolean(Constants.ISPRIVATE, false));

		// The block list starts on, so the click below turns it off.
		assertTrue(toggle(R.id.btnToggleBlockList).isChecked());
		toggle(R.id.btnToggleBlockList).performClick();
		// The flag is polled because it may change after the click has returned.
		assertTrue(waitFor(() -> !Utils.GetBlockWordsFlag(main)));
		toggle(R.id.btnToggleWhiteList).performClick();
		assertTrue(waitFor(() -> !Utils.GetWhiteWordsFlag(main)));
		assertFalse(device().blockOn);
		assertFalse(device().whiteOn);

		toggle(R.id.btnToggleBlockList).performClick();
		assertTrue(waitFor(() -> device().blockOn && Utils.GetBlockWordsFlag(main)));
	}

	@Test
	public void refusedPostRevertsTheToggle() throws Exception {
		pick(R.id.action_settings);
		server.stop();
		toggle(R.id.btnToggleWhiteList).performClick();
		waitForToast(R.string.add_white_word_insert_error);
		// With the server stopped the post fails, so the toggle goes back to checked, the state it
		// had before the click.
		assertTrue(waitFor(() -> toggle(R.id.btnToggleWhiteList).isChecked()));
		assertTrue(Utils.GetWhiteWordsFlag(main));
	}

	@Test
	public void buttonsOpenTheirScreens() {
		pick(R.id.action_settings);
		int[] buttons = { R.id.btnSetRadius, R.id.btnBlackList, R.id.btnWhiteList, R.id.btnChannelList, R.id.btnProfile };
		String[] screens = { Constants.SETTINGS_RADIUS_FRAGMENT, Constants.BLOCK_WORDS_FRAGMENT,
				Constants.WHITE_WORDS_FRAGMENT, Constants.CHANNEL_WORDS_FRAGMENT, Constants.PROFILE_FRAGMENT };
		// The buttons and screens arrays pair up by index, so both must keep the same order. The
		// back() call pops each screen, so the next button is clicked on the settings screen
		// again.
		for (int i = 0; i < buttons.length; i++) {
			click(SETTINGS, buttons[i]);
			assertNotNull(screens[i], screen(screens[i]));
			back();
		}
	}
}
