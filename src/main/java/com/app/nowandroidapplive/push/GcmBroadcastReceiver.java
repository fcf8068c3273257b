package com.app.nowandroidapplive.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the GCM message broadcast (com.google.android.c2dm.intent.RECEIVE) and hands it to
 * GcmLiveIntentService while holding a wake lock; the service releases it with
 * completeWakefulIntent() when it is done.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The same intent, with its extras, is sent on to the service.
        ComponentName service = new ComponentName(context.getPackageName(),
                GcmLiveIntentService.class.getName());
        startWakefulService(context, intent.setComponent(service));
        setResultCode(Activity.RESULT_OK);
    }
}
