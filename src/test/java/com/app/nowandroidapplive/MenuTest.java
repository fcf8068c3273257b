/*
 * Checks which menu items MainActivity shows as the user moves between the inbox, settings, white
 * words, channel words and the add-message screen, using ScreenTestBase's pick, shown and back
 * helpers. It also checks that the FAQ, share-app and share-message items start the expected
 * intents.
 */
package com.app.nowandroidapplive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.app.nowandroidapplive.utils.Constants;

import org.junit.Test;

/** The menu: items shown and hidden per screen, the screens and links it opens. */
public class MenuTest extends ScreenTestBase {

	@Test
	public void itemsFollowTheScreen() {
		assertTrue(shown(R.id.action_add_message_bar));
		assertTrue(shown(R.id.action_settings));
		assertFalse(shown(R.id.action_inbox));

		pick(R.id.action_settings);
		assertTrue(shown(R.id.action_inbox));
		assertFalse(shown(R.id.action_settings));
		// On settings, the radius item stays hidden along with settings itself.
		assertFalse(shown(R.id.action_set_radius));

		pick(R.id.action_white_words);
		assertTrue(shown(R.id.action_add_whited_words));
		assertFalse(shown(R.id.action_add_message_bar));
		pick(R.id.action_add_whited_words);
		assertTrue(shown(R.id.action_post_whited_words));
		// On an add screen the item with id empty must stay hidden.
		assertFalse(shown(R.id.empty));
		back();
		pick(R.id.action_channel_words);
		assertTrue(shown(R.id.action_add_channeled_words));

		// Picking inbox from a nested screen clears the back stack entirely, and the inbox's items
		// come back.
		pick(R.id.action_inbox);
		assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
		assertFalse(shown(R.id.action_add_whited_words));
		assertTrue(shown(R.id.action_add_message_bar));
		pick(R.id.action_add_message_bar);
		assertNotNull(screen(Constants.ADD_MESSAGE_FRAGMENT));
		assertTrue(shown(R.id.action_post_message_bar));
		assertFalse(shown(R.id.empty));
	}

	@Test
	public void linksAndSharesStartTheirIntents() {
		pick(R.id.action_faq);
		Intent faq = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, faq.getAction());
		assertEquals(Constants.FAQ_URL, faq.getDataString());

		pick(R.id.action_share_app);
		// The started activity wraps the SEND intent in EXTRA_INTENT, as a chooser intent does, so
		// the SEND intent is read from there.
		Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(Constants.APP_URL));

		pick(R.id.action_about_us);
		assertTrue(shown(R.id.action_share_msg));
		pick(R.id.action_share_msg);
		share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// From About us the subject is share_msg and a space with nothing after it; on the details
		// screen the tag follows the space.
		assertEquals(main.getString(R.string.share_msg) + " ", share.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
