/*
 * Shows the login form, checks what the user typed, stores the credentials and starts a login
 * through the login manager. It then reacts to the completed or failed local broadcasts it
 * registered for in onCreate. doLogin drives the flow: read the fields, run the server-switch
 * check on the username, check the password length, save the credentials, show a cancellable
 * progress dialog and call login. Cancelling sets loginCancelled, which makes both broadcast
 * handlers ignore a late result. The username field is optional, and hasUsername records whether
 * the layout has one.
 */
package com.welvavex.mobile.android.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.config.ConfigurationManager;

public class LoginActivity extends WelvavexBaseActivity {

	protected TextView headerText;
	protected EditText usernameView;
	protected EditText passwordView;
	private CheckBox newsletterCheckBox;
	
	protected String username = "";
	protected String password;
	protected boolean hasUsername = true;
	protected boolean canUseEmailAsUsername = false;
	/**
	 * Reset at each doLogin and set by the progress dialog's cancel listener; while it is true,
	 * results from the login manager are dropped.
	 */
	protected volatile boolean loginCancelled = false;
	
	protected int layoutRes(){
		return R.layout.login;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, which is why this runs before
		// the super call and layout inflation.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(layoutRes());
        setupViews();
        
        registerForLocalBroadcast("com.welvavex.mobile.android.login.LOGIN_COMPLETED");
    	registerForLocalBroadcast("com.welvavex.mobile.android.login.LOGIN_FAILED");
    }
	
	@Override
	protected void broadcastReceived(Context context, String action, Intent intent) {
		super.broadcastReceived(context, action, intent);
		// On success the credentials are saved again and, when emails serve as usernames, copied
		// into userEmail; the activity closes unless isTNPApp returns true.
		if ("com.welvavex.mobile.android.login.LOGIN_COMPLETED".equals(action)) {
    		if (!loginCancelled) {
    			dismissProgressDialog();
    			
    			setResult(RESULT_OK);
    			
    			getLoginManager().updateCredentials(username, password);
    			if(canUseEmailAsUsername){
    				ConfigurationManager.userEmail.set(username);
    			}
    			
    			if(!isTNPApp()){
        			finish();
    			}
    		}
    	} else if ("com.welvavex.mobile.android.login.LOGIN_FAILED".equals(action)) {
    		String error = null;
    		if(intent.getExtras() != null){
    			error = intent.getExtras().getString("extra_error_message");
    		}
    		if (!loginCancelled) {
    			dismissProgressDialog();
    			
    			// Messages up to 60 characters go to a toast and longer ones to a dialog; a
    			// missing extra falls back to the generic failure text. The stored credentials are
    			// then blanked.
    			if(error == null){
    				showToast(getString(R.string.error_login_failed));
    			} else if(error.length() <= 60){
    				showToast(error);
    			} else {
    				showDialog(getString(R.string.error_login_failed), error);
    			}
    			
    	    	getLoginManager().updateCredentials("", "");
    	    	if(canUseEmailAsUsername){
    	    		ConfigurationManager.userEmail.set("");
    	    	}
    		}
    	}
	}
	
	protected void setupViews(){
    	headerText = (TextView) findViewById(R.id.header_text);
    	usernameView = (EditText) findViewById(R.id.edit_username);
    	// A layout without edit_username leaves username as the empty string, so later length and
    	// indexOf calls work on an empty value.
    	hasUsername = usernameView != null;
    	if(hasUsername){ 
			username = getLoginManager().getUsername();
			if (username.length() > 0) {
				usernameView.setText(username);
			}
		}
    	
        passwordView = (EditText) findViewById(R.id.edit_password);
        password = getLoginManager().getPassword();
        if (password.length() > 0) {
        	passwordView.setText(password);
        }
        passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				if(actionId == EditorInfo.IME_ACTION_DONE){
					doLogin(passwordView);
					handled = true;
				}
				
				return handled;
			}
        });
        newsletterCheckBox = (CheckBox)findViewById(R.id.news_lettercheckBox);
        
        updateHeader();
	}
	
	protected void updateHeader(){
		if (headerText != null) {
			// Any server URL without vdev counts as production. A dev URL containing vdev2 gets
			// that label, and every other dev URL is labelled vdev4.
			boolean isProductionServer = ConfigurationManager.serverUrl.get().indexOf("vdev") == -1;
			if (! isProductionServer) {
				if (ConfigurationManager.serverUrl.get().indexOf("vdev2") != -1) {
					headerText.setText(getString(R.string.login) + " (vdev2)");
				} else {
					headerText.setText(getString(R.string.login) + " (vdev4)");
				}
			} else {
				headerText.setText(getString(R.string.login));
			}
		}
	}
	
	protected void setupTextWatcher(TextWatcher textWatcher){
		if(hasUsername){
			usernameView.addTextChangedListener(textWatcher);
		}
		passwordView.addTextChangedListener(textWatcher);
	}
	
	/**
	 * A username that contains a marker after its first character switches the server. $vdev2
	 * selects the vdev2 test server, $vdev the test server, and $prod production with https and
	 * REST logging off. A switch also clears the session key and lastPlacesXmlDateTime. The marker
	 * and everything after it are cut from the username. $vdev2 is tested first because it
	 * contains $vdev. Example: user$vdev on production becomes user, and the URL becomes
	 * SERVER_TEST.
	 */
	protected void checkEasterEgg() {
		boolean isProductionServer = ConfigurationManager.serverUrl.get().indexOf("vdev") == -1;
		boolean isDev2 = ConfigurationManager.serverUrl.get().indexOf("vdev2") >= 0;
		int vdevIndex = username.indexOf("$vdev2");
		// The test is greater than 0, so a marker at the very start of the username is ignored.
		if (vdevIndex > 0) {	
			if (! isDev2) {
				ConfigurationManager.serverUrl.set(ConfigurationManager.SERVER_TEST_VDEV2);
				ConfigurationManager.protocolName = "http://";
				ConfigurationManager.sessionKey.set("");
				ConfigurationManager.lastPlacesXmlDateTime.clearSetting();
			}
			username = username.substring(0, vdevIndex);
		} else {
			vdevIndex = username.indexOf("$vdev");
			if (vdevIndex > 0) {	
				if (isProductionServer || isDev2) {
					ConfigurationManager.serverUrl.set(ConfigurationManager.SERVER_TEST);
					ConfigurationManager.protocolName = "http://";
					ConfigurationManager.sessionKey.set("");
					ConfigurationManager.lastPlacesXmlDateTime.clearSetting();
				}
				username = username.substring(0, vdevIndex);
			} else {
				vdevIndex = username.indexOf("$prod");
				if (vdevIndex > 0) {	
					if (! isProductionServer) {
						ConfigurationManager.serverUrl.set(ConfigurationManager.SERVER_PRODUCTION);
						ConfigurationManager.protocolName = "https://";
						android.preference.PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("restApiLogging", false).commit();
						ConfigurationManager.sessionKey.set("");
						ConfigurationManager.lastPlacesXmlDateTime.clearSetting();
					}
					username = username.substring(0, vdevIndex);
				}
			}
		}
		updateHeader();
	}
	
	protected boolean checkLoginInput() {
		checkEasterEgg();
		
		if(! checkPassword()){
			return false;
		}
		return true;
	}
	
	protected boolean checkPassword() {
		// Bounds are inclusive: 5 and 64 characters pass, while 4 or 65 fail with a toast naming
		// both limits.
		if((password.length()< 5) || (password.length() > 64)) {
			showToast(String.format(getString(R.string.error_password_length), 5, 64));
			return false;
		}
		return true;
	}
	
	protected void updateValues(){
		if(hasUsername){
			// Values are trimmed, so four characters wrapped in spaces count as four and fail
			// checkPassword.
			username = usernameView.getText().toString().trim();
		}
		password = passwordView.getText().toString().trim();
	}
	
	protected void updateCredentials(){
		getLoginManager().updateCredentials(username, password);
		if(canUseEmailAsUsername){
			ConfigurationManager.userEmail.set(username);
		}
		
		if(newsletterCheckBox != null){
			ConfigurationManager.usernewsLetter.set(newsletterCheckBox.isChecked());
		}
	}
	

	public void doLogin(View v) {
		loginCancelled = false;
		updateValues();
		// Validation must come before updateCredentials so the username is saved with any server
		// marker already removed.
		if(! checkLoginInput()){
			return; //interactions with user required.
		}
		updateCredentials();

		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(),0);

		showProgressDialog(R.string.login, loginCancelListener(), false);
		
		getLoginManager().login(getClass().getName());
	}

	protected DialogInterface.OnCancelListener loginCancelListener(){
		return new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog)
			{
				loginCancelled = true;
				getLoginManager().updateCredentials("", "");
				if(canUseEmailAsUsername){
					ConfigurationManager.userEmail.set("");
				}
			}
		};
	}
	
	@Override
	public boolean onSearchRequested(){
		return false;
	}
}
