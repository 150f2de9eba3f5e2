/*
 * Adapts the shared login manager for this app: it supplies the app's own auth-token request and
 * keeps a DEMO_MODE flag in the default shared preferences in step with login state. After a
 * successful login it records the user and teams, defaults the object prefix to the username,
 * clears demo mode and starts periodic trip sync. Logout undoes the sync and account state before
 * the base logout runs. A failure caused by UpgradeRequiredException switches the app into demo
 * mode and shows an alert.
 */
package com.welvavex.outdoors.tnm.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.dialogs.AlertDialogActivity;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.service.TripSyncService;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.exceptions.UpgradeRequiredException;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.dao.User;
import com.welvavex.outdoors.gpsapp.restapi.GetLoginAuthToken;
import com.welvavex.outdoors.gpsapp.restapi.GetLoginTNPAuthToken;
import com.welvavex.outdoors.tnm.android.R;
import com.welvavex.outdoors.tnm.android.TerrainNavigatorApplication;

public class LoginTNPManager extends LoginManager {

	public LoginTNPManager(Context context) {
		super(context);
	}

	@Override
	public GetLoginAuthToken getLoginAuthTokenMethod(
			RestAPISuccessFailureListener successFailureListener) {
		return new GetLoginTNPAuthToken(successFailureListener);
	}

	@Override
	public boolean shouldPromptForLogin() {
		// True only when nobody is logged in and DEMO_MODE in mPrefs is not true, so demo mode
		// suppresses the login prompt.
		return !isUserLoggedIn()
				&& !mPrefs.getBoolean("DEMO_MODE", false);
	}

	@Override
	/**
	 * Updates the current user's account info and teams,
	 * sets a default object prefix,
	 * leaves demo mode and starts periodic trip sync.
	 */
	public void loginSuccessful() {

		AndroidOnlineTripManager.getInstance().updateCurrentUserAccountInfo();
		User user = new User();
		user.setServerId((int) ConfigurationManager.userId.get());
		((SQLiteTripManager) TripManager.getInstance()).insertUser(false, user);
		AndroidOnlineTripManager.getInstance().updateTeams();

		// Only an empty prefix is replaced, so a prefix already set survives login; logout clears
		// it back to empty, so the next login takes that user's name.
		if (ConfigurationManager.objectPrefix.get().length() == 0) {
			ConfigurationManager.objectPrefix
					.set(ConfigurationManager.username.get());
		}

		// The base handling runs after the local user and prefix are set up and before the demo
		// flags are cleared.
		super.loginSuccessful();
		SharedPreferences.Editor prefsEditor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		prefsEditor.putBoolean("DEMO_MODE", false);
		prefsEditor
				.putInt("DEMO_TRIP_ID", -1);
		// commit() writes synchronously, so the demo flags are stored before trip sync is started.
		prefsEditor.commit();
		startSyncingTripsPeriodically();
	}

	@Override
	/**
	 * Some login failed scenarios need to be handled in a custom manner. Start
	 * corresponding activities if necessary.
	 */
	public void loginFailedOrAborted(int resultCode, Object param) {
		// Only an UpgradeRequiredException gets this extra handling; the base handler runs for
		// every failure.
		if ((param != null) && (param instanceof UpgradeRequiredException)) {
			SharedPreferences.Editor prefsEditor = PreferenceManager
					.getDefaultSharedPreferences(context).edit();
			prefsEditor.putBoolean("DEMO_MODE", true);
			prefsEditor.commit();

			Intent intent = new Intent(context, AlertDialogActivity.class);
			// The title goes in as a resource id, while the message is resolved to a string here.
			intent.putExtra("title", R.string.upgrade_required);
			intent.putExtra("messageText", context.getString(R.string.upgrade_required_summary));
			intent.putExtra("pos", com.welvavex.allsport.map.R.string.ok);
			// The stored context may not be an activity, and starting an activity from a
			// non-activity context needs FLAG_ACTIVITY_NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		super.loginFailedOrAborted(resultCode, param);
	}

	@Override
	public void logout() {

		// Sync is stopped and account info and prefix are cleared before the base logout runs.
		stopSyncingTripsPeriodically();
		AndroidOnlineTripManager.getInstance().clearUserAccountInfo();
		ConfigurationManager.objectPrefix.set("");

		super.logout();
	}

	/**
	 * Starts sync trip service, only if the trip is active and was not suspended.
	 */
	private void startSyncingTripsPeriodically() {
		TerrainNavigatorApplication application = (TerrainNavigatorApplication) WelvavexBaseApplication
				.getInstance();
		// Sync starts only when a trip is active and has not been suspended; otherwise login
		// leaves the sync service alone.
		if (!application.tripWasSuspended() && application.tripActive()) {
			Intent intent = new Intent(context, TripSyncService.class);
			intent.setAction("ACTION_PERIODIC");
			context.startService(intent);
		}
	}

	/**
	 * Stops trip sync service, only when it is running periodically.
	 */
	private void stopSyncingTripsPeriodically() {
		// Only a periodic run is stopped; a sync service running in another mode is left running.
		if (TripSyncService.isPeriodic()) {
			Intent intent = new Intent(context, TripSyncService.class);
			context.stopService(intent);
		}
	}
}
