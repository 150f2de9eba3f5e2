package com.welvavex.mobile.android;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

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

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		username = new EditText(this);
		username.setHint(R.string.screen_twitter_username);
		username.setSingleLine();
		username.setText(ConfigurationManager.twitterUsername.get());
		root.addView(username);
		password = new EditText(this);
		password.setHint(R.string.screen_twitter_password);
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		root.addView(password);
		Button connect = new Button(this);
		connect.setText(R.string.connect);
		connect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				connect();
			}
		});
		root.addView(connect);
		setContentView(root);
	}

	private void connect() {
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
				showToast(error != null && error.getMessage() != null ? error.getMessage() : getString(R.string.networkUnexpectedError));
			}
		}).execute();
	}
}
