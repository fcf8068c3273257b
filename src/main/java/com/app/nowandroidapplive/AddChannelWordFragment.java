/*
 * Lets the user enter one channel word and submit it. Typed spaces and commas are removed at once.
 * Tapping the post item's action view routes through onOptionsItemSelected, which requires
 * non-blank text and a network before starting HttpAsyncTask. That task rejects words already in
 * the local table, posts the full comma-joined list with the channel-words setting, and inserts
 * the word locally only after the post succeeds. Its onPostExecute closes the progress dialog,
 * then pops the back stack on success or explains the failure with a toast.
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

import com.app.nowandroidapplive.dbhelper.ChannelWordsDbAdapter;
import com.app.nowandroidapplive.model.ChannelWords;
import com.app.nowandroidapplive.utils.Constants;
import com.app.nowandroidapplive.utils.Utils;
import com.app.nowandroidapplive.ws.WebServiceHandler;

public class AddChannelWordFragment extends Fragment {
	
	private View view;
	MainActivity mainActivity;	
	EditText txtChannelWord;
	/**
	 * Set in the task's onPreExecute and dismissed in its onPostExecute; it remains null if
	 * showing the dialog failed.
	 */
	private ProgressDialog progressDialog;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_add_channel_word,container,false);
		
		InitializeComponents();
		return view;
	}

	private void InitializeComponents()
	{
		mainActivity = (MainActivity)getActivity();
		Utils.ShowKeyboard(mainActivity, view);
		
		setHasOptionsMenu(true);	
				
		Utils.ActionBarIconAndText(mainActivity, R.string.heading_add_channel_word, true,R.drawable.ic_action_channel_list);
		
		txtChannelWord = (EditText) view.findViewById(R.id.txtChannelWord);				
		HandleTextEntered();
	}	
	
	/**
	 * Handler for Add ChanneledWord Text Entered. handle the Spaces and commas
	 */
	public void HandleTextEntered()
	{
		// Removing spaces and commas keeps the entry one token, so joining it into the
		// comma-separated list sent to the server cannot turn it into several words.
		txtChannelWord.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s){}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			public void onTextChanged(CharSequence s, int start, int before, int count){
				String str = s.toString();
				if(str.length()>0 && str.contains(" ")){
					// This setText triggers the listener again; the nested call strips anything
					// still left, and a call with nothing to strip makes no change, so the chain
					// stops. Example: typing "x,y" leaves "xy".
					txtChannelWord.setText(str.replace(" ", ""));
			        // setText resets the cursor to the start, so it is placed at the end to let
			        // typing continue after the text.
			        txtChannelWord.setSelection(txtChannelWord.getText().length()); 
			        txtChannelWord.setFocusableInTouchMode(true);
			        txtChannelWord.setFocusable(true);	            
			    }
				if(str.length()>0 && str.contains(",")){
					txtChannelWord.setText(str.replace(",", ""));
			        txtChannelWord.setSelection(txtChannelWord.getText().length()); 
			        txtChannelWord.setFocusableInTouchMode(true);
			        txtChannelWord.setFocusable(true);	            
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
        
        final MenuItem itemChanneledWord = menu.findItem(R.id.action_post_channeled_words);              
		itemChanneledWord.setVisible(true);               
		
		// An item that uses a custom action view does not pass its clicks to
		// onOptionsItemSelected, so the listener calls it directly.
		itemChanneledWord.getActionView().setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
        	  onOptionsItemSelected(itemChanneledWord);
          }
        });  
		  
		 super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		boolean handled = false;
		
		if (item.getItemId() == R.id.action_post_channeled_words) {
			// Whitespace-only input counts as empty and only shows a validation toast; either way
			// this item's event is reported as handled.
			if(txtChannelWord.getText().toString().trim().length() != 0)
            {
				Utils.HideKeyboard(mainActivity, view);
				// Checked before starting the task so no dialog appears offline; doInBackground
				// checks once more before posting.
				if(Utils.isNetworkAvailable(mainActivity)){
					new HttpAsyncTask().execute();	
				}else{
					Toast.makeText(mainActivity, getString(R.string.net_not_available), Toast.LENGTH_SHORT).show();					
				}                        
            }
            else
            {   
                Toast.makeText(getActivity(), R.string.add_channel_word_validation_error, Toast.LENGTH_SHORT).show();
            }
			handled = true;	
		} else {
			handled = super.onOptionsItemSelected(item);
        }
		
	   return handled;
	}
	
	//------------------------------------ Post All Channeled Words Data On Servers Start -----------------------------------------------------
	private class HttpAsyncTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
        	WebServiceHandler ws = new WebServiceHandler();
        	String result = Constants.EMPTY_STRING;        	
        	String isActive;
        	// The channel-words setting travels with the list as the text "true" or "false".
        	if(Utils.GetChannelWordsFlag(mainActivity))
    		{
    			isActive = "true";
    		}
    		else
    		{
    			isActive = "false";
    		}
        	ChannelWords channelWord = new ChannelWords();
        	channelWord.setChannelWord(txtChannelWord.getText().toString().trim());      	
        	
        	ChannelWordsDbAdapter channelWordsDbAdapter = new ChannelWordsDbAdapter(mainActivity);
			// Duplicates are caught locally before any network call, and the task returns
			// "Duplicate".
			if(!channelWordsDbAdapter.CheckDuplicateChanneledWord(channelWord)){
				String allChanneledWords = channelWordsDbAdapter.GetAllChanneledWords(Constants.EMPTY_STRING);
	        	// The whole list is posted, not just the new word. Example: stored "news,tech" and
	        	// entry "sport" give "news,tech,sport"; with an empty or null list the result is
	        	// "sport".
	        	if(allChanneledWords!=null && !allChanneledWords.equals(Constants.EMPTY_STRING))
	        	{
	        		allChanneledWords = allChanneledWords + "," + txtChannelWord.getText().toString().trim();
	        	}
	        	else
	        	{
	        		allChanneledWords = txtChannelWord.getText().toString().trim();
	        	}
	        	Log.d(Constants.Log_TAG,"All Channel Word: " + allChanneledWords);        
	        	
	        	if(Utils.isNetworkAvailable(mainActivity)){
	        		// A local row is added only after the server accepts the list; a failed post
	        		// or a lost network leaves result empty, which onPostExecute reports as an
	        		// insert error.
	        		if(ws.PostChanneledWordsToCloud(mainActivity, allChanneledWords,isActive))
	    			{
	        			result = channelWordsDbAdapter.InsertChannelWord(channelWord);        							
	    			}	        		
	        	}
	        	
	        	Log.d(Constants.Log_TAG,"Add Channel Word Insert Status: " + result);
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
	   	    	   // Showing the dialog throws if the activity window is gone; the error is logged
	   	    	   // and the background work continues.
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
                	// Guards against the case where onPreExecute failed to create the dialog.
                	if (progressDialog != null)
                		progressDialog.dismiss();               	
                    if(result == "Success")
                    {                        
                    	// A "Success" result from the local insert closes this screen; "Duplicate"
                    	// and any other result keep the user here with a toast.
                    	mainActivity.getSupportFragmentManager().popBackStackImmediate();
                    }
                    else
                    {
                    	if(result == "Duplicate")
                    		Toast.makeText(getActivity(), R.string.add_channel_word_duplicate_error, Toast.LENGTH_SHORT).show();
                    	else
                    		Toast.makeText(getActivity(), R.string.add_white_word_insert_error, Toast.LENGTH_SHORT).show();
                    }
                }
                catch(IllegalStateException e)
           	    {
           	    	// popBackStackImmediate raises IllegalStateException after the activity has
           	    	// saved its state; these errors are logged and otherwise ignored.
           	    	Log.d(Constants.Log_TAG, "IllegalStateException: " + e.getStackTrace().toString());
           	    }
           	    catch (Exception e){
           	    	Log.d(Constants.Log_TAG, "Error when switching activity: " + e.getStackTrace().toString());
           	    	Log.d(Constants.Log_TAG, "Error Message: " + e.getMessage());
           	    }
        }
    }
	
	//--------------------------------------------- Post All Channeled Words Data On Servers End -------------------------------------------------
}
