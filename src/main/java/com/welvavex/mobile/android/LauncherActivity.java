/*
 * Acts as the launch entry point. When started with a data URI, it forwards campaign parameters,
 * or failing that a referrer, to the application's analytics tracker. On the first run, detected
 * by a missing "uid" preference, it records the run and, when a network is up, opens a
 * registration URL in a stock browser. Otherwise it starts the application's splash activity.
 */
package com.welvavex.mobile.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Passes the campaign parameters in the Uri to the Google Analytics
 * tracker which is a member of the Application.
 *
 */
public class LauncherActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Uri uri = intent.getData();

		if (uri != null) {
			Log.d("LauncherActivity", "Starting uri: " + uri);
			Tracker t = ((OutdoorsApplication)getApplication()).getTracker();

			// Use campaign parameters if available.
			if (uri.getQueryParameter("utm_source") != null) {
				Log.d("LauncherActivity", "Use campaign parameters if available.");
				// The campaign values from the URI are attached to the next analytics hit that is
				// sent, not sent on their own.
				t.setCampaignParamsOnNextHit(uri);
			} else if (uri.getQueryParameter("referrer") != null) {
				Log.d("LauncherActivity", "Use referrer parameter.");
				t.setReferrer(uri.getQueryParameter("referrer"));
			} else {
				Log.w("LauncherActivity", "Cannot track campaign.");
			}
		}

		//Register install on GetIt server if this is the first run
		SharedPreferences sharedPref = getSharedPreferences("GetIt", Context.MODE_PRIVATE);
		// The key is absent only before the first run. The empty string written below marks later
		// launches as done, even if the registration page never opened.
		String uid = sharedPref.getString("uid", null);
		if(uid == null){
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("uid", "");
			// commit writes synchronously, so the marker is stored before the browser or splash
			// screen starts.
			editor.commit();
			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
				// The session id is the current time in milliseconds, so each first run sends a
				// distinct value.
				String s = "http://get.it/register?"
						+ "app=" + getApplication().getResources().getString(R.string.app_name_getit)
						+ "&url=" + getApplication().getResources().getString(R.string.app_name_internal).toLowerCase() + "://"
						+ "&delay=0&hideURL=0&bgcolor=000000&bgurl="
						+ "&sessionid=" + Calendar.getInstance().getTimeInMillis();
				Intent intentBrowser = new Intent(Intent.ACTION_MAIN, null);

				ComponentName cn = null;
				// Scans launcher activities for one of two stock browser packages and takes the
				// first match. If neither is installed, the splash activity starts instead.
				List<ResolveInfo> appsList = getPackageManager().queryIntentActivities(intentBrowser.addCategory(Intent.CATEGORY_LAUNCHER), 0);
				for(Iterator<ResolveInfo> iterator = appsList.iterator(); iterator.hasNext();){
				   ResolveInfo info = iterator.next();
				   if("com.android.browser".equals(info.activityInfo.packageName)||"com.google.android.browser".equals(info.activityInfo.packageName)){
					   cn = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
					   break;
				   }
				}
				// The browser gets the URL with NO_HISTORY so its page is not kept in the back
				// stack. On this path the splash activity is not started here.
				if(cn != null)
					startActivity(new Intent(Intent.ACTION_VIEW, 
							Uri.parse(s))
							.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
							.setComponent(cn)
							);
				else
					startActivity(new Intent(this, ((OutdoorsApplication)getApplication()).getSplashActivityClass()));
			}else{
				startActivity(new Intent(this, ((OutdoorsApplication)getApplication()).getSplashActivityClass()));
			}
		}else{
			startActivity(new Intent(this, ((OutdoorsApplication)getApplication()).getSplashActivityClass()));
		}
	}
}
