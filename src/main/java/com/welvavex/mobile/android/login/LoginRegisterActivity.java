/*
 * Shows a prompt screen offering register, log in or skip, and closes with a result code for its
 * caller. An int string resource passed in the message extra fills the subtext, and the
 * hide-register extra removes the create button and retitles the prompt as a login screen. The
 * button handlers hand off to the login manager, and the screen stays open until a login-completed
 * or login-failed broadcast arrives. That broadcast sets RESULT_OK or RESULT_CANCELED and
 * finishes.
 */
package com.welvavex.mobile.android.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.TrackingBaseActivity;

public class LoginRegisterActivity extends TrackingBaseActivity {
	
	// Static Constants --------------------------------------------------------
	
	public static final String EXTRA_MESSAGE = "extra_message";
	public static final String EXTRA_HIDE_REGISTER_OPTION = "extra_hide_register_option";
	
	// Callback methods --------------------------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_create_prompt);
		
		if (getIntent().getExtras() != null){
			// The extra holds a string resource id, and -1 means none was passed, so the subtext
			// keeps its layout default.
			int message = getIntent().getExtras().getInt(EXTRA_MESSAGE, -1);
			if (message != -1){	
				TextView statusText = (TextView) findViewById(R.id.prompt_subtext);
				statusText.setVisibility(View.VISIBLE);
				statusText.setText(message);
			}
			
			boolean hideRegister = getIntent().getExtras().getBoolean(EXTRA_HIDE_REGISTER_OPTION, false);
			// With the register option hidden, only login and skip remain, so the prompt title
			// switches to the login string.
			if (hideRegister){
				findViewById(R.id.create_button).setVisibility(View.GONE);
				TextView promptText = (TextView) findViewById(R.id.prompt_text);
				promptText.setText(R.string.login);
			}
		}
		
		// Both actions are handled in broadcastReceived below; without these registrations a login
		// attempt would not close this screen.
		registerForLocalBroadcast("com.welvavex.mobile.android.login.LOGIN_COMPLETED");
		registerForLocalBroadcast("com.welvavex.mobile.android.login.LOGIN_FAILED");
	}
	
	@Override
	protected boolean showLoginDialog(){
		return false;
	}
	
	@Override
	protected boolean showConnectPurchasesDialog(){
		return false;
	}
	
	// Button action handlers --------------------------------------------------
	
	public void registerSelected(View source){
		LoginManager.getInstance().register(this);
	}
	
	public void loginSelected(View source){
		LoginManager.getInstance().login(this, false, getClass().getName());
	}
	
	/**
	 * Skipping reports RESULT_CANCELED, the same code as a failed login, so a caller cannot tell
	 * the two apart.
	 */
	public void skipSelected(View source){
		setResult(RESULT_CANCELED);
		finish();
	}
	
	//BroadcastReceiver methods -----------------------------------------------

	@Override
	protected void broadcastReceived(Context context, String action,
			Intent intent) {
		super.broadcastReceived(context, action, intent);
		if ("com.welvavex.mobile.android.login.LOGIN_COMPLETED".equals(action)){
			setResult(RESULT_OK);
			finish();
		}else if ("com.welvavex.mobile.android.login.LOGIN_FAILED".equals(action)){
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
