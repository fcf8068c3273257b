// Stand-in for Google Cloud Messaging (push registration); pushes arrive as the com.google.android.c2dm.intent.RECEIVE broadcast.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.io.IOException;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/** Returns an id for this app on this device: the package name and the device's ANDROID_ID. */
	public String register(String senderId) throws IOException {
		return context.getPackageName() + ":" + Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
