/*
 * Shows a terms page in a WebView, with a progress dialog that stays up until a page finishes
 * loading. When the accept button is clicked, the activity records acceptance through Utils,
 * writes four boolean preferences and then finishes. onCreate binds the views first, then starts
 * the page load, then wires the button, because both later steps use the view fields.
 */
package com.app.nowandroidapplive;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.app.nowandroidapplive.utils.Constants;
import com.app.nowandroidapplive.utils.Utils;

public class TermsAndConditionsActivity extends FragmentActivity {
	WebView wvTermsAndConditions;
	Button btnAcceptTermsAndConditions;
	Bundle savedInstanceState;
	Context context;
	private ProgressDialog progressDialog;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_terms_and_condition);
		context = getApplicationContext();
		this.savedInstanceState = savedInstanceState;
		InitializeComponents();
		LoadTermsAndConditions();
		HandleAcceptTCButtonClick();
	}

	private void InitializeComponents() {
		wvTermsAndConditions = (WebView) findViewById(R.id.wvTermsAndConditions);
		btnAcceptTermsAndConditions = (Button) findViewById(R.id.btnAcceptTermsAndConditions);
	}

	private void LoadTermsAndConditions() {
		// The dialog opens before the load starts, and onPageFinished is the only place it is
		// dismissed.
		progressDialog = ProgressDialog.show(TermsAndConditionsActivity.this, getString(R.string.progressdialog_title), getString(R.string.progressdialog_content));
		wvTermsAndConditions.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links open inside this same WebView. Returning true tells the WebView that the
				// app has already handled the URL.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// onPageFinished can fire for every navigation, so the null and isShowing checks
				// make later pages skip the dismiss. Any exception from dismiss is swallowed.
				if (progressDialog != null && progressDialog.isShowing())
					try {
						progressDialog.dismiss();
					} catch (Exception e) { }
			}
		});
		wvTermsAndConditions.loadUrl(Constants.T_AND_C_URL);
	}

	private void HandleAcceptTCButtonClick() {
		btnAcceptTermsAndConditions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Acceptance is stored as the string "1" through Utils, before the preference
				// values below are written.
				Utils.StoreAcceptedTC(context,"1");
				Log.d(Constants.Log_TAG,"Stored Accepted T&C");
				// Notify is set to true and BLOCKFLAG, WHITEFLAG and CHANNELFLAG to false, in the
				// preferences file named by Constants.SHARED_PREFERENCES. Each commit writes
				// synchronously.
				SharedPreferences pref = context.getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("Notify", true);
				editor.commit();
				editor.putBoolean("BLOCKFLAG", false);
				editor.commit();
				editor.putBoolean("WHITEFLAG", false);
				editor.commit();
				editor.putBoolean("CHANNELFLAG", false);
				editor.commit();
				CloseTermsAndConditions();
				Log.d(Constants.Log_TAG,"Loaded Main Activity");
			}
		});
	}

	private void CloseTermsAndConditions() {
		// Finishing returns to whatever launched this one.
		finish();
	}
}
