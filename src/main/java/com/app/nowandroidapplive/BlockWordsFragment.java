/*
 * Lists the block words stored locally, with search, multi-select and deletion, and mirrors
 * deletions to a server. onCreateView finds the views, loads every word through
 * BlockWordsDbAdapter and attaches the search and clear listeners. It also hands itself to
 * MainActivity and exposes public select, unselect, delete, count and item-selected methods.
 * lstBlockWords and blockWordsListAdapter are replaced on every load or search keystroke, and
 * deletion picks rows by the adapter's checked positions. A delete posts the list built by
 * GetAllBlockedWords with the block-words flag. The chosen rows are removed locally and the list
 * reloaded only after that post succeeds.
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

import com.app.nowandroidapplive.adapter.BlockWordsListAdapter;
import com.app.nowandroidapplive.dbhelper.BlockWordsDbAdapter;
import com.app.nowandroidapplive.model.BlockWords;
import com.app.nowandroidapplive.utils.Constants;
import com.app.nowandroidapplive.utils.Utils;
import com.app.nowandroidapplive.ws.WebServiceHandler;

import java.util.ArrayList;

public class BlockWordsFragment extends Fragment {
	
	private View view;
	MainActivity mainActivity;
	Button btnClearSearch;
	EditText txtSearch;
	ListView lstViewBlockWords;
	RelativeLayout searchRealtiveLayout ,  emptyBlockWordsRealtiveLayout;
	
	ToggleButton btnToggleBlockList;
	
	/**
	 * Null until LoadBlockWords runs, then replaced by each search result. The count, select and
	 * delete methods therefore act on the list currently shown, which may be filtered.
	 */
	private ArrayList<BlockWords> lstBlockWords =null;
	/**
	 * Filled by DeleteSelectedBlockWords and read later in onPostExecute to remove the same rows
	 * locally.
	 */
	private ArrayList<BlockWords> lstDeleteBlockWords;
	
	/**
	 * Created in LoadBlockWords. The search watcher and delete path use it, so LoadBlockWords must
	 * run before them, as the call order in onCreateView ensures.
	 */
	private BlockWordsDbAdapter  blockWordsDbAdapter;
	private BlockWordsListAdapter blockWordsListAdapter =null;
	private ProgressDialog progressDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
	    view = inflater.inflate(R.layout.fragment_block_words_list, container,false); 
		
		InitializeComponents();
		// Needs the views found by InitializeComponents, and must create blockWordsDbAdapter
		// before any search keystroke reaches the watcher added next.
		LoadBlockWords();
		HandleSearchMessage();
		HandleClearAllSearch();
		return view;
	}
	
	
	private void InitializeComponents(){
		
		mainActivity=((MainActivity) getActivity());
		// Two overloads are called: one takes a boolean, the other takes this fragment instance.
		mainActivity.setBlockWordsFragment(true);
	
		// tells android that we got our own option menu 
		setHasOptionsMenu(true);
		
		mainActivity.setBlockWordsFragment(this);
		
		
		Utils.ActionBarIconAndText(mainActivity, R.string.heading_block_words, true,R.drawable.ic_action_block_list);
		
		lstViewBlockWords		 = (ListView) view.findViewById(R.id.lstViewBlockWords); 		
		txtSearch				 = (EditText) view.findViewById(R.id.txtSearch);
		searchRealtiveLayout	 = (RelativeLayout) view.findViewById(R.id.searchRealtiveLayout);	
		emptyBlockWordsRealtiveLayout	 = (RelativeLayout) view.findViewById(R.id.emptyBlockWordsRealtiveLayout);	
		btnClearSearch			 = (Button) view.findViewById(R.id.btnClearSearch);
		
		// Keeps the soft keyboard hidden when the screen opens, even though a search field is
		// present.
		mainActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); 
	
		
	}
	
	public void LoadBlockWords()
	{
		blockWordsDbAdapter = new BlockWordsDbAdapter(getActivity());		
		lstBlockWords = blockWordsDbAdapter.GetBlockWords(Constants.EMPTY_STRING);
		// When the list is empty, no new adapter is built. The ListView keeps whatever adapter it
		// had but is hidden behind the empty layout.
		if(lstBlockWords.size()>0)
		{
			// show block word list and search bar
			ShowLayoutOnListViewNotEmpty();
			blockWordsListAdapter=new BlockWordsListAdapter(getActivity(), lstBlockWords);
			lstViewBlockWords.setAdapter(blockWordsListAdapter);
		}
		else
		{
			// hide block word list and search bar
			HideLayoutOnListViewEmpty();
		}	
	}
		
	public void HideLayoutOnListViewEmpty()
	{
		lstViewBlockWords.setVisibility(View.GONE);
		searchRealtiveLayout.setVisibility(View.GONE);
		emptyBlockWordsRealtiveLayout.setVisibility(View.VISIBLE);
		
	}
	public void ShowLayoutOnListViewNotEmpty()
	{
		lstViewBlockWords.setVisibility(View.VISIBLE);
		searchRealtiveLayout.setVisibility(View.VISIBLE);
		emptyBlockWordsRealtiveLayout.setVisibility(View.GONE);
		
	}
	private void HandleSearchMessage()
	{
		txtSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence searchText, int start, int before,
					int count) {
				
				if(searchText.length() !=0)
				{
					btnClearSearch.setVisibility(View.VISIBLE);
				}
				else
				{
					btnClearSearch.setVisibility(View.GONE);
				}	

				// Every change to the search text re-queries the database with that text and
				// builds a fresh list and adapter in place of the old ones.
				lstBlockWords = blockWordsDbAdapter.GetBlockWords(searchText.toString());
				
				blockWordsListAdapter =new BlockWordsListAdapter(getActivity(), lstBlockWords);
				lstViewBlockWords.setAdapter(blockWordsListAdapter);
				blockWordsListAdapter.notifyDataSetChanged();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	public void HandleClearAllSearch()
	{	
		btnClearSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btnClearSearch.setVisibility(View.GONE);
				// setText fires the search watcher, which replaces lstBlockWords with the query
				// result for the cleared text. The adapter built next wraps that list.
				txtSearch.setText("");
				
				blockWordsListAdapter =new BlockWordsListAdapter(getActivity(), lstBlockWords);
				lstViewBlockWords.setAdapter(blockWordsListAdapter);
				blockWordsListAdapter.notifyDataSetChanged();
			}
		});
	
	}
	
	public void SelectAllMessages()
	{
		// Only sets each item's flag. Deletion reads the adapter's checked positions, not these
		// flags.
		int count=lstBlockWords.size();
		for(int i=0;i<count;i++)
		{
			BlockWords blockWords=lstBlockWords.get(i);
			blockWords.setSelected(true);
		}
		blockWordsListAdapter.notifyDataSetChanged();
	}
	
	public void UnSelectAllMessages()
	{
		int count=lstBlockWords.size();
		for(int i=0;i<count;i++)
		{
			BlockWords blockWords=lstBlockWords.get(i);
			blockWords.setSelected(false);
		}
		// Clearing the adapter's checked positions matters because DeleteSelectedBlockWords picks
		// rows by those positions, not by item flags.
		blockWordsListAdapter.getCheckedPositions().clear();
		blockWordsListAdapter.notifyDataSetChanged();
	}
	
	public void DeleteSelectedBlockWords()
	{
		lstDeleteBlockWords = new ArrayList<BlockWords>();
		
		int count=lstBlockWords.size();
		String blockedWordsCommaList  	= Constants.EMPTY_STRING;
		
		for(int i=0;i<count;i++)
		{
			BlockWords blockWords=lstBlockWords.get(i);
			
			// Checked positions are indices into the current lstBlockWords, so they match rows
			// only while that list is the one the adapter shows.
			if(blockWordsListAdapter.getCheckedPositions().contains(i))
			{
				lstDeleteBlockWords.add(blockWords);
				// Each word is quoted by sqlEscapeString, which wraps it in single quotes and
				// doubles inner quotes. Selecting ab and c'd builds "'ab','c''d',", and the
				// trailing comma is then cut to give "'ab','c''d'".
				blockedWordsCommaList = blockedWordsCommaList + DatabaseUtils.sqlEscapeString(blockWords.getBlockWord()) + ",";
			}	
		}
		
		// With nothing checked, nothing happens and no message is shown.
		if(lstDeleteBlockWords.size() >0)
		{
			// drop the trailing comma
			blockedWordsCommaList = blockedWordsCommaList.substring(0, blockedWordsCommaList.length() -1);
			Log.d(Constants.Log_TAG, "blockedWordsCommaList: " +blockedWordsCommaList);
			String allBlockedWords =blockWordsDbAdapter.GetAllBlockedWords(blockedWordsCommaList);
			Log.d(Constants.Log_TAG, "VALID BLOCK WORDS: " + allBlockedWords);
			// Without a network the method returns quietly. Nothing is posted and nothing is
			// deleted locally.
			if(Utils.isNetworkAvailable(mainActivity)){
				new HttpAsyncTask().execute(allBlockedWords);
			}
			 
		} 	
		
	}

	/**
	 * The count of the currently loaded, possibly filtered list, returned as text.
	 */
	public String getBlockWordsCount()
	{
		return String.valueOf(lstBlockWords.size());
		
	}
	
	/**
	 * position indexes lstBlockWords and updates only that item's flag, not the adapter's checked
	 * positions.
	 */
	public void SetBlockWordsListItemSelected(int position, boolean isChecked){
		lstBlockWords.get(position).setSelected(isChecked);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	   
		MenuItem add_message_bar = menu.findItem(R.id.action_add_message_bar);
		add_message_bar.setVisible(false);
		
		MenuItem action_post_message_bar = menu.findItem(R.id.action_post_message_bar);
		action_post_message_bar.setVisible(false);
		
		MenuItem empty = menu.findItem(R.id.empty);
		empty.setVisible(true);		
		empty.getSubMenu().getItem(0).setVisible(true);
		empty.getSubMenu().getItem(1).setVisible(true);
		empty.getSubMenu().getItem(2).setVisible(false);
		empty.getSubMenu().getItem(1).setVisible(true);
		empty.getSubMenu().getItem(8).setVisible(true);
		
		
		MenuItem action_Add_block_words = menu.findItem(R.id.action_add_blocked_words);
		action_Add_block_words.setVisible(true);	
		
		 
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	private class HttpAsyncTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... params) {
			
			// Expects exactly one argument: the word list built in DeleteSelectedBlockWords.
			String allBlockedWords = params[0];
			WebServiceHandler ws = new WebServiceHandler();
			// Only a successful post changes this to "Success".
			String result = "Failed";		
			String isActive ="";
			if(Utils.GetBlockWordsFlag(mainActivity))
				isActive = "true";
			else
				isActive ="false";
			
		 	// The server is updated first. The local delete waits for onPostExecute, so a failed
		 	// post leaves the local table unchanged.
		 	if(ws.PostBlockedWordsToCloud(mainActivity,allBlockedWords,isActive))
		 	{
		 		Log.d(Constants.Log_TAG, "UPDATED ON CLOUD " + allBlockedWords);
		 		result = "Success";	
		 	}

			return result;
		}
		
		// onPreExecute() called before doInBackground() 
				//and is useful for setting up the user interface, i.e. to indicate progress
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			 try
			 {
				 progressDialog = ProgressDialog.show(mainActivity, "", "Please wait....");                
			 }
			 catch (Exception e)
		     {
			    Log.e(Constants.Log_TAG, "window leak error"); 
		     }
		}

		@Override
		protected void onPostExecute(String result) {
			
			try
	        {
				Utils.DismissProgressDialog(progressDialog);
				
				if(result == "Success")
				{
					// Removes the rows collected in lstDeleteBlockWords, then reloads. The reload
					// rebuilds the adapter, or switches to the empty layout if no words remain.
					blockWordsDbAdapter.DeleteSelectedBlockWords(lstDeleteBlockWords);
					LoadBlockWords();
					Log.d(Constants.Log_TAG, "DELETED ON LOCAL ");
				}
				else
				{
					// A failed post shows this toast and keeps the selected words both locally and
					// in the list.
					Toast.makeText(getActivity(),R.string.add_block_word_insert_error, Toast.LENGTH_SHORT).show();
				}
	         }
	         catch(IllegalStateException e)
	         {
	        	Log.d(Constants.Log_TAG, "IllegalStateException: " + e.getStackTrace().toString());
	         }
	         catch(Exception e)
	         {
	        	 Log.d(Constants.Log_TAG, "Error when switching activity: " + e.getStackTrace().toString());
	        	 Log.d(Constants.Log_TAG, "Error Message: " + e.getMessage());		 
	         }
		}
	}

}
