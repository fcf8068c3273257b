/*
 * Shows the about-us screen: onCreateView inflates the layout, then InitializeComponents sets the
 * action bar heading and icon through Utils and asks for options-menu callbacks.
 * onCreateOptionsMenu only toggles the visibility of items that the hosting menu already holds, so
 * every id it looks up must already be in that menu.
 */
package com.app.nowandroidapplive;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.nowandroidapplive.utils.Utils;

public class AboutUsFragment  extends Fragment {
	
	private View view;
	MainActivity mainActivity;	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_about_us,container,false);
		
		InitializeComponents();
		return view;
	}
	
	private void InitializeComponents()
	{
		mainActivity = (MainActivity)getActivity();
		setHasOptionsMenu(true);
		Utils.ActionBarIconAndText(mainActivity, R.string.heading_about_us, true,R.drawable.ic_about_us);
		
		TextView txt = ((TextView)view.findViewById(R.id.txtmakedifference));
		// Selection is what lets a TextView with marquee ellipsizing scroll; without it such text
		// stays still.
		txt.setSelected(true);
	}
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {   
	       
        MenuItem add_message_bar = menu.findItem(R.id.action_add_message_bar);  
        add_message_bar.setVisible(true);
        
        MenuItem empty = menu.findItem(R.id.empty);  
        empty.setVisible(true);
   
        // Submenu items are addressed by position, so the submenu must hold at least nine items or
        // getItem fails; positions 0, 2 and 8 are shown, 1 and 7 hidden.
        empty.getSubMenu().getItem(0).setVisible(true);
        empty.getSubMenu().getItem(1).setVisible(false);
        empty.getSubMenu().getItem(2).setVisible(true);
        empty.getSubMenu().getItem(7).setVisible(false);
        empty.getSubMenu().getItem(8).setVisible(true);
        
        MenuItem action_post_message_bar = menu.findItem(R.id.action_post_message_bar);  
        action_post_message_bar.setVisible(false);
        
        super.onCreateOptionsMenu(menu, inflater);
	}
}
