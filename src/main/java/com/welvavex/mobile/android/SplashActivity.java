package com.welvavex.mobile.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

/**
 * Startup screen: the only screen that asks for the basic permissions (type 1). Once they are
 * granted it starts the app's main activity with extra_splash_shown, which runs the post-splash
 * sequence there, and shows what's new on top of it when this version has not shown it yet. A
 * denial closes the app.
 */
public class SplashActivity extends WelvavexBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);
		int versionCode = 0;
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			((TextView) findViewById(R.id.versionInfo)).setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}

		final int installedVersionCode = versionCode;
		PermissionManager.getInstance().requestPermissions(this, Constants.Permission.PERMISSION_BASIC, new PermissionManager.PermissionInterface() {
			@Override
			public void onPermissionGranted() {
				startApp(installedVersionCode);
			}

			@Override
			public void onPermissionDenied() {
				finish();
			}
		});
	}

	private void startApp(int installedVersionCode) {
		Intent main = new Intent(this, ((OutdoorsApplication) getApplication()).getMainActivityClass());
		main.putExtra(EXTRA_SPLASH_SHOWN, true);
		// the main activity is the top of the app: the drawer, not an up button (as TeamTrackingService opens it)
		main.putExtra("EXTRA_SHOULD_SHOW_NAV_DRAWER_BOOL", true);
		startActivity(main);

		// "version_code" holds the version whose release notes were shown (see UpgradeInfoTask).
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.getInt(Constants.Pref.VERSION_CODE, -1) != installedVersionCode) {
			prefs.edit().putInt(Constants.Pref.VERSION_CODE, installedVersionCode).apply();
			startActivity(new Intent(this, WhatsNewActivity.class));
		}
		finish();
	}
}
