package com.app.nowandroidapplive;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.app.nowandroidapplive.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.WebServiceStub;

/** The inbox opened as a registered user, and the steps a user takes through its screens. */
public abstract class ScreenTestBase extends AppTest {

	protected MainActivity main;

	@Before
	public void openInbox() {
		Utils.StoreAcceptedTC(app, "1");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected Menu menu() {
		return shadowOf(main).getOptionsMenu();
	}

	protected boolean shown(int itemId) {
		return menu().findItem(itemId).isVisible();
	}

	/** Picks a menu item as the action bar hands it on. */
	protected void pick(int itemId) {
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu().findItem(itemId));
		idle();
	}

	@SuppressWarnings("unchecked")
	protected <T extends Fragment> T screen(String tag) {
		return (T) main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	protected <V extends View> V find(String tag, int id) {
		return screen(tag).getView().findViewById(id);
	}

	protected void click(String tag, int id) {
		find(tag, id).performClick();
		idle();
	}

	protected void back() {
		main.getSupportFragmentManager().popBackStackImmediate();
		idle();
	}

	protected WebServiceStub.Device device() {
		return server.device(DEVICE);
	}

	protected String toast(int stringId) {
		return main.getString(stringId);
	}

	protected void waitForToast(int stringId) throws InterruptedException {
		assertTrue(waitFor(() -> toast(stringId).equals(ShadowToast.getTextOfLatestToast())));
	}

	protected void noNetwork() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** Types into the add-word field and taps the Save action view. */
	protected void typeAndSave(String tag, int field, int saveItem, String word) {
		TextView text = find(tag, field);
		text.setText(word);
		menu().findItem(saveItem).getActionView().performClick();
	}

	/** The words shown in a word list, top down. */
	protected List<String> rows(String tag, int list, int label) {
		ListView listView = find(tag, list);
		idle();
		List<String> words = new ArrayList<>();
		if (listView.getVisibility() == View.VISIBLE)
			for (int i = 0; i < listView.getChildCount(); i++)
				words.add(((TextView) listView.getChildAt(i).findViewById(label)).getText().toString());
		return words;
	}

	/** Ticks the row's box; the adapter opens the contextual bar and it is returned. */
	protected ActionMode tick(String tag, int list, int box, int row) {
		ListView listView = find(tag, list);
		listView.getChildAt(row).findViewById(box).performClick();
		idle();
		return ReflectionHelpers.getField(listView.getAdapter(), "mActionMode");
	}

	/** Whether the row's box is ticked when the list draws the row again. */
	protected boolean tickedOnRedraw(String tag, int list, int box, int row) {
		ListView listView = find(tag, list);
		return ((CheckBox) listView.getAdapter().getView(row, null, listView).findViewById(box)).isChecked();
	}

	/** Taps an item of the contextual bar. */
	protected void contextual(ActionMode mode, int itemId) {
		mode.getMenu().performIdentifierAction(itemId, 0);
		idle();
	}
}
