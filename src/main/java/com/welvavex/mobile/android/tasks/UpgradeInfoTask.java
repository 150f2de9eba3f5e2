/*
 * Checks the server for the newest Android version code of the app and decides what the starting
 * activity shows next. The background step downloads a small text file and returns its content, or
 * null on any failure. onPostExecute then runs on the main thread and compares that value with the
 * installed versionCode. A newer server version brings up an update prompt, an equal one shows the
 * what's-new dialog, and otherwise the flow goes straight to the activity's checkLogin. Apart from
 * the store button and the returns on a failed package lookup, each path ends in checkLogin,
 * directly or from a dialog button.
 */
package com.welvavex.mobile.android.tasks;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpgradeInfoTask extends AsyncTask<Object, Void, String> {

	private WelvavexBaseActivity context;
	
	public UpgradeInfoTask(WelvavexBaseActivity context) {
		this.context = context;
	}
	
	@Override
	protected String doInBackground(Object... params) {
		String serverUrl = ConfigurationManager.serverUrl.get();
		// The file path is built from protocolName, the configured server host and the
		// app_name_internal string resource.
		String updateFile = ConfigurationManager.protocolName + serverUrl + "/WebServices/Api/Resource/Files/" + context.getResources().getString(R.string.app_name_internal) + "/currentAndroidVersion.txt";
		HttpURLConnection urlConn = null;
		BufferedReader rd = null;
		try {
			URL url = new URL(updateFile);
			urlConn = (HttpURLConnection) url.openConnection();

			// Waits up to 10 s to connect and 5 s per read; a timeout throws, is caught, and the
			// task returns null.
			urlConn.setConnectTimeout(10000);
			urlConn.setReadTimeout(5000);
			urlConn.setRequestProperty("User-Agent", "sampleapp android");
			urlConn.setRequestProperty("Host", serverUrl);

			// getResponseMessage performs the request; only a 200 response is read, and any other
			// code falls through to return null.
			if (null != urlConn.getResponseMessage()) {
				if (urlConn.getResponseCode() == 200) {
					BufferedInputStream bis = new BufferedInputStream(urlConn.getInputStream());
					rd = new BufferedReader(new InputStreamReader(bis));
					StringBuilder strBuilder = new StringBuilder();
					String line;
					while ((line = rd.readLine()) != null) {
						// Lines are joined without separators, so a file holding "42" and a
						// trailing newline yields "42".
						strBuilder.append(line);
					}

					return strBuilder.toString();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rd != null) {
				try {
					rd.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (urlConn != null) {
				urlConn.disconnect();
			}
		}

		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		Debug.debugWrite("runUpdateInfo serverVersion=" + result);
		// With no server value (offline), no dialog is shown and the start goes on to the login
		// check.
		if (result == null) {
			context.checkLogin();
			return;
		}

		// get the current verison from the package
		PackageInfo pinfo;
		try {
			// When the lookup fails the method returns without calling checkLogin, so neither a
			// dialog nor the login check follows.
			pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			return;
		}

		int currentVersionCode = pinfo.versionCode;
		Debug.debugWrite("runUpdateInfo currentVersionCode=" + currentVersionCode);
		
		int serverVersionCode = 0;
		
		try {
			// Whitespace or extra text makes parseInt fail; serverVersionCode then stays 0, and
			// any positive installed versionCode takes the final else branch to checkLogin.
			serverVersionCode = Integer.parseInt(result);
		}
		catch (NumberFormatException nfe) {
			Debug.debugWrite("serverVersion=" + result);
		}

		// Example: with installed 41, a server value of "41" shows release info, "42" shows the
		// update prompt, and "40" goes to login.
		if (currentVersionCode == serverVersionCode) {
			showReleaseInfo();
			return;
		} else if (currentVersionCode < serverVersionCode) {
			// there is a new release
			// show prompt dialog for update
			
			final Dialog prompt = new Dialog(context, R.style.DefaultDialogTheme);
			// Android requires window features to be requested before setContentView.
			prompt.requestWindowFeature(Window.FEATURE_NO_TITLE);
			prompt.setContentView(R.layout.dialog_update_info);
			Button button = (Button) prompt.findViewById(R.id.cancel_button);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					context.checkLogin();
					prompt.dismiss();
				}
			});
			button = (Button) prompt.findViewById(R.id.ok_button);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Opens the store page for this package; this button does not call checkLogin.
					prompt.dismiss();
					Intent launchAppStore = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + context.getPackageName())); 
					context.startActivity(launchAppStore);
				}
			});
			prompt.show();
		}
		else {
			context.checkLogin();
		}
	}
	
	/**
	 * Stores the installed versionCode under "version_code" in the default shared preferences,
	 * then shows the what's-new dialog, whose OK button continues to checkLogin.
	 */
	protected void showReleaseInfo() {
		PackageInfo pinfo;

		try {
			pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			return;
		}

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int currentVersionCode = pinfo.versionCode;
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("version_code", currentVersionCode);
		// commit writes synchronously, before the dialog is built.
		editor.commit();
		
		final Dialog prompt = new Dialog(context, R.style.DefaultDialogTheme);
		prompt.setContentView(R.layout.dialog_version_info);
		prompt.setTitle(context.getString(R.string.whats_new));
		final Button button = (Button) prompt.findViewById(R.id.ok_button);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				context.checkLogin();
				prompt.dismiss();
			}
		});
		prompt.show();
	}
	
}
