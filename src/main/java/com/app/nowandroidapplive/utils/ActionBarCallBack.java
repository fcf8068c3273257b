/*
 * Drives the contextual action bar over the message list. onCreateActionMode fills the bar from
 * the shared contextual menu, onActionItemClicked sends "select all" and "delete" to the message
 * fragment it gets from MainActivity, and onDestroyActionMode clears the selection when the bar
 * closes. The stored context must be a MainActivity, because each callback casts it to reach the
 * fragment.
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
import com.app.nowandroidapplive.MessageFragment;
import com.app.nowandroidapplive.R;
import com.app.nowandroidapplive.model.Message;

import java.util.ArrayList;

public class ActionBarCallBack implements ActionMode.Callback {

	Context context;

	/**
	 * The list, adapter and view group are accepted but not kept, so this constructor behaves like
	 * the one-argument form.
	 */
	public ActionBarCallBack(ArrayList<Message> lstMessage,
			ArrayAdapter<Message> messageAdapter, Context context, ViewGroup vg) {

		this.context = context;
	}

	public ActionBarCallBack(Context context) {
		this.context = context;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

		MainActivity mainActivity = (MainActivity) context;
		MessageFragment messageFragment = mainActivity.getMessageFragment();

		switch (item.getItemId()) {
		// The title is built from getMessageCount before SelectAllMessages runs, so it shows the
		// fragment's count at the moment of the click.
		case R.id.item_select_all:
			mode.setTitle(messageFragment.getMessageCount() + " "
					+ context.getString(R.string.txt_selected));
			messageFragment.SelectAllMessages();
			break;

		case R.id.item_delete:
			messageFragment.DeleteSelectedMessages();

			// finish closes the bar, which leads to onDestroyActionMode and so to
			// UnSelectAllMessages after the delete.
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
		MessageFragment messageFragment = mainActivity.getMessageFragment();

		// Runs whenever the mode ends, whether after delete or when the user dismisses the bar, so
		// no selection outlives it.
		messageFragment.UnSelectAllMessages();
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

		// Returning false tells the framework the menu was not changed, so the menu inflated in
		// onCreateActionMode stays as it is.
		return false;
	}
}
