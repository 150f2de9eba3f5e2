package com.welvavex.outdoors.tnm.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.login.LoginActivity;
import com.welvavex.mobile.android.map.MapPackManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.tnm.android.R;

/**
 * Login screen that adds demo mode, login help and a per-user EULA step after a successful login.
 */
public class LoginTNPActivity extends LoginActivity {

	private static final long ONE_KB = 1024;

	/** Constant representing the "can't activate" pop up. */
	public static final int POP_CANT_ACTIVATE = 1;

	/** Constant representing the EULA pop up. */
	public static final int POP_EULA = 2;

	/** Constant representing the EULA demo mode pop up. */
	public static final int POP_EULA_DEMO = 3;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sets RESULT_CANCELED before the base class handles the key.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			setResult(RESULT_CANCELED);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Starts the demo EULA activity and expects the result in the onActivityResult method.
	 *
	 * @param v View passed from the Xml definition.
	 */
	public void doDemo(View v) {
		startActivity(POP_EULA_DEMO);
	}

	/**
	 * Starts the activity to resolve the "Unable to log in" condition. Expects
	 * the result in the onActivityResult method
	 *
	 * @param v View passed from the Xml definition.
	 */
	public void cantActivate(View v) {
		startActivity(POP_CANT_ACTIVATE);
	}

	@Override
	protected void broadcastReceived(Context context, String action,
			Intent intent) {
		if ("com.welvavex.mobile.android.login.LOGIN_COMPLETED".equals(action)) {
			// A login that completes after the user cancelled is ignored here. The base class
			// still receives the broadcast below.
			if(!loginCancelled){

				dismissProgressDialog();

				setResult(RESULT_OK);

				getLoginManager().updateCredentials(username, password);

				// EULA acceptance is stored per username. A missing key defaults to true, so each
				// user sees the EULA until they accept it.
				String key = "DISPLAY_EULA_FOR_" + ConfigurationManager.username.get();
				boolean enableEULA = PreferenceManager.getDefaultSharedPreferences(LoginTNPActivity.this).getBoolean(key, true);

				if(enableEULA){
					startActivity(POP_EULA);
				}else{
					setResult(RESULT_OK);
					finish();
				}
			}
		}

		super.broadcastReceived(context, action, intent);
	}

	/**
	 * For the three different pop up modes, sets up the intent and calls in to the
	 * general routine which starts the activity.
	 *
	 * @param nMode Integer argument identifying which pop up is required
	 */
	private void startActivity(int nMode) {
		// -1 marks an unknown mode, and nothing is started. Demo uses the EULA layout but keeps
		// POP_EULA_DEMO as the request code, so onActivityResult can tell the two apart.
		int displayMode = -1;
		switch (nMode) {
		case POP_CANT_ACTIVATE:
			displayMode = POP_CANT_ACTIVATE;
			break;

		case POP_EULA_DEMO:
		case POP_EULA:
			displayMode = POP_EULA;
			break;
		}
		if (-1 != displayMode) {
			Intent intent = new Intent(this, LoginPopUpsActivity.class);
			intent.putExtra(LoginPopUpsActivity.DISPLAY_MODE, displayMode);
			startActivityForResult(intent, nMode);
		}
	}

	/**
	 * Handles any completed Activities and the data that was passed back across in
	 * the Activity result object.
	 * 
	 * @param requestCode
	 *            The integer request code originally supplied to
	 *            startActivityForResult(), allowing you to identify who this
	 *            result came from.
	 * @param resultCode
	 *            The integer result code returned by the child activity through
	 *            its setResult().
	 * @param data
	 *            An Intent, which can return result data to the caller (various
	 *            data can be attached to Intent "extras").
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case POP_EULA_DEMO:
			if (resultCode == RESULT_OK) {
				// DEMO_MODE makes LoginTNPManager.shouldPromptForLogin return false on later
				// starts.
				PreferenceManager.getDefaultSharedPreferences(LoginTNPActivity.this).edit().putBoolean("DEMO_MODE", true).apply();

				MapPackManager mapPackManager = ((OutdoorsApplication) getApplication())
						.getMapPackManager();
				if (mapPackManager != null) {
					// Cache size is at least 10485760 bytes (10 MB), or the space map packs
					// already use if larger. For example, 25 MB used gives 25 MB.
					ConfigurationManager.Maps.mapCacheSize.set(Math.max(10485760L, mapPackManager.getUsedSpace()));
					setResult(RESULT_OK);
					finish();
				} else {
					setResult(RESULT_CANCELED);
					AlertDialog.Builder builder = new AlertDialog.Builder(
							LoginTNPActivity.this);
					builder.setMessage(R.string.unable_to_initialize_offline_maps_storage);
					builder.setNeutralButton(
							com.welvavex.allsport.map.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									LoginTNPActivity.this.finish();
								}
							});
					builder.create().show();
				}
			}
			break;
		case POP_EULA:
			if (resultCode == RESULT_OK) {
				// Clearing the per-user flag makes broadcastReceived skip the EULA on this user's
				// next login.
				String key = "DISPLAY_EULA_FOR_"
						+ ConfigurationManager.username.get();
				PreferenceManager
						.getDefaultSharedPreferences(LoginTNPActivity.this)
						.edit().putBoolean(key, false).apply();
				setResult(RESULT_OK);
				finish();
			} else if (resultCode == RESULT_CANCELED) {
				// Declining the EULA logs out on a separate thread while the progress dialog
				// shows. This activity is not finished here.
				final ProgressDialog progress = new ProgressDialog(this, R.style.DefaultProgressDialogTheme);
				progress.setMessage(getString(com.welvavex.mobile.backpackerlib.R.string.logout_wait_msg));
				progress.show();
				new Thread() {
					@Override
					public void run() {
						getLoginManager().logout();

						progress.dismiss();
					}
				}.start();
				
			}
			break;

		default:
			// Request codes not handled here go to the base login activity.
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
}
