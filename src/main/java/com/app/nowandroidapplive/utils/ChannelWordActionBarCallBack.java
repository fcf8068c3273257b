/*
 * Drives the contextual action bar over the channel-words list. It inflates the shared contextual
 * menu and forwards "select all" and "delete" to the ChannelWordsFragment taken from MainActivity.
 * It unselects all rows when the mode is destroyed. The context passed in must be a MainActivity,
 * since every callback casts it. Delete removes the selected words, reloads the list, and only
 * then finishes the mode.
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

import com.app.nowandroidapplive.ChannelWordsFragment;
import com.app.nowandroidapplive.MainActivity;
import com.app.nowandroidapplive.R;
import com.app.nowandroidapplive.model.ChannelWords;

import java.util.ArrayList;

public class ChannelWordActionBarCallBack implements
		android.view.ActionMode.Callback {

	Context context;

	/**
	 * Only the context is kept; the other arguments are dropped, so either constructor gives the
	 * same behaviour.
	 */
	public ChannelWordActionBarCallBack(ArrayList<ChannelWords> lstChannelWords,
			ArrayAdapter<ChannelWords> channelWordsAdapter, Context context,
			ViewGroup vg) {

		this.context = context;
	}

	public ChannelWordActionBarCallBack(Context context) {
		this.context = context;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

		// Check which context menu option is selected
		MainActivity mainActivity = (MainActivity) context;
		ChannelWordsFragment channelWordsFragment = mainActivity
				.getChannelWordsFragment();

		switch (item.getItemId()) {
		case R.id.item_select_all:
			// The count in the title is read before SelectAllMessages runs, so it reflects the
			// fragment's total words at that moment.
			mode.setTitle(channelWordsFragment.getChannelWordsCount() + " "
					+ context.getString(R.string.txt_selected));

			// Select all messages
			channelWordsFragment.SelectAllMessages();
			break;

		case R.id.item_delete:
			channelWordsFragment.DeleteSelectedChannelWords();
			// Reloading before finish means the list already shows the deletions when
			// onDestroyActionMode clears the selection.
			channelWordsFragment.LoadChannelWords();
			mode.finish();
			break;
		}

		return false;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {

		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.contextual_menu, menu);
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {

		Log.d(Constants.Log_TAG, "Removed Action Bar");

		MainActivity mainActivity = (MainActivity) context;
		ChannelWordsFragment channelWordsFragment = mainActivity
				.getChannelWordsFragment();
		// Runs on every exit from the mode, so a cancelled selection is cleared too, not only one
		// that ended in delete.
		channelWordsFragment.UnSelectAllMessages();
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

		// false means the framework keeps the menu as it was built in onCreateActionMode.
		return false;
	}

}
