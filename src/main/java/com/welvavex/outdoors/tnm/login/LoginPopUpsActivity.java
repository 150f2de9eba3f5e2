/*
 * Hosts two login pop-ups, chosen by an integer mode in the launch extras: a "can't activate"
 * screen that sends login instructions to an email address the user types, and the EULA page,
 * which hides its accept button when opened from settings. The mode read in onCreate drives both
 * the layout and the analytics view name. onStart and onStop either send a labelled analytics
 * event or report activity start and stop, depending on whether that name exists. Button clicks
 * and the back key end the activity with a result for the caller.
 */
package com.welvavex.outdoors.tnm.login;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.OutdoorsBaseActivity;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.restapi.EmailSendTemplate;
import com.welvavex.outdoors.tnm.android.R;

public class LoginPopUpsActivity extends OutdoorsBaseActivity {

	public static final String DISPLAY_MODE = "displayMode";
	public static final String EULA_CALLED_FROM = "eulaCalledFrom";
	/**
	 * Stays 0 when no extras are passed, because getInt returns 0 for a missing key; a mode of 0
	 * or any unknown value sets no layout and gives no analytics view name.
	 */
	private int nMode = 0;
	private static final String EULA_FILE_PATH = "file:///android_asset/eula.html";
	private WebView vwEula = null;
	private boolean isCalledFromSettings = false;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle data = getIntent().getExtras();
		if (null != data) {
			nMode = data.getInt(DISPLAY_MODE);
			// getBoolean returns false when the key is absent, so the full accept/cancel layout is
			// the default.
			isCalledFromSettings = (data.getBoolean(EULA_CALLED_FROM));
			switch (nMode) {
			case LoginTNPActivity.POP_CANT_ACTIVATE:
				setContentView(R.layout.login_cant_activate);
				break;

			case LoginTNPActivity.POP_EULA:
				setContentView(R.layout.login_eula);
				// From settings the user can only leave: OK is removed and cancel takes the
				// back-button drawable.
				if (isCalledFromSettings) {
					((Button) findViewById(R.id.btn_eula_ok))
							.setVisibility(View.GONE);
					((Button) findViewById(R.id.btn_eula_cancel))
							.setBackgroundResource(com.welvavex.mobile.android.R.drawable.button_back);
				}
				vwEula = ((WebView) findViewById(R.id.disclaim_text));
				vwEula.loadUrl(EULA_FILE_PATH);
				break;

			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Required for Google Analytics:
		if (hasViewNameForGoogleAnalytics()) {
			// Only a label is set on the event; activity start and stop are then not reported, and
			// onStop does nothing.
			tracker.send(new HitBuilders.EventBuilder().setLabel(
					getViewNameForGoogleAnalytics()).build());
		} else {
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Required for Google Analytics:
		if (!hasViewNameForGoogleAnalytics()) {
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
	}
	
	/**
	 * Runs the mode switch twice and is true only for POP_CANT_ACTIVATE and POP_EULA, the only two
	 * modes that name a view.
	 */
	private boolean hasViewNameForGoogleAnalytics() {
		return (getViewNameForGoogleAnalytics() != null)
				&& (getViewNameForGoogleAnalytics().length() > 0);
	}

	@Override
	protected String getViewNameForGoogleAnalytics() {
		String viewName = null;
		switch (nMode) {
		case LoginTNPActivity.POP_CANT_ACTIVATE:
			viewName = "Login Help";
			break;

		case LoginTNPActivity.POP_EULA:
			viewName = "EULA";
			break;
		}
		return viewName;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of a held back key cancels; returning false leaves the event marked
		// as unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			setResult(RESULT_CANCELED);
			finish();
		}
		return false;
	}

	private boolean isValidEmail(String email) {
		if (null == email || email.equals("")) {
			return false;
		}
		if (!email.matches("^.+@[^\\.].*\\.[a-z]{2,}$")) {
			runOnUiThread(new Runnable() {
				public void run() {
					showToast(getString(R.string.error_emailAddress));
				}
			});
			return false;
		}

		// The length check runs only after the format check, so a well-formed address over 64
		// characters gets only the length toast here.
		if (email.length() > 64) {
			runOnUiThread(new Runnable() {
				public void run() {
					showToast(String
							.format(getString(com.welvavex.mobile.android.R.string.error_exceeded_length_emailAddress),
									64));
				}
			});
			return false;
		}
		return true;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_eula_ok:
			setResult(RESULT_OK);
			finish();
			break;

		case R.id.btn_eula_cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;

		case R.id.btn_email_send:
			String email = ((EditText) findViewById(R.id.et_email)).getText()
					.toString().trim();
			// A false result here also triggers the generic toast below, on top of any toast
			// isValidEmail already queued.
			if (isValidEmail(email)) {
				if (getOutdoorsApplication().isConnectedToNetwork()) {
					// finish() follows execute() without waiting for the listener, so the success
					// or failure toast may appear after this screen has closed.
					new EmailSendTemplate(new RestAPISuccessFailureListener() {

						@Override
						public void onRestAPIMethodCallSuccess(
								RestAPIMethod method) {
							showToast(getString(R.string.infotext_email));
						}

						@Override
						public void onRestAPIMethodCallFailure(
								RestAPIMethod method, Exception exception) {
							// WelvavexException text is shown as is; any other exception gets a
							// generic message.
							if (exception instanceof WelvavexException) {
								showToast(exception.toString());
							} else {
								showToast(getString(com.welvavex.mobile.backpackerlib.R.string.errorUnexpected));
							}
						}

					}, email, "LoginInstructions")
							.execute();
					finish();
				} else {
					// Without a network nothing is sent and the screen stays open so the user can
					// retry.
					showToast(getString(com.welvavex.mobile.backpackerlib.R.string.networkUnexpectedError));
				}
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						showToast("Enter Valid Email");
					}
				});
			}
			break;

		case R.id.btn_email_back:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

}
