/*
 * Shows a web page inside the app with back and forward buttons in the inherited button bar, whose
 * enabled states track the WebView history. The address comes from the launching intent's url
 * extra or, failing that, from the getUrltoShow hook; with neither, the activity closes at once.
 * Links clicked in the page load in the same WebView, while mailto links become an email send
 * intent. It also builds a support email with device details and a query-argument string
 * describing the device and its last fast-fix position.
 */
package com.welvavex.mobile.android;

import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.android.gps.AndroidLocationManager;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.gps.LocationManager;

/**
 * 
 * View for display of the website
 * 
 */
public abstract class WebViewActivity extends UtilBarBaseActivity {

	/**
	 * Set in onCreate only when a url is found; otherwise the activity finishes without it.
	 */
	protected WebView webView;

	@Override
	protected int baseLayout() {
		return R.layout.util_web_base;
	}

	@Override
	protected int utilViewLayout() {
		return R.layout.web_activity;
	}

	@Override
	public void leftClicked(View v) {
		// Navigation comes first, then the button refresh, so the back and forward buttons reflect
		// the history after the move.
		webView.goBack();
		updateButtonStates();
	}

	@Override
	public void rightClicked(View v) {
		webView.goForward();
		updateButtonStates();
	}
	
	/**
	 * Launch a new mail intent, filling in the body with relevant info
	 */
	public void contactClicked(View v) {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_VIEW);
	
		// Each %0A is a URL-encoded line break; the whole string, starting with the supportmailto
		// resource, becomes the ACTION_VIEW data URI, with three breaks before the detail lines.
		String emailBody = getString(R.string.supportmailto) + "%0A%0A%0A";
		if (LoginManager.getInstance().isUserLoggedIn()) {
			// The user name line is added only for a logged-in user.
			emailBody += "%0AUser Name: " + ConfigurationManager.userEmail.get();
		}
		emailBody += "%0AVersion: " + Application.getInstance().getVersion();
		emailBody += "%0AManufacturer: " + Application.getPlatformProvider().getManufacturerName();
		emailBody += "%0AModel: " + Application.getPlatformProvider().getDeviceName();
		emailBody += "%0AFirmware: " + Application.getPlatformProvider().getProperty("firmware");

		emailIntent.setData(Uri.parse(emailBody));
		startActivity(emailIntent);
	}

	private void updateButtonStates() {
		leftButton.setEnabled(webView.canGoBack());
		rightButton.setEnabled(webView.canGoForward());
	}

	/**
	 * Set up the webview with the correct web page and outside link handling
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String url = null;
		// The intent's url extra takes priority; the subclass hook is asked only when the extra is
		// absent.
		Bundle extras = getIntent().getExtras(); 
		if(extras !=null)
		{
		    url = extras.getString("url");
		}
		if (url == null)
		{
			url = getUrltoShow();
		}
		
		if (url != null) {
			webView = (WebView) findViewById(R.id.web_view);
			webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Mail links are handed to an email app and the page is reloaded; both
					// branches return true, and other links are loaded here explicitly, so every
					// link stays in this WebView.
					if (url.startsWith("mailto:")) {
						MailTo mailTo = MailTo.parse(url);
						Intent intent = newEmailIntent(WebViewActivity.this, mailTo.getTo(), mailTo.getSubject(), mailTo.getBody(), mailTo.getCc());
						startActivity(intent);
						view.reload();
						return true;
					} 
					view.loadUrl(url);
					updateButtonStates();
					return true;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					// The button states are refreshed once loading finishes as well as when a load
					// starts.
					updateButtonStates();
				}
			});
			webView.loadUrl(url);
			updateButtonStates();
		} else {
			// No url from either source leaves nothing to show, so the screen closes.
			finish();
		}
	}

	public static Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// A missing cc leaves EXTRA_CC null instead of an array holding null; the message/rfc822
		// type limits the chooser to apps that handle email.
		intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[] { cc });
		intent.setType("message/rfc822");
		return intent;
	}

	/**
	 * @return A string with arguments for the webpage query to customize
	 * content
	 */
	protected String onlineArgs() {
		String deviceId = Application.getPlatformProvider().getDeviceId();
		if (deviceId == null) {
			// An empty id keeps the formatted arguments from containing the text null.
			deviceId = "";
		}
		String args = String.format(getString(R.string.url_args), Application.getPlatformProvider().getManufacturerName(), Application
				.getPlatformProvider().getDeviceName(), deviceId);
		// The cast requires the active location manager to be an AndroidLocationManager; position
		// arguments are appended only when a fast fix exists.
		GeodeticCoordinate fastFixCoord = ((AndroidLocationManager) LocationManager.getActiveLocationManager()).getFastFixPosition();
		if (fastFixCoord != null) {
			args += String.format(getString(R.string.url_position), fastFixCoord.getLatitude(), fastFixCoord.getLongitude());
		}

		return args;
	}

	/**
	 * @return The url that should be displayed.
	 */
	protected String getUrltoShow() {
		// The default returns null, so a subclass that neither overrides this nor receives a url
		// extra finishes right away.
		return null;
	}

	@Override
	protected String getViewTitle() {
		return "Online";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}
}
