/*
 * Saves the typed Twitter name and password in ConfigurationManager, then runs a ConnectTwitter
 * request behind a progress dialog. connect is the click handler; its listener either marks setup
 * done and closes with RESULT_OK, or shows a toast and leaves the screen open for another try.
 */
package com.welvavex.mobile.android;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.restapi.ConnectTwitter;

/**
 * Connects the user's Twitter account: stores the name and password given and links them on the
 * server (ConnectTwitter). A linked account ends with RESULT_OK and twitterSetup on.
 */
public class EditTwitterPreference extends WelvavexBaseActivity {

	private EditText username;
	private EditText password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.twitter);
		setContentView(R.layout.edit_twitter);
		username = (EditText) findViewById(R.id.twitter_username);
		// The name is prefilled from the stored value, but the password field starts empty each
		// time.
		username.setText(ConfigurationManager.twitterUsername.get());
		password = (EditText) findViewById(R.id.twitter_password);
	}

	public void connect(View view) {
		// The name is trimmed and the password is stored as typed; both are saved before the
		// request starts, so they stay stored even when linking fails.
		ConfigurationManager.twitterUsername.set(username.getText().toString().trim());
		ConfigurationManager.twitterPassword.set(password.getText().toString());
		showProgressDialog(R.string.loading);
		new ConnectTwitter(new RestAPISuccessFailureListener() {
			@Override
			public void onRestAPIMethodCallSuccess(RestAPIMethod method) {
				dismissProgressDialog();
				ConfigurationManager.twitterSetup.set(true);
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onRestAPIMethodCallFailure(RestAPIMethod method, Exception error) {
				dismissProgressDialog();
				// Falls back to the generic network text when the error or its message is null.
				showToast(error != null && error.getMessage() != null ? error.getMessage() : getString(R.string.networkUnexpectedError));
			}
		}).execute();
	}
}
