/*
 * Tests the inbox list shown by MessageFragment, using MessagesBase helpers to store rows, launch
 * MainActivity and read list rows. Rows are checked for order, icons, read and unread styling, and
 * the ad view. Tapping a row opens MessageDetailsFragment, and the row reads as read once the user
 * returns. Other tests cover the 2000-row cap, replacing an older database file, recreating with
 * location off, the sender photo dialog, search, pull to refresh, and long-press selection with
 * the contextual bar's select-all and delete.
 */
package com.app.nowandroidapplive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.nowandroidapplive.dbhelper.DatabaseHelper;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The inbox (MessageFragment) and its rows, search, refresh and contextual bar. */
public class InboxTest extends MessagesBase {

	private static String tag(View row) {
		return ((TextView) row.findViewById(R.id.txtMessageTag)).getText().toString();
	}

	/**
	 * True when the tag's typeface carries the bold bit; a null typeface counts as not bold.
	 * Unread rows are bold.
	 */
	private static boolean bold(View row) {
		Typeface face = ((TextView) row.findViewById(R.id.txtMessageTag)).getTypeface();
		return face != null && (face.getStyle() & Typeface.BOLD) != 0;
	}

	/**
	 * Calls the list's long-click listener directly, passing the position as both position and id.
	 */
	private void longPress(int position) {
		list().getOnItemLongClickListener().onItemLongClick(list(), row(position), position, position);
	}

	@Test
	public void showsRowsNewestFirstAndTapOpensDetailsMarkedRead() {
		// As numbers the ids 12, 2 and 1 would sort traffic first, and as text news first. The
		// expected order video, news, traffic shows rows are listed by when they were stored,
		// latest first. The seventh argument true marks an anonymous sender, whose name is hidden.
		store("12", "#traffic", "Jam on the bridge", "", "", "", false, "True");
		store("2", "#news", "", "sports", "http://127.0.0.1:1/p.jpg", "", false, "True");
		store("1", "#video", "Look", "", "http://127.0.0.1:1/v.mp4", "http://127.0.0.1:1/t.jpg", true, "True");
		launch();

		assertEquals(3, list().getCount());
		View video = row(0), news = row(1), traffic = row(2);
		assertEquals("#video", tag(video));
		// A video attachment shows the vedio drawable and a photo shows camera_icon; the check
		// compares the resource each drawable was created from.
		assertEquals(R.drawable.vedio, shadowOf(((ImageView) video.findViewById(R.id.imgAttached)).getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, video.findViewById(R.id.textViewName).getVisibility());
		assertEquals(View.VISIBLE, news.findViewById(R.id.imgChannel).getVisibility());
		assertEquals(View.GONE, news.findViewById(R.id.txtMessage).getVisibility());
		assertEquals(R.drawable.camera_icon, shadowOf(((ImageView) news.findViewById(R.id.imgAttached)).getDrawable()).getCreatedFromResId());
		// A row with a channel shows the channel image, while a row without one keeps the space as
		// INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, traffic.findViewById(R.id.imgChannel).getVisibility());
		assertEquals("Ann", ((TextView) traffic.findViewById(R.id.textViewName)).getText().toString());
		assertTrue(bold(traffic));
		// Unread rows have the item_unread colour as a ColorDrawable background.
		assertEquals(main.getResources().getColor(R.color.item_unread), ((ColorDrawable) traffic.getBackground()).getColor());
		assertTrue(((android.view.ViewGroup) main.findViewById(R.id.adLayout)).getChildAt(0) instanceof AdView);

		tap(2);
		assertTrue(shown() instanceof MessageDetailsFragment);
		assertEquals("#traffic", ((TextView) main.findViewById(R.id.txtMsgTitle)).getText().toString());
		// Popping the back stack returns to the inbox, where only the tapped row becomes not bold
		// with item_read; the other two stay unread.
		main.getSupportFragmentManager().popBackStackImmediate();

		assertTrue(shown() instanceof MessageFragment);
		View read = row(2);
		assertFalse(bold(read));
		assertEquals(main.getResources().getColor(R.color.item_read), ((ColorDrawable) read.getBackground()).getColor());
		assertTrue(bold(row(1)));
		assertTrue(bold(row(0)));
	}

	@Test
	public void theNewestOfMoreThanTwoThousandMessagesAreListed() {
		SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
		db.beginTransaction();
		// Inserts 2001 rows in one transaction with raw SQL, binding MessageId 1 to 2001 and tags
		// #1 to #2001.
		for (int i = 1; i <= 2001; i++)
			db.execSQL("INSERT INTO tblMessage (TagName, Description, PhotoPath, AddedOn, MessageId, Channel, UserName, ProfilePhoto, Thumbnail, Loc)"
					+ " VALUES (?, '', '', '2024-05-01 10:00:00', ?, '', '', '', '', 'True')", new Object[] { "#" + i, i });
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
		launch();

		// Only 2000 rows are listed and the first is #2001, so the cap keeps the newest rows.
		assertEquals(2000, list().getCount());
		assertEquals("#2001", tag(row(0)));
	}

	@Test
	public void aDatabaseFromAnOlderVersionIsReplacedAndWhatIsStoredAfterStays() {
		// Creates the database file by hand at version 2 before the app opens it; storing
		// afterwards must work and leave exactly the one stored row.
		File path = app.getDatabasePath("n0w.sqlite");
		path.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		old.setVersion(2);
		old.close();
		store("1", "#traffic", "Jam", "", "", "", false, "True");
		assertEquals(Arrays.asList("1"), storedIds());
	}

	@Test
	public void recreatedWithGpsOffTheInboxIsShownOnce() {
		noLocation();
		launch();
		// Recreating the activity must not add a second MessageFragment; the loop counts across
		// every fragment the manager holds.
		controller.recreate();
		int inboxes = 0;
		for (Fragment f : controller.get().getSupportFragmentManager().getFragments())
			if (f instanceof MessageFragment)
				inboxes++;
		assertEquals(1, inboxes);
	}

	@Test
	public void senderPhotoTapShowsItInADialogButNotForAnAnonymousSender() {
		store("1", "#traffic", "Jam", "", "", "", true, "True");
		store("2", "#news", "Rain", "", "", "", false, "True");
		launch();

		// Row 1 is the anonymous sender stored first, and clicking its chkMessage opens no dialog;
		// the same click on row 0 does.
		row(1).findViewById(R.id.chkMessage).performClick();
		assertNull(ShadowDialog.getLatestDialog());
		row(0).findViewById(R.id.chkMessage).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
	}

	@Test
	public void searchByTagOrTextAndClear() {
		store("1", "#traffic", "Jam on the bridge", "", "", "", false, "True");
		store("2", "#news", "Rain", "", "", "", false, "True");
		launch();
		EditText search = (EditText) main.findViewById(R.id.txtSearch);
		Button clear = (Button) main.findViewById(R.id.btnClearSearch);

		// The filter matches the tag for "news" and the description for "bridge", one row each.
		search.setText("news");
		assertEquals(1, list().getCount());
		assertEquals("#news", tag(row(0)));
		assertEquals(View.VISIBLE, clear.getVisibility());
		search.setText("bridge");
		assertEquals(1, list().getCount());
		assertEquals("#traffic", tag(row(0)));

		// Clear empties the field, hides itself and brings back both rows.
		clear.performClick();
		assertEquals("", search.getText().toString());
		assertEquals(View.GONE, clear.getVisibility());
		assertEquals(2, list().getCount());
	}

	@Test
	public void pullToRefreshShowsMessagesStoredSince() {
		launch();
		// The empty-state layout shows before anything is stored; the row stored after launch
		// appears only after the refresh.
		assertEquals(View.VISIBLE, main.findViewById(R.id.emptyMsgRealtiveLayout).getVisibility());
		store("1", "#traffic", "Jam", "", "", "", false, "True");

		SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipe_container);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
		assertEquals(View.VISIBLE, list().getVisibility());
		assertEquals(1, list().getCount());
		assertEquals("#traffic", tag(row(0)));
	}

	private void action(ActionMode mode, int id) {
		// Performs a contextual menu item by invoking the menu's performItemAction through
		// reflection with flags 0.
		ReflectionHelpers.callInstanceMethod(mode.getMenu(), "performItemAction",
				ReflectionHelpers.ClassParameter.from(MenuItem.class, mode.getMenu().findItem(id)),
				ReflectionHelpers.ClassParameter.from(int.class, 0));
	}

	@Test
	public void longPressTogglesRowsAndDeleteRemovesTheSelectedOnes() throws Exception {
		store("1", "#a", "", "", "", "", false, "True");
		store("2", "#b", "", "", "", "", false, "True");
		store("3", "#c", "", "", "", "", false, "True");
		store("4", "#d", "", "", "", "", false, "True");
		launch();

		// Rows are #d, #c, #b, #a. Long presses on rows 1 and 2 select #c and #b, and the second
		// press on row 1 deselects #c, so the delete removes only #b (id 2).
		longPress(1);
		// mActionMode is the fragment's private field, read to reach the bar and its title.
		ActionMode mode = ReflectionHelpers.getField(shown(), "mActionMode");
		longPress(2);
		assertEquals("2 selected", mode.getTitle().toString());
		longPress(1);
		assertEquals("1 selected", mode.getTitle().toString());
		action(mode, R.id.item_delete);
		assertTrue(waitFor(() -> list().getCount() == 3));
		assertEquals(Arrays.asList("4", "3", "1"), storedIds());
		assertEquals("#c", tag(row(1)));

		// The delete ended the bar, so a new long press starts a different ActionMode with a fresh
		// count.
		longPress(0);
		ActionMode again = ReflectionHelpers.getField(shown(), "mActionMode");
		assertNotSame(mode, again);
		assertEquals("1 selected", again.getTitle().toString());
	}

	@Test
	public void contextualBarSelectsAllAndDeletesThem() throws Exception {
		store("1", "#a", "", "", "", "", false, "True");
		store("2", "#b", "", "", "", "", false, "True");
		launch();

		longPress(0);
		ActionMode mode = ReflectionHelpers.getField(shown(), "mActionMode");
		action(mode, R.id.item_select_all);
		// The title is the count followed by the txt_selected string.
		assertEquals("2 " + main.getString(R.string.txt_selected), mode.getTitle().toString());
		action(mode, R.id.item_delete);
		assertTrue(waitFor(() -> storedIds().isEmpty()));
		assertTrue(waitFor(() -> main.findViewById(R.id.emptyMsgRealtiveLayout).getVisibility() == View.VISIBLE));
	}
}
