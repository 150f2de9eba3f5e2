package com.welvavex.outdoors.tnm.android;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.OutdoorsBaseActivity;
import com.welvavex.mobile.android.SplashActivity;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.locations.TeamTrackingService;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.widgets.NavDrawerListener;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.backpacker.android.BackpackerApplication;
import com.welvavex.outdoors.tnm.dialogs.AlertDialogActivitySOS;
import com.welvavex.outdoors.tnm.dialogs.DialogMapTNPOverlay;
import com.welvavex.outdoors.tnm.login.LoginTNPActivity;
import com.welvavex.outdoors.tnm.login.LoginTNPManager;
import com.welvavex.outdoors.tnm.tools.MapTNPActivity;
import com.welvavex.outdoors.tnm.tools.MyTripsActivity;
import com.welvavex.outdoors.tnm.tools.SettingsTNPActivity;
import com.welvavex.outdoors.tnm.tools.TNPTripReviewActivity;

/**
 * Terrain Navigator Pro: the Backpacker application (its settings map and shared screens) with
 * the TNP login manager, the TNP screens and the navigation drawer of the TNP tools.
 */
public class TerrainNavigatorApplication extends BackpackerApplication {

	@Override
	protected void initLoginManager() {
		LoginManager.instantiate(new LoginTNPManager(this));
	}

	/** TNP accounts log in by username, not by the e-mail address Backpacker uses. */
	@Override
	public String getUserIdentification() {
		return ConfigurationManager.username.get();
	}

	@Override
	public Class getLoginActivityClass() {
		return LoginTNPActivity.class;
	}

	@Override
	public Class getMapActivityClass() {
		return MapTNPActivity.class;
	}

	@Override
	public Class getMapOverlayActivityClass() {
		return DialogMapTNPOverlay.class;
	}

	@Override
	public Class getMainActivityClass() {
		return MapTNPActivity.class;
	}

	@Override
	public Class getMyTripsActivityClass() {
		return MyTripsActivity.class;
	}

	@Override
	public Class getTripReviewActivityClass() {
		return TNPTripReviewActivity.class;
	}

	@Override
	public Class getSettingsActivityClass() {
		return SettingsTNPActivity.class;
	}

	@Override
	public Class getSplashActivityClass() {
		return SplashActivity.class;
	}

	/**
	 * Opens the tool of the tapped drawer entry (R.array.tool_classes, by index: only the last
	 * entry, set status, is ever left out of the list). Tools that need a login (precondition 1)
	 * are refused in demo mode; without map caching, the map cache tool (precondition 8) gives
	 * the upgrade prompt (request 93) of the hosting tool screen; set status opens the SOS
	 * dialog, whose result the tool screens handle as request 55.
	 */
	@Override
	public NavDrawerListener getNavDrawerListener(Activity hostingActivity, View rootView) {
		return new NavDrawerListener(hostingActivity, rootView) {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DrawerLayout drawer = (DrawerLayout) rootView.findViewById(R.id.drawer_layout);
				if (drawer != null) {
					drawer.closeDrawers();
				}
				if (getResources().getIntArray(R.array.tool_preconditions)[position] == 1
						&& !LoginManager.getInstance().isUserLoggedIn()) {
					Toast.makeText(activity, R.string.feature_not_available_in_demo, Toast.LENGTH_SHORT).show();
					return;
				}
				if (getResources().getIntArray(R.array.tool_preconditions)[position] == 8
						&& !PurchaseManager.getInstance().isMapCachingAvailable()) {
					((OutdoorsBaseActivity) activity).showAlertDialog(Constants.Dialog.ALERT_ELITE_REQUIRED, R.string.elite_offline_maps, R.string.elite_required_msg,
							R.string.learn_more, R.string.cancel);
					return;
				}
				Intent intent;
				try {
					intent = new Intent(activity, Class.forName(getResources().getStringArray(R.array.tool_classes)[position]));
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					return;
				}
				if (AlertDialogActivitySOS.class.getName().equals(intent.getComponent().getClassName())) {
					intent.putExtra("title", R.string.set_status);
					intent.putExtra("itemValue", TeamTrackingService.getLiveTrackingMessage());
					intent.putExtra("pos", R.string.ok);
					intent.putExtra("neutral", R.string.clear);
					activity.startActivityForResult(intent, Constants.Dialog.DIALOG_EDIT_ITEM);
				} else if (!activity.getClass().getName().equals(intent.getComponent().getClassName())) {
					intent.putExtra("EXTRA_SHOULD_SHOW_NAV_DRAWER_BOOL", true);
					activity.startActivity(intent);
				}
			}
		};
	}
}
