/*
 * Lists white words from a local database adapter in a ListView, refilters the list on each search
 * keystroke, and exposes select, unselect and delete operations to MainActivity. To delete, it
 * collects the positions checked in the list adapter and builds a SQL-quoted, comma-separated list
 * from them. It resolves that list to a string through the database adapter and posts the string
 * to a server in a background task. Local rows are deleted and the list reloaded only when that
 * post reports success. lstWhiteWords and whiteWordsListAdapter are replaced by every search and
 * every reload, so later calls act on whatever rows are currently shown.
 */
package com.app.nowandroidapplive;

import android.app.ProgressDialog;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.app.nowandroidapplive.adapter.WhiteWordsListAdapter;
import com.app.nowandroidapplive.dbhelper.WhiteWordsDbAdapter;
import com.app.nowandroidapplive.model.WhiteWords;
import com.app.nowandroidapplive.utils.Constants;
import com.app.nowandroidapplive.utils.Utils;
import com.app.nowandroidapplive.ws.WebServiceHandler;

import java.util.ArrayList;

public class WhiteWordsFragment extends Fragment {
	/**
	 * Set in InitializeComponents; the background task uses it as its context.
	 */
	MainActivity mainActivity;
	ListView lstViewWhiteWords;
	EditText txtSearch;
	RelativeLayout searchRealtiveLayout;
	RelativeLayout emptyWhiteWordsRealtiveLayout;
	ToggleButton btnToggleWhiteList;
	Button btnClearSearch;
	private View view;
	/* DB Adaptor */
	private WhiteWordsDbAdapter whiteWordsDbAdapter;
	/* White Words List */
	private ArrayList<WhiteWords> lstWhiteWords = null;
	/* White Words List Adapter */
	private WhiteWordsListAdapter whiteWordsListAdapter = null;
	/* White Words List For Deletion */
	private ArrayList<WhiteWords> lstDeleteWhiteWords;
	/* ProgressDialog */
	private ProgressDialog progressDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_white_words_list, container, false);
		// Must run first, because the later steps use the view fields it binds.
		InitializeComponents();
		LoadWhiteWords();
		HandleSearchMessage();
		HandleClearAllSearch();
		return view;
	}

	private void InitializeComponents() {
		mainActivity = (MainActivity) getActivity();
		// The activity receives both a flag and a reference to this fragment, which it can use to
		// call the public select and delete methods.
		mainActivity.setWhiteWordsFragment(true);
		setHasOptionsMenu(true);
		mainActivity.setWhiteWordsFragment(this);
		Utils.ActionBarIconAndText(mainActivity, R.string.heading_white_words,
				true, R.drawable.ic_action_white_list);
		lstViewWhiteWords = (ListView) view.findViewById(R.id.lstViewWhiteWords);
		txtSearch = (EditText) view.findViewById(R.id.txtSearch);
		searchRealtiveLayout = (RelativeLayout) view.findViewById(R.id.searchRealtiveLayout);
		emptyWhiteWordsRealtiveLayout = (RelativeLayout) view.findViewById(R.id.emptyWhiteWordsRealtiveLayout);
		btnClearSearch = (Button) view.findViewById(R.id.btnClearSearch);
		mainActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	public void LoadWhiteWords() {
		whiteWordsDbAdapter = new WhiteWordsDbAdapter(getActivity());
		lstWhiteWords = whiteWordsDbAdapter.GetWhiteWords(Constants.EMPTY_STRING);
		// On an empty result only the empty-state layout is shown, and no adapter is attached to
		// the list.
		if (lstWhiteWords.size() > 0) {
			ShowLayoutOnListViewNotEmpty();
			whiteWordsListAdapter = new WhiteWordsListAdapter(getActivity(), lstWhiteWords);
			lstViewWhiteWords.setAdapter(whiteWordsListAdapter);
		} else {
			HideLayoutOnListViewEmpty();
		}
	}

	public void HideLayoutOnListViewEmpty() {
		lstViewWhiteWords.setVisibility(View.GONE);
		searchRealtiveLayout.setVisibility(View.GONE);
		emptyWhiteWordsRealtiveLayout.setVisibility(View.VISIBLE);
	}

	public void ShowLayoutOnListViewNotEmpty() {
		lstViewWhiteWords.setVisibility(View.VISIBLE);
		searchRealtiveLayout.setVisibility(View.VISIBLE);
		emptyWhiteWordsRealtiveLayout.setVisibility(View.GONE);
	}

	private void HandleSearchMessage() {
		txtSearch.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				// The clear button is visible only while the search box holds text.
				if (charSequence.length() != 0)
					btnClearSearch.setVisibility(View.VISIBLE);
				else
					btnClearSearch.setVisibility(View.GONE);
				// Requeries with the full current text on every change and replaces both the list
				// and its adapter.
				lstWhiteWords = whiteWordsDbAdapter.GetWhiteWords(charSequence.toString());
				whiteWordsListAdapter = new WhiteWordsListAdapter(getActivity(), lstWhiteWords);
				lstViewWhiteWords.setAdapter(whiteWordsListAdapter);
				whiteWordsListAdapter.notifyDataSetChanged();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
	}

	public void HandleClearAllSearch() {
		btnClearSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				btnClearSearch.setVisibility(View.GONE);
				// Setting empty text fires onTextChanged, which requeries and rebuilds
				// lstWhiteWords. The adapter below is then built from that new list.
				txtSearch.setText("");
				whiteWordsListAdapter = new WhiteWordsListAdapter(getActivity(), lstWhiteWords);
				lstViewWhiteWords.setAdapter(whiteWordsListAdapter);
				whiteWordsListAdapter.notifyDataSetChanged();
			}
		});
	}

	public void SelectAllMessages() {
		WhiteWords whiteWords;
		// Marks every loaded row, including filtered results, as selected. notifyDataSetChanged
		// makes the list redraw.
		int count = lstWhiteWords.size();
		for (int i = 0; i < count; i++) {
			whiteWords = lstWhiteWords.get(i);
			whiteWords.setSelected(true);
		}
		whiteWordsListAdapter.notifyDataSetChanged();
	}

	public void UnSelectAllMessages() {
		WhiteWords whiteWords;
		int count = lstWhiteWords.size();
		for (int i = 0; i < count; i++) {
			whiteWords = lstWhiteWords.get(i);
			whiteWords.setSelected(false);
		}
		// Also empties the adapter's checked positions, which are what DeleteSelectedWhiteWords
		// reads.
		whiteWordsListAdapter.getCheckedPositions().clear();
		whiteWordsListAdapter.notifyDataSetChanged();
	}

	public void DeleteSelectedWhiteWords() {
		WhiteWords whiteWords;
		lstDeleteWhiteWords = new ArrayList();
		int count = lstWhiteWords.size();
		String whitedWordsCommaList = Constants.EMPTY_STRING;
		for (int i = 0; i < count; i++) {
			whiteWords = lstWhiteWords.get(i);
			// Position i counts as selected only if the adapter's checked positions contain it.
			// Positions index into lstWhiteWords as it is currently loaded.
			if (whiteWordsListAdapter.getCheckedPositions().contains(i)) {
				lstDeleteWhiteWords.add(whiteWords);
				whitedWordsCommaList += DatabaseUtils.sqlEscapeString(whiteWords.getWhiteWord()) + ",";
			}
		}
		if (lstDeleteWhiteWords.size() > 0) {
			// This runs only when at least one word was collected, so the string is never empty
			// when its last character is cut.
			whitedWordsCommaList = whitedWordsCommaList.substring(0, whitedWordsCommaList.length() - 1);
			Log.d(Constants.Log_TAG, "whitedWordsCommaList: " + whitedWordsCommaList);
			String allWhitedWords = whiteWordsDbAdapter
					.GetAllWhitedWords(whitedWordsCommaList);
			Log.d(Constants.Log_TAG, "VALID WHITE WORDS: " + allWhitedWords);

			/*Code for update on Server White Words*/
			if (Utils.isNetworkAvailable(mainActivity)) {
				new HttpAsyncTask().execute(allWhitedWords);
			}

		}
	}

	/**
	 * doInBackground runs the post on a worker thread, while onPreExecute and onPostExecute run on
	 * the UI thread and handle the dialog and list.
	 */
	private class HttpAsyncTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String allWhitedWords = params[0];
			WebServiceHandler ws = new WebServiceHandler();
			String result = "Failed";
			String isActive = "false";
			// The white-words flag from Utils is sent to the server as the string "true" or
			// "false".
			if(Utils.GetWhiteWordsFlag(mainActivity))
				isActive = "true";
			else
				isActive = "false";
			// result stays "Failed" unless PostWhitedWordsToCloud returns true.
			if (ws.PostWhitedWordsToCloud(mainActivity, allWhitedWords, isActive)) {
				Log.d(Constants.Log_TAG, "UPDATED ON CLOUD " + allWhitedWords);
				result = "Success";
			}
			return result;
		}

		// onPreExecute used to setup the AsyncTask.
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				// Showing the dialog can throw if the activity window is gone. The error is logged
				// and the task continues.
				progressDialog = ProgressDialog.show(mainActivity, "", "Please wait....");
			} catch (Exception e) {
				Log.e(Constants.Log_TAG, "window leak error");
			}
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				Utils.DismissProgressDialog(progressDialog);
				// Local rows are removed only after the server accepts the list; on failure an
				// error toast is shown and the database is untouched.
				if (result == "Success") {
					Toast.makeText(mainActivity, R.string.delete_white_word_success,
							Toast.LENGTH_LONG).show();
					whiteWordsDbAdapter
							.DeleteSelectedWhiteWords(lstDeleteWhiteWords);
					// Recreates the database adapter and reloads the list and its adapter,
					// switching to the empty layout if no words remain.
					LoadWhiteWords();
					Log.d(Constants.Log_TAG, "DELETED ON LOCAL ");
				} else {
					Toast.makeText(getActivity(), R.string.add_white_word_insert_error,
							Toast.LENGTH_SHORT).show();
				}
			} catch (IllegalStateException e) {
				Log.d(Constants.Log_TAG, "IllegalStateException: " + e.getStackTrace().toString());
			} catch (Exception e) {
				Log.d(Constants.Log_TAG, "Error when switching activity: " + e.getStackTrace().toString());
				Log.d(Constants.Log_TAG, "Error Message: " + e.getMessage());
			}
		}
	}

	/**
	 * Counts the rows currently loaded, which is the filtered set while a search is active.
	 */
	public String getWhiteWordsCount() {
		return String.valueOf(lstWhiteWords.size());
	}

	/**
	 * position indexes lstWhiteWords. An index out of range throws IndexOutOfBoundsException.
	 */
	public void SetWhiteWordsListItemSelected(int position, boolean selected) {
		lstWhiteWords.get(position).setSelected(selected);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Hides the message actions and shows the overflow item with submenu entries 0, 1 and 8,
		// hiding entry 2. The submenu therefore needs at least nine items.
		MenuItem add_message_bar = menu.findItem(R.id.action_add_message_bar);
		add_message_bar.setVisible(false);
		MenuItem action_post_message_bar = menu.findItem(R.id.action_post_message_bar);
		action_post_message_bar.setVisible(false);
		MenuItem empty = menu.findItem(R.id.empty);
		empty.setVisible(true);
		empty.getSubMenu().getItem(0).setVisible(true);
		empty.getSubMenu().getItem(1).setVisible(true);
		empty.getSubMenu().getItem(2).setVisible(false);
		empty.getSubMenu().getItem(8).setVisible(true);
		MenuItem action_Add_white_words = menu.findItem(R.id.action_add_whited_words);
		action_Add_white_words.setVisible(true);
		super.onCreateOptionsMenu(menu, inflater);

}
}
