/*
 * Lets the user enter one word to block and submit it. A text watcher strips spaces and commas as
 * they are typed. The post item's action view forwards clicks to onOptionsItemSelected, which
 * checks for non-blank input and a network, then starts HttpAsyncTask. In the background the task
 * rejects words already stored locally, posts the full comma-joined list with the block-words
 * setting, and stores the word locally only if the post succeeds. onPostExecute dismisses the
 * progress dialog, then either pops back to the previous screen or shows a toast.
 */
package com.app.nowandroidapplive;

import android.app.ProgressDialog;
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
import android.widget.EditText;
import android.widget.Toast;

import com.app.nowandroidapplive.dbhelper.BlockWordsDbAdapter;
import com.app.nowandroidapplive.model.BlockWords;
import com.app.nowandroidapplive.utils.Constants;
import com.app.nowandroidapplive.utils.Utils;
import com.app.nowandroidapplive.ws.WebServiceHandler;

public class AddBlockWordFragment extends Fragment {
	
	private View view;
	MainActivity mainActivity;	
	EditText txtBlockWord;
	/**
	 * Shared by the task's onPreExecute and onPostExecute; it stays null if the dialog could not
	 * be shown.
	 */
	private ProgressDialog progressDialog;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_add_block_word,container,false);
		
		InitializeComponents();
		return view;
	}

	private void InitializeComponents()
	{
		mainActivity = (MainActivity)getActivity();
		Utils.ShowKeyboard(mainActivity, view);
		
		setHasOptionsMenu(true);	
		
		Utils.ActionBarIconAndText(mainActivity, R.string.heading_add_block_word, true,R.drawable.ic_action_add_block_word);
		
		txtBlockWord = (EditText) view.findViewById(R.id.txtBlockWord);				
		HandleTextEntered();
	}	
	
	/**
	 * Handler for Add BlockWord Text Entered
	 */
	public void HandleTextEntered()
	{
		// Spaces and commas are stripped so the entry stays a single token; a comma would
		// otherwise split it once it is joined into the comma-separated list posted to the server.
		txtBlockWord.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s){}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			public void onTextChanged(CharSequence s, int start, int before, int count){
				String str = s.toString();
				if(str.length()>0 && str.contains(" ")){
					// setText fires this listener again; the nested pass strips whatever is left,
					// and a pass with nothing to strip changes nothing, so the calls end. Example:
					// typing "a b" leaves "ab".
					txtBlockWord.setText(str.replace(" ", ""));
			        // setText puts the cursor at the start, so it is moved to the end to let
			        // typing continue after the text.
			        txtBlockWord.setSelection(txtBlockWord.getText().length()); 
			        txtBlockWord.setFocusableInTouchMode(true);
			        txtBlockWord.setFocusable(true);	            
			    }
				if(str.length()>0 && str.contains(",")){
					txtBlockWord.setText(str.replace(",", ""));
			        txtBlockWord.setSelection(txtBlockWord.getText().length()); 
			        txtBlockWord.setFocusableInTouchMode(true);
			        txtBlockWord.setFocusable(true);	            
			    }
			}
		});
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {   
	           
        MenuItem add_message_bar = menu.findItem(R.id.action_add_message_bar);  
        add_message_bar.setVisible(false);
        
        MenuItem action_post_message_bar = menu.findItem(R.id.action_post_message_bar);  
        action_post_message_bar.setVisible(false);
        
        MenuItem empty = menu.findItem(R.id.empty);  
        empty.setVisible(false);
        
        final MenuItem itemBlockedWord = menu.findItem(R.id.action_post_blocked_words);              
		itemBlockedWord.setVisible(true);        
		
		// Clicks on an item's custom action view do not reach onOptionsItemSelected by themselves,
		// so they are forwarded here.
		itemBlockedWord.getActionView().setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
        	  onOptionsItemSelected(itemBlockedWord);
          }
        });  
		  
		 super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		boolean handled = false;
		
		if (item.getItemId() == R.id.action_post_blocked_words) {
			// Blank or whitespace-only input is refused with a toast; in every branch for this
			// item the event counts as handled.
			if(txtBlockWord.getText().toString().trim().length() != 0)
            {
				Utils.HideKeyboard(mainActivity, view);
				// Network is checked here to avoid starting the task, and checked again in the
				// background before posting.
				if(Utils.isNetworkAvailable(mainActivity)){
					new HttpAsyncTask().execute();	
				}else{
					Toast.makeText(mainActivity, getString(R.string.net_not_available), Toast.LENGTH_SHORT).show();					
				}                        
            }
            else
            {   
                Toast.makeText(getActivity(), R.string.add_block_word_validation_error, Toast.LENGTH_SHORT).show();
            }
			handled = true;	
		} else {
			handled = super.onOptionsItemSelected(item);
        }
		
	   return handled;
	}
	
	//------------------------------------ Post All Block Words Data On Servers Start -----------------------------------------------------
	private class HttpAsyncTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
        	WebServiceHandler ws = new WebServiceHandler();
        	String result = Constants.EMPTY_STRING;
        	String isActive;
        	// The current block-words setting is sent with the list as the string "true" or
        	// "false".
        	if(Utils.GetBlockWordsFlag(mainActivity))
    		{
    			isActive = "true";
    		}
    		else
    		{
    			isActive = "false";
    		}
         
        	BlockWords blockWord = new BlockWords();
        	blockWord.setBlockWord(txtBlockWord.getText().toString().trim());
        	BlockWordsDbAdapter blockWordsDbAdapter = new BlockWordsDbAdapter(mainActivity);
			// A word already stored locally never reaches the server; the task returns "Duplicate"
			// instead.
			if(!blockWordsDbAdapter.CheckDuplicateBlockedWord(blockWord)){
				String allBlockedWords = blockWordsDbAdapter.GetAllBlockedWords(Constants.EMPTY_STRING);
	        	// The server receives the full list, not just the new word. Example: stored
	        	// "foo,bar" and entry "baz" give "foo,bar,baz"; with nothing stored the list is
	        	// just "baz".
	        	if(allBlockedWords!=null && !allBlockedWords.equals(Constants.EMPTY_STRING))
	        	{
	        		allBlockedWords = allBlockedWords + "," + txtBlockWord.getText().toString().trim();
	        	}
	        	else
	        	{
	        		allBlockedWords = txtBlockWord.getText().toString().trim();
	        	}
	        	Log.d(Constants.Log_TAG,"All Block Word: " + allBlockedWords);        
	        	
	        	if(Utils.isNetworkAvailable(mainActivity)){
	        		// The word is saved locally only after the server accepts the list; if the
	        		// post fails or the network is gone, result stays empty and the insert-error
	        		// toast shows.
	        		if(ws.PostBlockedWordsToCloud(mainActivity, allBlockedWords,isActive))
	    			{
	        			result = blockWordsDbAdapter.InsertBlockWord(blockWord);        							
	    			}	        		
	        	}
	        	
	        	Log.d(Constants.Log_TAG,"Add Block Word Insert Status: " + result);
			}
			else{
				result = "Duplicate";
			}			
            return result;
        }
        
        @Override
		protected void onPreExecute() {
	   	       super.onPreExecute();
	   	       try
	   	       {
	   	    	   // Showing the dialog can throw if the activity window is no longer valid; the
	   	    	   // failure is logged and the task still runs.
	   	    	   progressDialog = ProgressDialog.show(mainActivity, "", "Please wait....");  
	   	       }
	   	       catch(Exception e)
	   	       {
	   	    	   Log.e(Constants.Log_TAG, "window leak error");
	   	       }
		 }
        
        @Override
        protected void onPostExecute(String result) {
                try{
                	// The null check covers the case where onPreExecute could not show the dialog.
                	if (progressDialog != null)
                		progressDialog.dismiss();               	
                    if(result == "Success")
                    {                        
                    	// A "Success" result from the local insert returns to the previous screen;
                    	// "Duplicate" and every other result leave the user here with a toast.
                    	mainActivity.getSupportFragmentManager().popBackStackImmediate();
                    }
                    else
                    {
                    	if(result == "Duplicate")
                    		Toast.makeText(getActivity(), R.string.add_block_word_duplicate_error, Toast.LENGTH_SHORT).show();
                    	else
                    		Toast.makeText(getActivity(), R.string.add_block_word_insert_error, Toast.LENGTH_SHORT).show();
                    }
                }
                catch(IllegalStateException e)
           	    {
           	    	// popBackStackImmediate throws IllegalStateException once the activity has
           	    	// saved its state; such errors are only logged.
           	    	Log.d(Constants.Log_TAG, "IllegalStateException: " + e.getStackTrace().toString());
           	    }
           	    catch (Exception e){
           	    	Log.d(Constants.Log_TAG, "Error when switching activity: " + e.getStackTrace().toString());
           	    	Log.d(Constants.Log_TAG, "Error Message: " + e.getMessage());
           	    }
        }
    }
	
	//--------------------------------------------- Post All Block Words Data On Servers End -------------------------------------------------
}
