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

import com.app.nowandroidapplive.adapter.ChannelWordsListAdapter;
import com.app.nowandroidapplive.dbhelper.ChannelWordsDbAdapter;
import com.app.nowandroidapplive.model.ChannelWords;
import com.app.nowandroidapplive.utils.Constants;
import com.app.nowandroidapplive.utils.Utils;
import com.app.nowandroidapplive.ws.WebServiceHandler;

import java.util.ArrayList;

/**
 * Lists the saved channel words with a live search box; deleting selected words posts the
 * remaining set to the cloud first and removes them locally only after that post succeeds.
 */
public class ChannelWordsFragment extends Fragment {

	MainActivity mainActivity;

	private View view;

	ListView lstViewChannelWords;
	EditText txtSearch;
	RelativeLayout searchRealtiveLayout;
	RelativeLayout emptyChannelWordsRealtiveLayout;
	Button btnClearSearch;
	
	private ArrayList<ChannelWords> lstChannelWords = null;
	private ChannelWordsListAdapter channelWordsListAdapter = null;
	
	private ProgressDialog progressDialog;
	private ChannelWordsDbAdapter channelWordsDbAdapter;
	private ArrayList<ChannelWords> lstDeleteChannelWords;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_channel_words_list,
				container, false);
	
		// Runs before LoadChannelWords because that method needs the views and mainActivity set
		// here.
		InitializeComponents();
		
		// Must run before the search listener can fire, since the listener reads
		// channelWordsDbAdapter created here.
		LoadChannelWords();
		
		//SET SEARCH MESSAGE
		HandleSearchMessage();
		
		//HANDLE 'CLEAR SEARCH ALL'
		HandleClearAllSearch();
		
		return view;
	}
	
	
	@SuppressWarnings("deprecation")
	private void InitializeComponents()
	{
		//GET THE REFERENCE OF MAIN ACTIVITY
		mainActivity = (MainActivity) getActivity();
		
		//SET FRAGMENT STATE IN MAIN ACTIVITY WHETHER IS IT MESSAGE BOX OR CHANNEL WORDS
		mainActivity.setChannelWordsFragment(true);
		
		//SHOW OPTIONS MENU
		setHasOptionsMenu(true);
		
		mainActivity.setChannelWordsFragment(this);
		//UPDATE ACTION BAR LABEL AND ICON
		Utils.ActionBarIconAndText(mainActivity, R.string.heading_channel_words, true, R.drawable.ic_action_channel_list);
		
		lstViewChannelWords = (ListView) view.findViewById(R.id.lstViewChannelWords);
		txtSearch = (EditText) view.findViewById(R.id.txtSearch);
		searchRealtiveLayout = (RelativeLayout) view.findViewById(R.id.searchRealtiveLayout);
		emptyChannelWordsRealtiveLayout = (RelativeLayout) view.findViewById(R.id.emptyChannelWordsRealtiveLayout);
		btnClearSearch = (Button) view.findViewById(R.id.btnClearSearch);
		
		//HIDE SOFT KEYBOARD
		mainActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
	}
	
	public void LoadChannelWords()
	{
		//LOAD CHANNEL WORDS
		channelWordsDbAdapter  = new ChannelWordsDbAdapter(getActivity());
		// Replaces the list and creates a new db adapter on each call. If the result is empty the
		// old ListView adapter is left in place but hidden.
		lstChannelWords = channelWordsDbAdapter.GetChannelWords(Constants.EMPTY_STRING);
		 
		if (lstChannelWords.size() > 0) {
			
			//SHOW LAYOUTS
			ShowLayoutOnListViewNotEmpty();			
			channelWordsListAdapter  = new ChannelWordsListAdapter(getActivity(),lstChannelWords);
			lstViewChannelWords.setAdapter(channelWordsListAdapter);
			
		} else {
			//HIDE LIST AND SEARCH LAYOUTS
			
			HideLayoutOnListViewEmpty();
		}
		 
		 
	}
	
	
	public void HideLayoutOnListViewEmpty()
	{
		//HIDE LIST AND SEARCH LAYOUTS, SHOW EMPTY LAYOUT
		lstViewChannelWords.setVisibility(view.GONE);
		searchRealtiveLayout.setVisibility(view.GONE);
		emptyChannelWordsRealtiveLayout.setVisibility(view.VISIBLE);;
	}
	
	public void ShowLayoutOnListViewNotEmpty()
	{
		//SHOW LIST AND SEARCH LAYOUTS, HIDE EMPTY LAYOUT
		lstViewChannelWords.setVisibility(view.VISIBLE);;
		searchRealtiveLayout.setVisibility(view.VISIBLE);;
		emptyChannelWordsRealtiveLayout.setVisibility(view.GONE);
	}
	
	//METHOD TO HANDLE SEARCH MESSAGES
		private void HandleSearchMessage()
		{
			//SEARCH CHANNEL WORDS USING SEARCH TEXT
			txtSearch.addTextChangedListener(new TextWatcher()  
			{  
			           public void afterTextChanged(Editable s)
			           {  
							   
			           }  
			           
			           public void beforeTextChanged(CharSequence s, int start,int count, int after)
			           {  
			          
			           }  
			           
			           public void onTextChanged(CharSequence searchText, int start,int before, int count)
			           {  
				           		
			        	   	// The clear button is shown only while the box holds text.
			        	   	if(searchText.length() != 0)
			        	   	{
			        	   		//SHOW CLEAR ME IMAGE
								btnClearSearch.setVisibility(view.VISIBLE);
			        	   	}
			        	   	else
			        	   	{
			        	   		//HIDE CLEAR ME IMAGE
								btnClearSearch.setVisibility(view.GONE);
			        	   	}
			           					        	
			        	   //SET LIST ADAPTER BY SEARCHING TEXT				       
				       lstChannelWords = channelWordsDbAdapter.GetChannelWords(searchText.toString());				
				       // Every keystroke queries the database again and swaps in a new adapter, so
				       // lstChannelWords always holds the filtered rows on screen.
				       channelWordsListAdapter  = new ChannelWordsListAdapter(getActivity(),lstChannelWords);
				       lstViewChannelWords.setAdapter(channelWordsListAdapter);				
				       channelWordsListAdapter.notifyDataSetChanged();
			           
			           }  
			});
		
		}
		
		// HANDLE 'CLEAR ALL SEARCH'
		public void HandleClearAllSearch() {
			btnClearSearch.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					
					//HIDE CLEAR ME IMAGE
					btnClearSearch.setVisibility(ChannelWordsFragment.this.view.GONE);
					// setText fires the search watcher, which reloads lstChannelWords unfiltered,
					// so the adapter built below shows the full list.
					txtSearch.setText("");

					//SET LIST ADAPTER BY SEARCHING TEXT
					channelWordsListAdapter  = new ChannelWordsListAdapter(getActivity(),lstChannelWords);
					lstViewChannelWords.setAdapter(channelWordsListAdapter);
					channelWordsListAdapter.notifyDataSetChanged();
				}
			});
		}
	
	//SELECT ALL CHANNEL WORDS MESSAGES
	public void SelectAllMessages()
	{
		
		// Sets the selected flag only; checked positions in the adapter are left unchanged, and
		// deletion reads those positions.
		int count = lstChannelWords.size();
		ChannelWords cw;
		for(int i=0; i<count; i++)
		{
			 cw = lstChannelWords.get(i);
			//SELECT ITS FIELD
			cw.setSelected(true);			
		}		
		//UPDATE LIST CHANGES 
		channelWordsListAdapter.notifyDataSetChanged();
	}
	
	//UNSELECT ALL CHANNEL WORDS MESSAGES
	public void UnSelectAllMessages()
	{
		int count = lstChannelWords.size();
		ChannelWords cw;
		for(int i=0; i<count; i++)
		{
			 cw = lstChannelWords.get(i);
			//UNSELECT ITS FIELD
			cw.setSelected(false);			
		}			
		//UNCHECK ALL CHECKED POSITIONS
		channelWordsListAdapter.getCheckedPositions().clear();		
		
		//UPDATE LIST CHANGES 
		channelWordsListAdapter.notifyDataSetChanged();
	}
	

	//DELETE SELECTED CHANNEL WORDS
	public void DeleteSelectedChannelWords()
	{
		// Each word is quoted and escaped by sqlEscapeString. For example, a and it's become
		// 'a','it''s' once the trailing comma is cut.
		String channeledWordsCommaList = Constants.EMPTY_STRING;
		lstDeleteChannelWords = new ArrayList<ChannelWords>();
		ChannelWords channelWord;
		
		int count = lstChannelWords.size();
		for(int i=0; i<count; i++)
		{
			 channelWord = lstChannelWords.get(i);
			//IF POSITION IS CHECKED THEN MARK IT FOR DELETE
			if(channelWordsListAdapter.getCheckedPositions().contains(i))
			{
				//ADD TO LIST OF CHANNEL WORDS FOR DELETE
				lstDeleteChannelWords.add(channelWord);
				
				//ADD CHANNEL WORDS TO COMMA SEPARATED LIST 
				channeledWordsCommaList = channeledWordsCommaList + DatabaseUtils.sqlEscapeString(channelWord.getChannelWord()) + ",";
			}
		}
		// With nothing checked the string stays empty and no request is made.
		if(lstDeleteChannelWords.size() > 0 )
		{
			//REMOVE LAST COMMA 
			channeledWordsCommaList = channeledWordsCommaList.substring(0, channeledWordsCommaList.length()- 1);
			
			Log.d(Constants.Log_TAG, "ChanneledWordsCommaList: " + channeledWordsCommaList);
			
			String validChannelWords = this.channelWordsDbAdapter.GetAllChanneledWords(channeledWordsCommaList);
			Log.d(Constants.Log_TAG, "VALID CHANNEL WORDS: " + validChannelWords);
			
			// Without a network nothing is sent, nothing is deleted and the user gets no message.
			if (Utils.isNetworkAvailable(mainActivity)) 
			{
				new HttpAsyncTask().execute(validChannelWords);
			}
		}
	}
		  
	//GET CHANNEL WORDS COUNT
	public String getChannelWordsCount()
	{
		// Reports the size of the current list, which is the filtered count while a search is
		// active.
		return String.valueOf(lstChannelWords.size());
	}
	
	//SET MESSAGE LIST ITEM SELECTED
	public void SetChannelWordsListItemSelected(int position,boolean isSelected)
	{		
		// position must be a valid index into the current list.
		lstChannelWords.get(position).setSelected(isSelected);				
	}
	
	//METHOD TO CREATE MENU OF ACTION BAR
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		
		  //HIDE ACTION ITEMS
		  MenuItem add_message_bar = menu.findItem(R.id.action_add_message_bar);
		  // findItem returns null if the menu lacks these ids, so the activity's menu must already
		  // contain them.
		  add_message_bar.setVisible(false);
		  
		  MenuItem action_post_message_bar = menu.findItem(R.id.action_post_message_bar);
		  action_post_message_bar.setVisible(false);
		  
		  // SHOW DROP DOWN ACTION ITEMS
		  MenuItem empty = menu.findItem(R.id.empty);
			
		  //SHOW DROP DOWN ACTION ITEM
		  empty.setVisible(true);
		  
		  //SHOW SUB ITEM 0
		  empty.getSubMenu().getItem(0).setVisible(true);
		  
		  //SHOW SUB ITEM 1
		  empty.getSubMenu().getItem(1).setVisible(true);
		  
		  //HIDE SUB ITEM 2
		  empty.getSubMenu().getItem(2).setVisible(false);
		  
		  //SHOW SUB ITEM 8
		  empty.getSubMenu().getItem(8).setVisible(true);
		  
		  //HIDE SUB ITEM 2
		  empty.getSubMenu().getItem(2).setVisible(false);
			
		  //SHOW SUB ITEM 1
		  empty.getSubMenu().getItem(1).setVisible(true);
				
		  //SHOW MENU ITEM ADD CHANNELED WORD
		  MenuItem action_Add_channel_words = menu.findItem(R.id.action_add_channeled_words);
		  action_Add_channel_words.setVisible(true);
		  
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	//CLASS TO POST DATA TO WEBSERVICE
	private class HttpAsyncTask extends AsyncTask<String, Void, String> 
	{
		@Override
	    protected String doInBackground(String... params)
		{
			//GET CHANNELED WORDS
			String channeledWords = params[0];
			
			// Runs off the UI thread; the flag is sent as the text "true" or "false".
			WebServiceHandler ws = new WebServiceHandler();
			
			// Stays "Failed" unless the post reports success; onPostExecute checks for "Success".
			String result = "Failed";
			
			String isChannelWordsActive = "false";
			if(Utils.GetChannelWordsFlag(mainActivity))
			{
				isChannelWordsActive = "true";
			
			}
			
			//POST DATA TO WEBSERVICE
			if(ws.PostChanneledWordsToCloud(mainActivity, channeledWords, isChannelWordsActive))
			{
				Log.d(Constants.Log_TAG, "UPDATED ON CLOUD " + channeledWords );
				result = "Success";
				
			}
			
			return result;
	      }
		
		//BEFORE EXECUTING WEB SERVICE REQUEST
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			try
			{
				// A failure to show the dialog is only logged, and the task still runs.
				progressDialog = ProgressDialog.show(mainActivity, "", "Please wait....");
			}
			catch(Exception e)
			{
				Log.e(Constants.Log_TAG, "window leak error");
			}
			
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			try
			{
				Utils.DismissProgressDialog(progressDialog);
				// The local delete and the reload happen only after a successful cloud update, so
				// a failed post leaves both copies unchanged.
				if(result == "Success")
				{
					//UPDATE ON LOCAL DATABASE
					channelWordsDbAdapter.DeleteSelectedChannelWords(lstDeleteChannelWords);
					
					// Reloads the list without the search filter.
					LoadChannelWords();
					Log.d(Constants.Log_TAG, "DELETED ON LOCAL " );
				}
				else
				{
					Toast.makeText(getActivity(), R.string.add_channel_word_insert_error, Toast.LENGTH_SHORT).show();
				}
			}
			catch(IllegalStateException ex)
			{
				Log.d(Constants.Log_TAG, "IllegalStateException: "+ex.getStackTrace().toString());
			}
			catch(Exception e)
			{
				Log.d(Constants.Log_TAG, "Error when switching activity: "+e.getStackTrace().toString());
				Log.d(Constants.Log_TAG, "Error Message: "+e.getMessage());
			}
	    }
	}

}
