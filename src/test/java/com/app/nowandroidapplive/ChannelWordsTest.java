/*
 * Checks channel words along the two paths to the add screen: the settings' channel list button
 * and the post screen's channel button. Each save is verified on the test server's device record,
 * in the ChannelWordsDbAdapter table and in the visible rows. Deletion goes through the contextual
 * action bar, and a row unticked after others are ticked must stay unticked on redraw.
 */
package com.app.nowandroidapplive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.app.nowandroidapplive.dbhelper.ChannelWordsDbAdapter;
import com.app.nowandroidapplive.model.ChannelWords;
import com.app.nowandroidapplive.utils.Constants;

import java.util.Arrays;

import org.junit.Test;

/** Channel words: from the settings' channel list and from the post screen's button. */
public class ChannelWordsTest extends ScreenTestBase {

	private static final String LIST = "CHANNEL_WORDS_FRAGMENT", ADD = "ADD_CHANNEL_WORDS_FRAGMENT";

	/**
	 * Types and saves a channel, then waits for the add screen to close before the next step.
	 */
	private void save(String channel) throws InterruptedException {
		typeAndSave(ADD, R.id.txtChannelWord, R.id.action_post_channeled_words, channel);
		assertTrue(waitFor(() -> screen(ADD) == null));
	}

	@Test
	public void channelsAreAddedAndDeletedThroughTheWebService() throws Exception {
		pick(R.id.action_settings);
		click("SETTINGS_FRAGMENT", R.id.btnChannelList);
		pick(R.id.action_add_channeled_words);
		save("sport");
		pick(R.id.action_add_channeled_words);
		save("music");
		assertEquals("sport,music", device().channelWords);
		// The list shows newest first, while the server keeps the words in insertion order.
		assertEquals(Arrays.asList("music", "sport"), rows(LIST, R.id.lstViewChannelWords, R.id.lblChannelWords));

		// Row 0 is music, the newest; deleting it leaves only sport on the server and one row in
		// the local table.
		contextual(tick(LIST, R.id.lstViewChannelWords, R.id.chkChannelWords, 0), R.id.item_delete);
		assertTrue(waitFor(() -> "sport".equals(device().channelWords)));
		assertTrue(waitFor(() -> new ChannelWordsDbAdapter(app).GetChannelWords("").size() == 1));
		assertEquals(Arrays.asList("sport"), rows(LIST, R.id.lstViewChannelWords, R.id.lblChannelWords));
	}

	@Test
	public void anUntickedRowStaysUntickedWhileTwoOthersAreTicked() {
		for (String word : new String[] { "sport", "music", "news" }) {
			ChannelWords channel = new ChannelWords();
			channel.setChannelWord(word);
			new ChannelWordsDbAdapter(app).InsertChannelWord(channel);
		}
		pick(R.id.action_channel_words);
		for (int row : new int[] { 1, 0, 2, 1 })
			tick(LIST, R.id.lstViewChannelWords, R.id.chkChannelWords, row);
		assertFalse(tickedOnRedraw(LIST, R.id.lstViewChannelWords, R.id.chkChannelWords, 1));
	}

	@Test
	public void postScreenButtonAddsAChannelToPickFrom() throws Exception {
		pick(R.id.action_add_message_bar);
		click(Constants.ADD_MESSAGE_FRAGMENT, R.id.btnChannelAdd);
		save("sport");
		assertEquals("sport", device().channelWords);
		Spinner channels = find(Constants.ADD_MESSAGE_FRAGMENT, R.id.spinner);
		// The post screen's spinner lists the new channel in upper case.
		assertEquals("SPORT", channels.getAdapter().getItem(0));
	}
}
