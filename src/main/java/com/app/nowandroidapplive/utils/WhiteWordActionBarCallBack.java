/*
 * Drives the contextual action bar for the white words list: it inflates the contextual menu, and
 * on delete or select all it calls into the white words fragment held by MainActivity. The context
 * given at construction must be that MainActivity, since every click and the teardown cast it.
 * Leaving the mode, by finish or by the user, clears the fragment's selection.
 */
package com.app.nowandroidapplive.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.app.nowandroidapplive.MainActivity;
import com.app.nowandroidapplive.R;
import com.app.nowandroidapplive.WhiteWordsFragment;
import com.app.nowandroidapplive.model.WhiteWords;

import java.util.ArrayList;

public class WhiteWordActionBarCallBack implements ActionMode.Callback {
	Context context;

	/**
	 * The list, adapter and container are accepted but not kept; only the context is stored.
	 */
	public WhiteWordActionBarCallBack(ArrayList<WhiteWords> lstWhiteWords,ArrayAdapter<WhiteWords> whiteWordsAdapter,Context context,ViewGroup listViewContainer) {
		this.context = context;
	}

	public WhiteWordActionBarCallBack(Context context) {
		this.context = context;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false tells the framework the menu was not changed.
		return false;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuInflater menuInflater = mode.getMenuInflater();
		menuInflater.inflate(R.menu.contextual_menu, menu);
		return true;
	}

	/*
	 * Function called when user clicks on delete or select all option in action bar
	 * 
	 * @see
	 * android.view.ActionMode.Callback#onActionItemClicked(android.view.ActionMode
	 * , android.view.MenuItem)
	 */
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

		MainActivity mainActivity = (MainActivity) context;
		WhiteWordsFragment  whiteWordsFragment = mainActivity.getWhiteWordsFragment();
		switch (item.getItemId()) {
		// Deleting and reloading come before finish, because finish ends the mode through
		// onDestroyActionMode, which clears the selection that the delete reads.
		case R.id.item_delete:
			whiteWordsFragment.DeleteSelectedWhiteWords();
			whiteWordsFragment.LoadWhiteWords();
			// Finish action mode
			mode.finish();
			break;

		case R.id.item_select_all:
			// The title shows the fragment's total word count and is set before the words are
			// marked selected.
			mode.setTitle(whiteWordsFragment.getWhiteWordsCount() + " "+ context.getString(R.string.txt_selected));

			whiteWordsFragment.SelectAllMessages();
			break;

		default:
			break;

		}
		return false;
	}

	/*
	 * Called when user came out of cabmenu or selects done from action bar
	 * 
	 * @see android.view.ActionMode.Callback#onDestroyActionMode(android.view.ActionMode)
	 */
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		Log.d(Constants.Log_TAG,"Removed Action Bar");
		MainActivity mainActivity = (MainActivity) context;
		WhiteWordsFragment  whiteWordsFragment = mainActivity.getWhiteWordsFragment();
		whiteWordsFragment.UnSelectAllMessages();

	}
}
