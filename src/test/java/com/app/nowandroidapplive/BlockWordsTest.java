/*
 * Exercises the block-words screens through ScreenTestBase helpers. The list fragment and the add
 * fragment are found by tag, and words are added through the menu and the add screen's save
 * action. Each result is checked in three places: the visible rows, the test server's device
 * record and the BlockWordsDbAdapter table. The tests cover validation of typed words, deleting
 * ticked rows from the contextual action bar, a delete the server refuses, and the search filter.
 */
package com.app.nowandroidapplive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;

import com.app.nowandroidapplive.dbhelper.BlockWordsDbAdapter;
import com.app.nowandroidapplive.model.BlockWords;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Block words: the list, adding a word, the contextual bar, search. */
public class BlockWordsTest extends ScreenTestBase {

	/**
	 * Fragment tags used to look up the list screen and the add screen.
	 */
	private static final String LIST = "BLOCK_WORDS_FRAGMENT", ADD = "ADD_BLOCK_WORDS_FRAGMENT";

	/**
	 * Opens the add screen, types and saves the word, then waits until the add screen is gone
	 * before the next step.
	 */
	private void add(String word) throws InterruptedException {
		pick(R.id.action_add_blocked_words);
		typeAndSave(ADD, R.id.txtBlockWord, R.id.action_post_blocked_words, word);
		assertTrue(waitFor(() -> screen(ADD) == null));
	}

	private List<String> rows() {
		return rows(LIST, R.id.lstViewBlockWords, R.id.lblBlockWords);
	}

	/**
	 * Inserts the words straight into the local table before opening the list, so the rows exist
	 * when the list screen loads.
	 */
	private void openListWith(String... words) {
		BlockWordsDbAdapter db = new BlockWordsDbAdapter(app);
		for (String word : words) {
			BlockWords row = new BlockWords();
			row.setBlockWord(word);
			db.InsertBlockWord(row);
		}
		pick(R.id.action_block_words);
	}

	@Test
	public void addedWordsArePostedAndListedNewestFirst() throws Exception {
		pick(R.id.action_block_words);
		assertEquals(View.VISIBLE, find(LIST, R.id.emptyBlockWordsRealtiveLayout).getVisibility());
		add("spam");
		add("ham");
		// The screen lists newest first, while the server keeps the words in insertion order,
		// comma-joined.
		assertEquals(Arrays.asList("ham", "spam"), rows());
		assertEquals("spam,ham", device().blockedWords);
		// Adding a word also turns the server's block flag on.
		assertTrue(device().blockOn);
	}

	@Test
	public void addWordStripsSpacesAndCommasAndRefusesBlankDuplicateAndOffline() throws Exception {
		pick(R.id.action_block_words);
		pick(R.id.action_add_blocked_words);
		// Only a space and a comma: once they are stripped nothing is left, so the validation
		// toast appears.
		typeAndSave(ADD, R.id.txtBlockWord, R.id.action_post_blocked_words, " ,");
		assertEquals(toast(R.string.add_block_word_validation_error), ShadowToast.getTextOfLatestToast());

		EditText field = find(ADD, R.id.txtBlockWord);
		// The field itself strips spaces and commas from whatever is set into it, so "s p,am "
		// reads back as spam.
		field.setText("s p,am ");
		assertEquals("spam", field.getText().toString());
		menu().findItem(R.id.action_post_blocked_words).getActionView().performClick();
		assertTrue(waitFor(() -> screen(ADD) == null));

		pick(R.id.action_add_blocked_words);
		// SPAM differs from the stored spam only by case and is still refused as a duplicate.
		typeAndSave(ADD, R.id.txtBlockWord, R.id.action_post_blocked_words, "SPAM");
		waitForToast(R.string.add_block_word_duplicate_error);

		// With no network the save is refused with a toast, and neither the server's list nor the
		// local table grows.
		noNetwork();
		typeAndSave(ADD, R.id.txtBlockWord, R.id.action_post_blocked_words, "ham");
		assertEquals(toast(R.string.net_not_available), ShadowToast.getTextOfLatestToast());
		assertEquals("spam", device().blockedWords);
		assertEquals(1, new BlockWordsDbAdapter(app).GetBlockWords("").size());
	}

	@Test
	public void deletingTickedWordsPostsTheRestThenDeletesThem() throws Exception {
		openListWith("spam", "ham", "eggs");
		assertEquals(Arrays.asList("eggs", "ham", "spam"), rows());
		// In newest-first order row 1 is ham; ticking it starts the contextual bar with the count
		// in its title.
		ActionMode mode = tick(LIST, R.id.lstViewBlockWords, R.id.chkBlockWords, 1);
		assertEquals("1 selected", mode.getTitle().toString());
		contextual(mode, R.id.item_delete);
		assertTrue(waitFor(() -> rows().size() == 2));
		assertEquals(Arrays.asList("eggs", "spam"), rows());
		// After the delete, the server holds the remaining words in insertion order.
		assertEquals("spam,eggs", device().blockedWords);
		assertEquals(2, new BlockWordsDbAdapter(app).GetBlockWords("").size());
	}

	@Test
	public void anUntickedRowStaysUntickedWhileTwoOthersAreTicked() {
		openListWith("spam", "ham", "eggs");
		// Row 1 is ticked, then rows 0 and 2, then row 1 again, which unticks it. Two rows stay
		// ticked, and row 1 must not come back ticked when redrawn.
		for (int row : new int[] { 1, 0, 2, 1 })
			tick(LIST, R.id.lstViewBlockWords, R.id.chkBlockWords, row);
		assertFalse(tickedOnRedraw(LIST, R.id.lstViewBlockWords, R.id.chkBlockWords, 1));
		assertTrue(tickedOnRedraw(LIST, R.id.lstViewBlockWords, R.id.chkBlockWords, 2));
	}

	@Test
	public void selectAllThenDeleteEmptiesTheList() throws Exception {
		openListWith("spam", "ham", "eggs");
		ActionMode mode = tick(LIST, R.id.lstViewBlockWords, R.id.chkBlockWords, 0);
		contextual(mode, R.id.item_select_all);
		assertEquals("3 selected", mode.getTitle().toString());
		contextual(mode, R.id.item_delete);
		// Select all then delete sends an empty list to the server, empties the local table and
		// shows the empty-state layout again.
		assertTrue(waitFor(() -> find(LIST, R.id.emptyBlockWordsRealtiveLayout).getVisibility() == View.VISIBLE));
		assertEquals("", device().blockedWords);
		assertEquals(0, new BlockWordsDbAdapter(app).GetBlockWords("").size());
	}

	@Test
	public void deleteRefusedByTheServerKeepsTheWords() throws Exception {
		openListWith("spam", "ham");
		// With the server stopped, the delete fails with the insert-error toast and both rows stay
		// listed.
		server.stop();
		contextual(tick(LIST, R.id.lstViewBlockWords, R.id.chkBlockWords, 0), R.id.item_delete);
		waitForToast(R.string.add_block_word_insert_error);
		assertEquals(Arrays.asList("ham", "spam"), rows());
	}

	@Test
	public void searchFiltersTheListAndClearBringsItBack() throws Exception {
		openListWith("spam", "ham", "eggs");
		EditText search = find(LIST, R.id.txtSearch);
		// "am" matches ham and spam but not eggs; clearing the search hides the clear button and
		// restores all three rows.
		search.setText("am");
		assertEquals(Arrays.asList("ham", "spam"), rows());
		assertEquals(View.VISIBLE, find(LIST, R.id.btnClearSearch).getVisibility());
		click(LIST, R.id.btnClearSearch);
		assertEquals(Arrays.asList("eggs", "ham", "spam"), rows());
		assertEquals(View.GONE, find(LIST, R.id.btnClearSearch).getVisibility());
	}
}
