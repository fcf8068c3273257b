/*
 * Shows the locally stored message inbox as a list, with search, pull-to-refresh, multi-row
 * deletion and a banner ad. onCreateView sets up the views and listeners first. LoadMessages then
 * reads every message into lstMessages and builds a new MessageListAdapter over it, and search and
 * clear rebuild the list and adapter the same way. A long press starts a contextual action mode
 * whose selection is kept twice, in each Message's selected flag and in the adapter's
 * checkedPositions. The host activity is given this instance, and SelectAllMessages,
 * UnSelectAllMessages and DeleteSelectedMessages work on that selection. A tap marks the message
 * read and opens a details fragment built from its fields.
 */
package com.app.nowandroidapplive;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.app.nowandroidapplive.adapter.MessageListAdapter;
import com.app.nowandroidapplive.dbhelper.MessageDbAdapter;
import com.app.nowandroidapplive.model.Message;
import com.app.nowandroidapplive.utils.ActionBarCallBack;
import com.app.nowandroidapplive.utils.Constants;
import com.app.nowandroidapplive.utils.Utils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;

/**
 * The argument constructor would fail lint's ValidFragment check. When the framework recreates a
 * fragment, it uses only the public no-argument constructor.
 */
@SuppressLint("ValidFragment")
public class MessageFragment extends Fragment {

	private AdView adView;
	private MessageDbAdapter msgDbAdapter;
	private ArrayList<Message> lstMessages = null;
	private MessageListAdapter messageListAdapter = null;
	private ActionMode mActionMode;
	ListView lstViewMessages;
	ImageView profileimage;
	MainActivity mainActivity;
	EditText txtSearch;
	RelativeLayout searchRealtiveLayout, emptyMsgRealtiveLayout;
	private View view;
	Button btnClearSearch;
	private SwipeRefreshLayout swipelayout;

	String mMenuItemTitle = "";

	GoogleCloudMessaging gcm;
	String regId;

	public MessageFragment() {
	};

	public MessageFragment(boolean allowBackPress) {
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_message_list, container,
				false);

		// Order matters here. InitializeComponents assigns mainActivity and every view field that
		// CreateAd, LoadMessages and the search and clear handlers read, so it has to run first.
		this.InitializeComponents();
		this.HandleSwipe();
		this.CreateAd();
		this.LoadMessages();
		this.HandleSearchMessage();
		this.HandleClearAllSearch();
		return view;
	}

	private void CreateAd() {
		// Create the adView
		adView = new AdView(mainActivity);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		// The banner is added to the adLayout container before the request is sent, so it appears
		// in place once an ad arrives.
		RelativeLayout layout = (RelativeLayout) view
				.findViewById(R.id.adLayout);

		// Add the adView to it
		layout.addView(adView);

		// Initiate a generic request to load it with an ad
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	};

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on resume shows messages stored while the fragment was paused. The new
		// adapter has no checked rows, so an open selection mode is ended first.
		if (mActionMode != null) {
			mActionMode.finish();
			mActionMode = null;
		}
		this.LoadMessages();

		// Opens the message whose push notification started the app.
		if (Constants.PUSH_MSG_ID != null && !Constants.PUSH_MSG_ID.equals("0")) {
			// A null id or "0" means no pushed message is waiting, so the details screen opens
			// only for a real id.
			Utils.LoadMessageDetailsFragment(mainActivity);
		}

		// Cancel notification from status bar if one has persisted
		NotificationManager notificationManager = (NotificationManager) mainActivity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Only the notification posted under this fixed id is removed.
		notificationManager.cancel(Constants.NOTIFICATION_ID);

		if (adView != null) {
			adView.resume();
		}

	}

	private void InitializeComponents() {
		// The cast requires the host to be MainActivity; any other activity throws
		// ClassCastException here.
		mainActivity = (((MainActivity) this.getActivity()));
		new MessageDbAdapter(this.getActivity());

		mainActivity.setMessageFragment(true);

		// Without this, onCreateOptionsMenu below is never called for this fragment.
		setHasOptionsMenu(true);

		// The activity gets both a flag saying the inbox is showing and a reference to this
		// fragment instance.
		mainActivity.setMessageFragment(this);

		Utils.ActionBarIconAndText(mainActivity, R.string.heading_inbox, true,
				R.drawable.ic_launcher);

		swipelayout = (SwipeRefreshLayout) view
				.findViewById(R.id.swipe_container);
		lstViewMessages = (ListView) view.findViewById(R.id.lstViewMessages);

		txtSearch = (EditText) view.findViewById(R.id.txtSearch);

		searchRealtiveLayout = (RelativeLayout) view
				.findViewById(R.id.searchRealtiveLayout);

		emptyMsgRealtiveLayout = (RelativeLayout) view
				.findViewById(R.id.emptyMsgRealtiveLayout);

		btnClearSearch = (Button) view.findViewById(R.id.btnClearSearch);
		
		// Keeps the keyboard closed when the screen opens, even though the search field is on it.
		mainActivity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		lstViewMessages
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int index, long id) {

						// Returning true consumes the long press, so no ordinary item click
						// follows it.
						onListItemSelect(index);
						return true;
					}

				});

		lstViewMessages.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				int topRowVerticalPosition;

				if (lstViewMessages == null
						|| lstViewMessages.getChildCount() == 0)
					topRowVerticalPosition = 0;
				else
					topRowVerticalPosition = lstViewMessages.getChildAt(0)
							.getTop();
				// Pull-to-refresh is allowed only when the list is scrolled fully to the top. For
				// example, with firstVisibleItem 0 and the first row's top at -12 (partly scrolled
				// off), the swipe is disabled so the gesture scrolls the list instead.
				swipelayout.setEnabled(firstVisibleItem == 0
						&& topRowVerticalPosition >= 0);
			}

		});

		lstViewMessages.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Any open selection mode is closed before leaving for the details screen.
				if (mActionMode != null) {
					mActionMode.finish();
					mActionMode = null;
				}

				Bundle bundle = new Bundle();
				bundle.putString("msgId", lstMessages
						.get(position).getMsgId());

				MessageDbAdapter dbAdapter = new MessageDbAdapter(
						getActivity());

				// Make Message Read In Database
				dbAdapter.UpdateMessageReadStatus(lstMessages.get(position)
						.getMsgId());

				// Make Message in list ReadStatus true
				Message msg = lstMessages.get(position);
				msg.setRead("1");

				SharedPreferences pref = getActivity()
						.getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE);

				// Read ids are kept as one comma-separated string. If it holds "12" and message 15
				// is opened, it becomes "12,15"; when the key is absent, it starts as just the id.
				String read_messages = pref.getString("read", null);

				SharedPreferences.Editor editor = pref.edit();

				if (read_messages == null) {
					read_messages = msg.getMsgId();
				} else {
					read_messages = read_messages + "," + msg.getMsgId();
				}

				editor.putString("read", read_messages);
				editor.apply();

				lstMessages.set(position, msg);
				// The same Message object was changed in place, so notifying the adapter redraws
				// the row as read.
				messageListAdapter.notifyDataSetChanged();

				if (lstMessages.get(position).getThumbnail() != null
						&& lstMessages.get(position).getThumbnail().length() > 0) {

					bundle.putString("imageURL", lstMessages
							.get(position).getImgURL());
				} else {
					bundle.putString("imageURL", lstMessages
							.get(position).getImgURL());
				}

				bundle.putString("tagName", lstMessages.get(position)
						.getTag());

				// Anonymous messages get a fixed user name and no "profile" entry in the bundle.
				if (lstMessages.get(position).isAnnonymous()) {
					bundle.putString("username", "Annonymous");
				} else {
					bundle.putString("username", lstMessages.get(
							position).getUserName());
					bundle.putString("profile", lstMessages.get(
							position).getPhotoPath());

				}

				bundle.putString("description", lstMessages
						.get(position).getMessage());
				bundle.putString("latitude", lstMessages.get(position)
						.getLatitude());
				bundle.putString("longitude", lstMessages
						.get(position).getLongitude());
				bundle.putString("channel", lstMessages.get(position)
						.getChannel());
				bundle.putString("thumbnail", lstMessages
						.get(position).getThumbnail());
				bundle.putString("loc", lstMessages.get(position)
						.getLoc());

				MessageDetailsFragment messageDetailsFragment = new MessageDetailsFragment();
				messageDetailsFragment.setArguments(bundle);
				// The details fragment is pushed under its tag, so back navigation returns to the
				// inbox.
				mainActivity.AddFragmentToStack(messageDetailsFragment,
						Constants.MESSAGE_DETAILS_FRAGMENT);

			}
		});

	}

	private void onListItemSelect(int index) {

		messageListAdapter.toggleSelection(index);
		// This count is read after toggleSelection, so it already includes the change made by this
		// press.
		boolean hasCheckedItems = messageListAdapter.getSelectedCount() > 0 ? true
				: false;

		if (mActionMode == null) {
			// The first long press opens the contextual bar and records the pressed row as
			// checked.
			mActionMode = this.getActivity().startActionMode(
					new ActionBarCallBack(this.getActivity()));
			messageListAdapter.checkedPositions.add(index);
			lstMessages.get(index).setSelected(true);
		}

		else if (!hasCheckedItems && mActionMode != null) {
			// If the toggle left nothing selected, the bar is closed and the field cleared, so the
			// next long press opens a new bar.
			mActionMode.finish();
			mActionMode = null;
		} else if (hasCheckedItems && mActionMode != null) {

			// Otherwise the row's membership in checkedPositions and its selected flag are flipped
			// together.
			if (!messageListAdapter.checkedPositions.contains(index)) {
				messageListAdapter.checkedPositions.add(index);
				lstMessages.get(index).setSelected(true);
			} else {
				lstMessages.get(index).setSelected(false);
				// Integer.valueOf makes this remove the matching value. A plain int would call
				// remove by index instead.
				messageListAdapter.checkedPositions.remove(Integer.valueOf(index));
			}

		}

		// The title shows the adapter's count, for example "3 selected".
		if (mActionMode != null)
			mActionMode.setTitle(messageListAdapter.getSelectedCount()
					+ " selected");

		messageListAdapter.notifyDataSetChanged();
	}

	private void HandleSearchMessage() {

		txtSearch.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence searchText, int start,
					int before, int count) {

				if (searchText.length() != 0) {
					btnClearSearch.setVisibility(View.VISIBLE);
				} else {
					btnClearSearch.setVisibility(View.GONE);
				}

				// Every keystroke queries the database with the whole current text and replaces
				// both the list and the adapter. Any selection held by the old adapter is dropped
				// with it.
				lstMessages = msgDbAdapter.GetMessages(searchText.toString());

				messageListAdapter = new MessageListAdapter(getActivity(),
						lstMessages);
				lstViewMessages.setAdapter(messageListAdapter);
				messageListAdapter.notifyDataSetChanged();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {

			}
		});

	}

	public void HandleSwipe() {
		// This looks up the same swipe_container view that InitializeComponents stored in
		// swipelayout.
		final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.swipe_container);

		swipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					public void onRefresh() {

						if (mActionMode != null) {
							mActionMode.finish();
							mActionMode = null;
						}

						// Any selection is ended first, because the reload installs a new adapter
						// with no checked rows.
						LoadMessages();

						// hide the refreshing bar
						swipeRefreshLayout.setRefreshing(false);
					}
				});
	}

	public void LoadMessages() {

		// The database adapter stored here is also the one that search and deletion use
		// afterwards.
		msgDbAdapter = new MessageDbAdapter(this.getActivity());
		lstMessages = msgDbAdapter.GetMessages(Constants.EMPTY_STRING);

		// When the query is empty, lstMessages becomes that empty list, but the adapter previously
		// set on the list view stays in place behind the hidden list.
		if (lstMessages.size() > 0) {
			this.ShowLayoutOnListViewNotEmpty();
			// Initialize Adapter
			messageListAdapter = new MessageListAdapter(getActivity(),
					lstMessages);
			// Populate ListView via Adapter
			lstViewMessages.setAdapter(messageListAdapter);

		} else {
			this.HideLayoutOnListViewEmpty();
		}

	}

	public void HideLayoutOnListViewEmpty() {

		lstViewMessages.setVisibility(View.GONE);
		searchRealtiveLayout.setVisibility(View.GONE);
		emptyMsgRealtiveLayout.setVisibility(View.VISIBLE);
	}

	public void ShowLayoutOnListViewNotEmpty() {

		lstViewMessages.setVisibility(View.VISIBLE);
		searchRealtiveLayout.setVisibility(View.VISIBLE);
		emptyMsgRealtiveLayout.setVisibility(View.GONE);
	}

	public String getMessageCount() {
		// This is the size of the current lstMessages, which after a search holds only the
		// matching messages.
		return String.valueOf(lstMessages.size());
	}

	public void setMessageListItemSelected(int index, boolean isChecked) {
		// Only the Message flag changes; checkedPositions in the adapter is left as it is.
		lstMessages.get(index).setSelected(isChecked);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		MenuItem add_message_bar = menu.findItem(R.id.action_add_message_bar);
		add_message_bar.setVisible(true);

		MenuItem empty = menu.findItem(R.id.empty);
		empty.setVisible(true);
		// Of the "empty" submenu, only its second item is shown on this screen.
		empty.getSubMenu().getItem(0).setVisible(false);
		empty.getSubMenu().getItem(1).setVisible(true);
		empty.getSubMenu().getItem(2).setVisible(false);

		MenuItem action_post_message_bar = menu
				.findItem(R.id.action_post_message_bar);
		action_post_message_bar.setVisible(false);

		super.onCreateOptionsMenu(menu, inflater);
	}

	public void DeleteSelectedMessages() {
		// The positions are copied because closing the bar calls UnSelectAllMessages, which clears
		// the adapter's own list while this thread may still be reading.
		final ArrayList<Integer> checkedPositions = new ArrayList<Integer>(messageListAdapter.getCheckedPositions());
		// The positions index this list; a search started meanwhile replaces lstMessages.
		final ArrayList<Message> lstMessages = this.lstMessages;

		Thread backgroundThread = new Thread(new Runnable() {

			public void run() {

				ArrayList<Message> lstDeleteMessage = new ArrayList<Message>();

				int countItems = lstMessages.size();
				for (int i = 0; i < countItems; i++) {
					Message item = lstMessages.get(i);

					// Rows are picked by position. With checked positions {0, 2} in a list of four
					// messages, items 0 and 2 are collected for deletion.
					if (checkedPositions.contains(i)) {
						lstDeleteMessage.add(item);
					}

				}

				// The database is touched only when at least one row matched.
				if (lstDeleteMessage.size() > 0) {
					// Delete from DB
					msgDbAdapter.DeleteSelectedMessages(lstDeleteMessage);
				}

				// Reload the ListView, unless the screen was left while the delete ran
				mainActivity.runOnUiThread(new Runnable() {
					public void run() {
						if (isAdded()) {
							LoadMessages();
							// LoadMessages sets a new adapter only when messages remain, so this
							// notify refreshes whichever adapter the list view now holds.
							messageListAdapter.notifyDataSetChanged();
						}
					}
				});

			}

		});
		backgroundThread.start();

	}

	public void SelectAllMessages() {
		int countItems = lstMessages.size();

		for (int i = 0; i < countItems; i++) {
			Message item = lstMessages.get(i);

			item.setSelected(true);
			// The contains check stops a row that was already checked from being added a second
			// time.
			if (!messageListAdapter.checkedPositions.contains(i)) {
				messageListAdapter.checkedPositions.add(i);
			}

		}

		messageListAdapter.notifyDataSetChanged();
	}

	public void UnSelectAllMessages() {
		// Called as the contextual bar closes, so the next long press opens a new one.
		mActionMode = null;
		// The bar closes on the UI thread, where getView reads the same flags and positions.
		int countItems = lstMessages.size();

		// Positions and flags are both cleared so the row views and the delete snapshot agree that
		// nothing is selected.
		messageListAdapter.checkedPositions.clear();

		for (int i = 0; i < countItems; i++) {
			Message item = lstMessages.get(i);
			item.setSelected(false);
		}

		messageListAdapter.getCheckedPositions().clear();

		// Refresh the ListView
		messageListAdapter.notifyDataSetChanged();
	}

	public void HandleClearAllSearch() {

		btnClearSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnClearSearch.setVisibility(View.GONE);
				// Setting empty text fires onTextChanged, which hides the button and reloads the
				// full list from the database. The lines below then build one more adapter over
				// that reloaded lstMessages.
				txtSearch.setText("");
				messageListAdapter = new MessageListAdapter(getActivity(),
						lstMessages);
				lstViewMessages.setAdapter(messageListAdapter);
				messageListAdapter.notifyDataSetChanged();
			}
		});
	}
}
