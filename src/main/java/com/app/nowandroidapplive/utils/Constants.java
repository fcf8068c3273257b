/*
 * Holds app-wide keys and settings as static fields: the preferences file name and its keys,
 * fragment tags, the extra names read from incoming push messages, and numeric limits. Several
 * fields are non-final, so they act as process-wide shared state that one class writes and another
 * reads. For example, GcmLiveIntentService sets PUSH_MSG_ID to the pushed message id before it
 * posts a notification.
 */
package com.app.nowandroidapplive.utils;

public class Constants {
	/**
	 * Name of the private preferences file where GcmLiveIntentService reads the NOTIFICATIONS flag
	 * and writes LASTMESSAGETIME.
	 */
	public static String SHARED_PREFERENCES = "now_live";
	public static String IS_TC_ACCEPTED = "0";
	public static String PROPERTY_REG_ID = "GCM_ID";
	public static String EMPTY_STRING = "";
	public static String Log_TAG ="n0w LIVE";
	/**
	 * The one id every app notification is posted and cancelled under, so there is only ever one
	 * app notification.
	 */
	public static final int NOTIFICATION_ID = 1;
	
	public static String ERROR_LOG_URL = "http://www.app.example/log/server.php";

	public static int IMAGE_UPLOAD_HEIGHT = 1600;
	public static int IMAGE_UPLOAD_WIDTH = 1200;

	// Production
	public static String WEB_SERVICE_URL = "https://api.example/api/";

	public static String T_AND_C_URL = "http://terms.example/terms_of_use.html";
	public static String FAQ_URL = "http://app.example/faq/";
	
	public static String TRANSLATE_URL = "https://translate.google.com/#auto/";

	public static String APP_URL = "https://play.google.com/store/apps/details?id=com.app.nowandroidapplive";

	public static String TC_FRAGMENT = "TC_FRAGMENT";
	public static String MESSAGE_FRAGMENT = "MESSAGE_FRAGMENT";
	public static String ADD_MESSAGE_FRAGMENT = "ADD_MESSAGE_FRAGMENT";
	public static String ABOUT_US_FRAGMENT = "ABOUT_US_FRAGMENT";
	public static String SETTINGS_FRAGMENT = "SETTINGS_FRAGMENT";
	public static String SETTINGS_RADIUS_FRAGMENT = "SETTINGS_RADIUS_FRAGMENT";

	public static String PROFILE_FRAGMENT = "PROFILE_FRAGMENT";
	public static String MESSAGE_DETAILS_FRAGMENT = "MESSAGE_DETAILS_FRAGMENT";
	
	public static String BLOCK_WORDS_FRAGMENT = "BLOCK_WORDS_FRAGMENT";
	public static String ADD_BLOCK_WORDS_FRAGMENT = "ADD_BLOCK_WORDS_FRAGMENT";
	
	public static String WHITE_WORDS_FRAGMENT = "WHITE_WORDS_FRAGMENT";
	public static String ADD_WHITE_WORDS_FRAGMENT = "ADD_WHITE_WORDS_FRAGMENT";
	
	public static String CHANNEL_WORDS_FRAGMENT = "CHANNEL_WORDS_FRAGMENT";
	public static String ADD_CHANNEL_WORDS_FRAGMENT = "ADD_CHANNEL_WORDS_FRAGMENT";

	public static String USERNAME = "username";
	public static String USERPHOTOPATH = "photopath";
	public static String ISPRIVATE = "isPrivate";

	/**
	 * Copied into every message stored from a push via setLocationOrder.
	 */
	public static int LOCATION_ORDER =5000;	
	
	// step length to fetch current messages
	public static final String MESSAGE_LIMIT = "2000";
	public static final float BATTERY_LEVEL = 0.20f;
	
	public static final String PROPERTY_APP_VERSION = "PROPERTY_VERSION";

	// Fields Name that are sent and received from GCM Message
	public static final String MESSAGE_ID = "Msg_id";
	/**
	 * If this extra or MESSAGE_ID is absent, String.valueOf yields "null", and the push is then
	 * neither stored nor notified.
	 */
	public static final String MESSAGE_TITLE = "Tittle";
	/**
	 * Read with EMPTY_STRING as its default, so a push without a body gives a notification with
	 * only the title.
	 */
	public static final String MESSAGE_MESSAGE = "Message";
	public static final String CHANNEL = "Channel";
	
	public static final String MESSAGE_LAT = "Lat";
	public static final String MESSAGE_LONG = "Long";
	public static final String MESSAGE_IMGURL = "ImgUrl";
	public static final String MESSAGE_USERNAME = "UserName";
	public static final String MESSAGE_THUMBNAIL = "ThumbNail";
	public static final String MESSAGE_PHOTOPATH = "UsrProfilePic";
	/**
	 * Its value is compared with "True" ignoring case. Any other text, including "null" when the
	 * extra is missing, stores the message as not anonymous.
	 */
	public static final String MESSAGE_ISANNONYMOUS = "IsPrivate";
	public static final String MESSAGE_LOC = "Loc";
	
	// notification variables
	public static final String NOTIFICATIONS = "Notify";
	
	// Id that must be opened in Details Screen when opened via push
	public static String PUSH_MSG_ID= "0";
	
	// User Blocked Words	
	public static final String BLOCKWORDSFLAG = "BLOCKFLAG";
	public static final String WHITEWORDSFLAG = "WHITEFLAG";
	public static final String CHANNELWORDSFLAG = "CHANNELFLAG";
	
	/**
	 * Preference key under which the last push time is saved. The text is parsed as UTC yyyy-MM-dd
	 * HH:mm:ss and written back in UTC with milliseconds, so "2024-05-01 10:00:00" becomes
	 * "2024-05-01 10:00:00.000".
	 */
	public static final String LASTMESSAGETIME = "CreatedDate";

	// Google Project Number
	public static final String GOOGLE_PROJECT_ID = "YOUR_GCM_SENDER_ID";
	
	/**
	 * These start as empty text and are non-final, so code elsewhere can assign them at runtime;
	 * anything read before then is empty.
	 */
	public static String MESSAGE_RADIUS = "";
	
	public static String SHARE_MSG_TAG = "";
	public static String SHARE_MSG_DESCRIPTION = "";
	public static String SHARE_MSG_IMG_URL = "";
	
	// Admob Unit Id
	public static final String AD_UNIT_ID = "YOUR_ADMOB_AD_UNIT_ID";
	
	public static final int GPS_TRACKER_INTERVAL = 900000;
	
	public static final int GPS_TRACKER_DISTANCE_INTERVAL = 500;
}
