/*
 * Builds the settings screen and wires each control to an action. onCreateView inflates the
 * layout, and InitializeComponents must run first because it sets mainActivity and the button
 * fields that the Handle methods after it use. Plain buttons replace this screen with a sub-screen
 * through AddFragmentToStack. The notification and private toggles write booleans straight to the
 * app's shared preferences. The block and white list toggles post their new state through
 * HttpAsyncTask, which stores the flags only after a successful post and otherwise resets the
 * toggles to the stored flags.
 */
package com.app.nowandroidapplive;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.app.nowandroidapplive.utils.Constants;
import com.app.nowandroidapplive.utils.Utils;
import com.app.nowandroidapplive.ws.WebServiceHandler;
import com.google.android.gms.maps.SupportMapFragment;

// ----------------------------------------------------------------------------------
// Fragment to handle Settings display	
// ----------------------------------------------------------------------------------
public class SettingFragment extends Fragment{

	/**
	 * Host activity, cast in InitializeComponents; every preference read and write and each
	 * fragment transaction in this class goes through it.
	 */
	MainActivity mainActivity;
	private View view;
	Button btnSetRadius;
	Button btnBlockList; 
	Button btnWhiteList; 
	Button btnChannelList; 
	ToggleButton btnToggleBlockList;
	ToggleButton btnToggleWhiteList;
	ToggleButton btnToggleChannelList;
	ToggleButton toggleNotificationButton;
	
	private SupportMapFragment fragment;
	final boolean notification_value = true;
	/**
	 * Shared by every HttpAsyncTask: each onPreExecute overwrites it, so with two tasks in flight
	 * only the last dialog shown is held here.
	 */
	private ProgressDialog progressDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		view = inflater.inflate(R.layout.fragment_settings, container, false);
		// Must come first: the Handle calls below dereference mainActivity and the button fields
		// it assigns, and would throw a NullPointerException without it.
		InitializeComponents();
		HandleBlackList();
		HandleWhiteList();
		HandleSetRadius();
		HandleChannelList();
		HandleNotification();
		HandleBlockWordsFlag();
		HandleWhiteWordsFlag();
		HandleProfile();
		return view;
	}

	private void HandleNotification() {
		toggleNotificationButton = (ToggleButton) view.findViewById(R.id.toggleNotification);
		// The stored value is applied before the listener is attached, so restoring it writes
		// nothing back.
		toggleNotificationButton.setChecked(Utils.GetStoredNotification(mainActivity));
		toggleNotificationButton.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
				// Each change is saved at once as the new stored value; nothing is sent to the
				// server for this toggle.
				if(isChecked){
					StoreNotificationLocal(true);
				} else{
					StoreNotificationLocal(false);
				}
			}
		}); 
	}
	
	private void HandleBlackList(){
		btnBlockList.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {		
				BlockWordsFragment blockWordsFragment = new BlockWordsFragment();
				// Each tap builds a new instance, so the sub-screen starts fresh every time; the
				// other list, radius and profile buttons work the same way.
				AddFragmentToStack(blockWordsFragment, Constants.BLOCK_WORDS_FRAGMENT);
			}
		});		
	}
	
	private void HandleWhiteList(){
		btnWhiteList.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {		
				WhiteWordsFragment whiteWordsFragment = new WhiteWordsFragment();
				AddFragmentToStack(whiteWordsFragment, Constants.WHITE_WORDS_FRAGMENT);
			}
		});		
	}
	
	private void HandleChannelList(){
		btnChannelList.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {		
				ChannelWordsFragment channelWordsFragment = new ChannelWordsFragment();
				AddFragmentToStack(channelWordsFragment, Constants.CHANNEL_WORDS_FRAGMENT);
			}
		});		
	}
			
	private void HandleSetRadius(){
		btnSetRadius.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				SettingRadiusFragment settingRadiusFragment = new SettingRadiusFragment();
				AddFragmentToStack(settingRadiusFragment, Constants.SETTINGS_RADIUS_FRAGMENT);
			}
		});		
	}

	private void HandleProfile(){
		Button btnProfile = (Button) view.findViewById(R.id.btnProfile);
		btnProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProfileFragment mProfileFragment = new ProfileFragment();
				AddFragmentToStack(mProfileFragment, Constants.PROFILE_FRAGMENT);
			}
		});
	}

	/**
	 * Swaps the fragment shown in the activity's fragment_container for newFragment under the
	 * given tag, so other code can find it with findFragmentByTag.
	 */
	public void AddFragmentToStack(Fragment newFragment, String tag){
		FragmentTransaction ft = mainActivity.getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container, newFragment, tag);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// A back-stack entry with no name lets the Back key pop this replace and bring the
		// settings screen back.
		ft.addToBackStack(null);
		// Allowing state loss means the commit does not throw if the activity has already saved
		// its state, but such a transaction can be lost when the activity is later restored.
		ft.commitAllowingStateLoss();
	}
	
	protected void StoreNotificationLocal(boolean notify){
		SharedPreferences prefs = mainActivity.getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// commit writes synchronously on the calling thread, here the UI thread, before the method
		// returns.
		editor.putBoolean("Notify", notify);
		editor.commit();
	}
	
	/**
	 * Posts whether one named list is active to the server off the UI thread; params[0] is the
	 * list name, and the returned string is "Success" or "Failed".
	 */
	private class HttpAsyncTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String listName = params[0];			
			WebServiceHandler ws = new WebServiceHandler();
			String result = "Failed";
			String isActive = "";
			// Each branch maps one toggle's checked state to "true" or "false"; a name matching no
			// branch leaves isActive empty.
			if(listName == "BlockList"){
				if(btnToggleBlockList.isChecked()){
					isActive = "true";					
				} else{
					isActive = "false";
				}
			}
			if(listName == "WhiteList"){
				if(btnToggleWhiteList.isChecked()){
					isActive = "true";					
				} else{
					isActive = "false";
				}				
			}
			if(listName == "ChannelList"){
				if(btnToggleChannelList.isChecked()){
					isActive = "true";					
				} else{
					isActive = "false";
				}				
			}
			// A false return from the handler leaves result at "Failed".
			if(ws.PostNotificationOnOffToCloud(mainActivity, listName, isActive)){
				Log.d(Constants.Log_TAG, "UPDATED ON CLOUD " + listName);
				result = "Success";
			}
			return result;
		}
 
		@Override
		protected void onPreExecute() {			
			super.onPreExecute();
			try{
				// Shown before doInBackground starts; if the activity window is gone, show throws
				// and the error is only logged, leaving progressDialog at its previous value.
				progressDialog = ProgressDialog.show(mainActivity, "", "Please wait....");
			} catch (Exception e){
				Log.e(Constants.Log_TAG, "window leak error");
			}
		}
 
		@Override
		protected void onPostExecute(String result) {
			try {
				// Dismissed first so the dialog goes away whichever branch follows.
				Utils.DismissProgressDialog(progressDialog);
				if (result == "Success") {
					// Both flags are saved from the toggles' current states, not just the one
					// named in the task, so the stored pair matches what is on screen.
					StoreBlockWordsFlag(btnToggleBlockList.isChecked());
					StoreWhiteWordsFlag(btnToggleWhiteList.isChecked());
				} else {
					// On failure both toggles go back to the stored flags, undoing the switch the
					// user made.
					btnToggleBlockList.setChecked(Utils.GetBlockWordsFlag(mainActivity));
					btnToggleWhiteList.setChecked(Utils.GetWhiteWordsFlag(mainActivity));
					Toast.makeText(getActivity(), R.string.add_white_word_insert_error, Toast.LENGTH_SHORT).show();
				}
			} catch (IllegalStateException ise) {
				Log.d(Constants.Log_TAG, "IllegalStateException: " + ise.getStackTrace().toString());
			} catch (Exception ex) {
				Log.d(Constants.Log_TAG, "Error when switching activity: " + ex.getStackTrace().toString());
				Log.d(Constants.Log_TAG, "Error Message: " + ex.getMessage());
			}
		}
	}
 
	private void InitializeComponents(){
		// getActivity is cast to MainActivity, so this fragment can only be hosted by that
		// activity; any other host throws ClassCastException.
		mainActivity = (MainActivity) getActivity();		
		// Lets onCreateOptionsMenu below adjust the activity's menu while this screen is shown.
		setHasOptionsMenu(true);
		Utils.ActionBarIconAndText(mainActivity, R.string.heading_settings, true, R.drawable.ic_launcher);
		btnSetRadius = (Button) view.findViewById(R.id.btnSetRadius);
		btnBlockList = (Button) view.findViewById(R.id.btnBlackList);
		btnWhiteList = (Button) view.findViewById(R.id.btnWhiteList);
		btnChannelList = (Button) view.findViewById(R.id.btnChannelList);
		btnToggleBlockList = (ToggleButton) view.findViewById(R.id.btnToggleBlockList);
		btnToggleWhiteList = (ToggleButton) view.findViewById(R.id.btnToggleWhiteList);
		
		// Its checked state is the inverse of ISPRIVATE, so it shows checked when nothing is stored yet.
		ToggleButton btnToggleIsPrivate = (ToggleButton) view.findViewById(R.id.btnToggleIsPrivate);
		SharedPreferences pref = getActivity().getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		btnToggleIsPrivate.setChecked(!pref.getBoolean(Constants.ISPRIVATE,false));
		btnToggleIsPrivate.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
				SharedPreferences pref = getActivity().getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				// A checked toggle stores ISPRIVATE false and an unchecked one true, matching the
				// inverse mapping used when the toggle was set; apply writes to disk
				// asynchronously, unlike the commit calls elsewhere in this class.
				if(isChecked){
					editor.putBoolean(Constants.ISPRIVATE,false);
				} else{
					editor.putBoolean(Constants.ISPRIVATE,true);
				}
				editor.apply();
			}
		});
	}

	private void HandleWhiteWordsFlag(){		
		// Setting the stored flag before attaching the listener keeps this restore from starting a
		// post.
		btnToggleWhiteList.setChecked(Utils.GetWhiteWordsFlag(mainActivity));
		btnToggleWhiteList.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
				// When offline, nothing is posted and the flag is not stored, but the toggle keeps
				// its new position. Going back to the stored flag, as a failed post does, posts
				// nothing.
				if (isChecked != Utils.GetWhiteWordsFlag(mainActivity) && Utils.isNetworkAvailable(mainActivity)){
					new HttpAsyncTask().execute(new String[] { "WhiteList" });
				}
			}
		});
	}
	
	private void HandleBlockWordsFlag(){
		// Restored before the listener is attached, as for the white list, so opening the screen
		// posts nothing.
		btnToggleBlockList.setChecked(Utils.GetBlockWordsFlag(mainActivity));
		btnToggleBlockList.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
			    if (isChecked != Utils.GetBlockWordsFlag(mainActivity) && Utils.isNetworkAvailable(mainActivity)){
			    	new HttpAsyncTask().execute(new String[] { "BlockList" });
			    }
			}
		});
	}
	
	protected void StoreBlockWordsFlag(boolean flag){
		SharedPreferences prefs = mainActivity.getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("BLOCKFLAG", flag);
		// commit writes synchronously, so the flag is stored by the time onPostExecute goes on to
		// the next line.
		editor.commit();
	}
	
	protected void StoreWhiteWordsFlag(boolean flag){
		SharedPreferences prefs = mainActivity.getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("WHITEFLAG", flag);
		editor.commit();
	}
		
	protected void StoreChannelWordsFlag(boolean flag){
		SharedPreferences prefs = mainActivity.getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("CHANNELFLAG", flag);
		editor.commit();
	}
			
	@Override 
	public void onCreateOptionsMenu(Menu m, MenuInflater menuInflater) {		
		// Each findItem result is used without a null check, so the activity's menu must already
		// contain these ids when this runs.
		MenuItem add_message_bar = m.findItem(R.id.action_add_message_bar);
		add_message_bar.setVisible(false);
		MenuItem action_post_message_bar = m.findItem(R.id.action_post_message_bar);		
		action_post_message_bar.setVisible(false);
		MenuItem empty = m.findItem(R.id.empty);		
		empty.setVisible(true);
		MenuItem action_settings = m.findItem(R.id.action_settings);
		action_settings.setVisible(false);
		// Sub-menu items are set by position, so the sub-menu must have at least four items; the
		// item at index 2 is left as it was.
		empty.getSubMenu().getItem(0).setVisible(true);
		empty.getSubMenu().getItem(1).setVisible(false);
		empty.getSubMenu().getItem(3).setVisible(false);
		super.onCreateOptionsMenu(m, menuInflater);
	}
}
