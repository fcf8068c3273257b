package com.app.nowandroidapplive;

import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.app.nowandroidapplive.dbhelper.MessageDbAdapter;
import com.app.nowandroidapplive.model.Message;
import com.app.nowandroidapplive.utils.Constants;
import com.app.nowandroidapplive.utils.Utils;
import com.app.nowandroidapplive.ws.WebServiceHandler;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import com.android.internal.view.menu.MenuBuilder;

/** Helpers of the message tests (inbox, poll, details, posting): launching the inbox, seeding messages, the menu. */
abstract class MessagesBase extends AppTest {

	protected MainActivity main;
	protected ActivityController<MainActivity> controller;

	protected SharedPreferences prefs() {
		return app.getSharedPreferences(Constants.SHARED_PREFERENCES, 0);
	}

	/** Opens the inbox as a registered user whose GCM id is already stored (no registration call). */
	protected MainActivity launch() {
		Utils.StoreAcceptedTC(app, "1");
		prefs().edit().putString(Constants.PROPERTY_REG_ID, "reg").putInt("PROPERTY_VERSION", 1).commit();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		return main;
	}

	/** Sets the poll's CreatedDate (UTC) to the given number of minutes ago. */
	protected void pollSince(int minutesAgo) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		prefs().edit().putString("CreatedDate", f.format(new Date(System.currentTimeMillis() - minutesAgo * 60000L))).commit();
	}

	/** Posts a message to the web service as another device would. */
	protected static void post(String tag, String text, String channel, double lat, double lng) {
		Message m = new Message();
		m.setAndroidDeviceID("other");
		m.setTag(tag);
		m.setMessage(text);
		m.setChannel(channel);
		m.setLatitude(String.valueOf(lat));
		m.setLongitude(String.valueOf(lng));
		WebServiceHandler.postMessageToCloud(m, !channel.isEmpty(), "True");
	}

	/** Stores a received message in the local database. */
	protected void store(String id, String tag, String text, String channel, String img, String thumb, boolean anon, String loc) {
		Message m = new Message();
		m.setMsgId(id);
		m.setTag(tag);
		m.setMessage(text);
		m.setChannel(channel);
		m.setImgURL(img);
		m.setThumbnail(thumb);
		m.setAnnonymous(anon);
		m.setLoc(loc);
		m.setUserName("Ann");
		m.setPhotoPath("");
		m.setLatitude("51.5");
		m.setLongitude("-0.12");
		m.setCreatedDate("2024-05-01 10:00:0" + id);
		new MessageDbAdapter(app).InsertNewMessage(m);
	}

	protected List<String> storedIds() {
		List<String> ids = new ArrayList<>();
		for (Message m : new MessageDbAdapter(app).GetMessages(""))
			ids.add(m.getMsgId());
		return ids;
	}

	/** Uploads the file to the web service; returns its URL. */
	protected String upload(File file) throws Exception {
		return new WebServiceHandler().uploadFile(file, app).replace("\"", "");
	}

	protected File file(String name, byte[] data) throws Exception {
		File f = new File(Files.createTempDirectory("m").toFile(), name);
		Files.write(f.toPath(), data);
		return f;
	}

	protected ListView list() {
		return (ListView) main.findViewById(R.id.lstViewMessages);
	}

	protected View row(int position) {
		return list().getAdapter().getView(position, null, list());
	}

	/** Taps an inbox row, opening its details. */
	protected void tap(int position) {
		list().performItemClick(row(position), position, position);
		main.getSupportFragmentManager().executePendingTransactions();
	}

	protected Fragment shown() {
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** The options menu as the activity and its fragments build it now. */
	protected Menu menu() {
		Menu menu = new MenuBuilder(main);
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	/** Picks a menu item (top level or under "more") as the user does. */
	protected void select(int id) {
		Menu menu = menu();
		MenuItem item = menu.findItem(id);
		if (item == null)
			item = menu.findItem(R.id.empty).getSubMenu().findItem(id);
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		main.getSupportFragmentManager().executePendingTransactions();
	}
}
