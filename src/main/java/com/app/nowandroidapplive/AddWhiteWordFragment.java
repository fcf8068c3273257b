/*
 * Lets the user type one word and add it to a white-word list that is kept both in a local table
 * and on a server. onCreateView inflates the layout and wires the text field, which strips spaces
 * while the user types. The post item in the action bar validates the input and the network, then
 * starts HttpAsyncTask. In the background that task rejects a word already stored, posts the
 * comma-joined list of stored words plus the new one with the white-word flag, and inserts locally
 * only after the post succeeds. onPostExecute turns the result string into a toast and, on
 * "Success", leaves this screen.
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

import com.app.nowandroidapplive.dbhelper.WhiteWordsDbAdapter;
import com.app.nowandroidapplive.model.WhiteWords;
import com.app.nowandroidapplive.utils.Constants;
import com.app.nowandroidapplive.utils.Utils;
import com.app.nowandroidapplive.ws.WebServiceHandler;

public class AddWhiteWordFragment extends Fragment {

	/**
	 * Root of the inflated layout, kept so that InitializeComponents and the keyboard helpers can
	 * reach its child views after onCreateView has returned.
	 */
	private View view;
	/**
	 * Cast from getActivity in InitializeComponents and used afterwards for toasts, network
	 * checks, the flag read, the db adapter and the dialog, so it must be set before the menu or
	 * the task runs.
	 */
	MainActivity mainActivity;
	EditText txtWhiteWord;
	/**
	 * Assigned in onPreExecute and left null if showing the dialog throws, which is why
	 * onPostExecute checks it before dismissing.
	 */
	private ProgressDialog progressDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
	    view = inflater.inflate(R.layout.fragment_add_white_word, container,false);
		// view must be assigned first, because InitializeComponents looks up txtWhiteWord inside
		// it.
		InitializeComponents();
		return view;
	}
	
	private void InitializeComponents(){
		
		// set context
		mainActivity=((MainActivity) getActivity());
		Utils.ShowKeyboard(mainActivity, view);

		// tells android that we got our own option menu 
		setHasOptionsMenu(true);
		Utils.ActionBarIconAndText(mainActivity, R.string.heading_add_white_word, true, R.drawable.ic_action_add_white_word);
		
		txtWhiteWord  = (EditText) view.findViewById(R.id.txtWhiteWord);

		
		HandleTextEntered();
	}
	
		
	public void HandleTextEntered(){
		txtWhiteWord.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				// a white word is a single word, so spaces are stripped
				String txt = s.toString();
				if(txt.length() > 0){
					if(txt.contains(" ")){
						// setText calls onTextChanged again, but the new text has no space, so the
						// nested call changes nothing and the nesting stops after one level. For
						// example, pasting "a b c" becomes "abc" because replace removes every
						// space.
						txtWhiteWord.setText(txt.replace(" ", ""));
		            	// Puts the cursor at the end of the shortened text, so typing carries on
		            	// after the last character.
		            	txtWhiteWord.setSelection(txtWhiteWord.getText().length());
		            	txtWhiteWord.setFocusableInTouchMode(true);
		            	txtWhiteWord.setFocusable(true);	                 
					}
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
		
		final MenuItem itemWhitedWord = menu.findItem(R.id.action_post_whited_words);
		itemWhitedWord.setVisible(true);		
		// An item with an action view does not reach onOptionsItemSelected on its own when
		// clicked, so this listener forwards the click by hand.
		itemWhitedWord.getActionView().setOnClickListener(new View.OnClickListener() {  
	        @Override  
	        public void onClick(View v) {  
	        	AddWhiteWordFragment.this.onOptionsItemSelected(itemWhitedWord);
	        }  
	    });
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // take appropriate action for each action item click
	    switch (item.getItemId()) {
	    	case R.id.action_post_whited_words:
	    		
	    		// Input that is empty after trimming, such as only tabs or newlines, shows the
	    		// validation toast and starts no task.
	    		if(txtWhiteWord.getText().toString().trim().length() != 0)
	    		{
	    			Utils.HideKeyboard(mainActivity, view);
	    			// check if network is available
	    			if(Utils.isNetworkAvailable(mainActivity)){
		    			// The network is checked again inside doInBackground. If it drops in
		    			// between, the result stays at its initial value and the insert-error
		    			// toast appears.
		    			new HttpAsyncTask().execute();
		    		}else{
		    			Toast.makeText(mainActivity,getString(R.string.net_not_available), Toast.LENGTH_SHORT).show();
		    		}
	    			
	    		}
	        	else
	        	{
	        	   Toast.makeText(getActivity(),R.string.add_white_word_validation_error, Toast.LENGTH_SHORT).show();
	        	}
	        	
        		
	            // Reports the post item as handled whichever branch ran.
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	
	private class HttpAsyncTask extends AsyncTask<Void, Void, String> {
		
		@Override
		protected String doInBackground(Void... params) {
			// Changes only to the return value of InsertWhiteWord or to "Duplicate". With no
			// network, or when the post fails, it keeps this value and onPostExecute shows the
			// insert-error toast.
			String result = Constants.EMPTY_STRING;		
			WebServiceHandler ws =new WebServiceHandler();
			String isActive ="";
			// The stored white-word flag is sent as the string "true" or "false" together with the
			// list.
			if(Utils.GetWhiteWordsFlag(mainActivity))
				isActive = "true";
			else
				isActive ="false";
			
			WhiteWords whiteWord = new WhiteWords();
			whiteWord.setWhiteWord(txtWhiteWord.getText().toString().trim());
			
			WhiteWordsDbAdapter whiteWordsDbAdapter = new WhiteWordsDbAdapter(mainActivity);	
			if(!whiteWordsDbAdapter.CheckDuplicateWhitedWord(whiteWord))
		    {			    
		    	String allWhitedWords =whiteWordsDbAdapter.GetAllWhitedWords(Constants.EMPTY_STRING);
		    	// A null or empty result means no words are stored yet. Example: with "foo,bar"
		    	// stored and new word "baz", the list sent is "foo,bar,baz". With nothing stored,
		    	// it is just "baz".
		    	if(allWhitedWords!=null  && !allWhitedWords.equals(Constants.EMPTY_STRING))
				{				
		    		allWhitedWords = allWhitedWords + "," + txtWhiteWord.getText().toString().trim();
				}
		    	else
		    	{
		    		allWhitedWords  = txtWhiteWord.getText().toString().trim();
		    	}
		    	
		    	
		    	Log.d(Constants.Log_TAG, "All White Word: " + allWhitedWords);
		    	
				if(Utils.isNetworkAvailable(mainActivity))
				{
					 // The server receives the full list before the local insert, so the local
					 // table gains the word only after the server accepts a list that contains it.
					 if(ws.PostWhitedWordsToCloud(mainActivity, allWhitedWords,isActive))
					 {
						result =  whiteWordsDbAdapter.InsertWhiteWord(whiteWord);			  
					 }
				}
				
				Log.d(Constants.Log_TAG, "Add White Word Insert Status: " + result);
		 
		    }
		    else
		    {
		    	result = "Duplicate";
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
				// A failure to show the dialog is only logged. onPostExecute then has no dialog to
				// dismiss.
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
				if (progressDialog != null)
					progressDialog.dismiss(); 
				if(result == "Success")
				{
					Toast.makeText(mainActivity,R.string.add_word_success_white, Toast.LENGTH_LONG).show();
					// Removes this fragment from the back stack right away, returning to the
					// previous screen after a successful add.
					mainActivity.getSupportFragmentManager().popBackStackImmediate();
				}
				else if(result == "Duplicate")
				{
					Toast.makeText(getActivity(),R.string.add_white_word_duplicate_error, Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(getActivity(),R.string.add_white_word_insert_error, Toast.LENGTH_SHORT).show();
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
