package com.app.nowandroidapplive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.app.nowandroidapplive.enums.TCAcceptanceStatus;
import com.app.nowandroidapplive.utils.Utils;

/**
 * The app's entry point: opens MainActivity once the terms and conditions have been accepted,
 * the registration screen otherwise, and closes itself.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Class<?> next = TCAcceptanceStatus.TC_ACCEPTED.getValue().equals(Utils.CheckUserHasAcceptedTC(this))
                ? MainActivity.class
                : UserRegistrationActivity.class;
        startActivity(new Intent(this, next));
        finish();
    }
}
