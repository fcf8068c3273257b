/*
 * Exercises the white words list reached from settings. Two words are added through the add screen
 * and posted to the web service stub, then one is deleted from the contextual bar after its row is
 * ticked. The stub's stored string, the visible rows and the local database must all agree. A
 * second test checks that ticking a row twice leaves it unticked when the list draws it again.
 */
package com.app.nowandroidapplive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.app.nowandroidapplive.dbhelper.WhiteWordsDbAdapter;
import com.app.nowandroidapplive.model.WhiteWords;

import java.util.Arrays;

import org.junit.Test;

/** White words: added from the settings' white list, posted, listed and deleted. */
public class WhiteWordsTest extends ScreenTestBase {

	private static final String LIST = "WHITE_WORDS_FRAGMENT", ADD = "ADD_WHITE_WORDS_FRAGMENT";

	@Test
	public void wordsAreAddedAndDeletedThroughTheWebService() throws Exception {
		pick(R.id.action_settings);
		click("SETTINGS_FRAGMENT", R.id.btnWhiteList);
		for (String word : new String[] { "news", "local news" }) {
			pick(R.id.action_add_whited_words);
			typeAndSave(ADD, R.id.txtWhiteWord, R.id.action_post_whited_words, word);
			waitForToast(R.string.add_word_success_white);
			assertTrue(waitFor(() -> screen(ADD) == null));
		}
		// The stored string keeps the order in which the words were added, and "local news" loses
		// its space; the list shows its rows in the opposite order.
		assertEquals("news,localnews", device().whiteWords);
		assertEquals(Arrays.asList("localnews", "news"), rows(LIST, R.id.lstViewWhiteWords, R.id.lblWhiteWords));

		// Row 1 is "news", so after the delete only "localnews" remains.
		contextual(tick(LIST, R.id.lstViewWhiteWords, R.id.chkWhiteWords, 1), R.id.item_delete);
		waitForToast(R.string.delete_white_word_success);
		assertEquals("localnews", device().whiteWords);
		assertEquals(Arrays.asList("localnews"), rows(LIST, R.id.lstViewWhiteWords, R.id.lblWhiteWords));
		assertEquals(1, new WhiteWordsDbAdapter(app).GetWhiteWords("").size());
	}

	@Test
	public void aRowTickedAndUntickedStaysUnticked() {
		WhiteWords word = new WhiteWords();
		word.setWhiteWord("news");
		new WhiteWordsDbAdapter(app).InsertWhiteWord(word);
		pick(R.id.action_white_words);
		tick(LIST, R.id.lstViewWhiteWords, R.id.chkWhiteWords, 0);
		tick(LIST, R.id.lstViewWhiteWords, R.id.chkWhiteWords, 0);
		assertFalse(tickedOnRedraw(LIST, R.id.lstViewWhiteWords, R.id.chkWhiteWords, 0));
	}
}
