/*
 * Lets the user choose whether and where to share a trip, or asks them to log in first. The
 * constructor shows either the sharing layout or a login, register or skip layout, and registers
 * two local broadcast receivers. When the social-network sync finishes, the toggles are refreshed
 * from the real Facebook and Twitter state. When login completes, the trip gets the user's server
 * id, the social networks are synced behind a progress dialog, and the sharing layout is rebuilt.
 * The receivers are unregistered in onStop. The caller supplies the send action through
 * setPublishListener and reads the choices through the three getters.
 */
package com.welvavex.mobile.android.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.android.EditTwitterPreference;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.dao.Trip;

public class TripPublishDialog extends Dialog {

	/**
	 * This stays null until setPublishListener is called, so the send button does nothing before
	 * that.
	 */
	private View.OnClickListener publishListener;
	private Context context;
	private OutdoorsApplication app;
	private ToggleButton shareToggle;
	private ToggleButton facebookToggle;
	private ToggleButton twitterToggle;
	private Trip currentTrip;
	private BroadcastReceiver socialNetworkReceiver;
	private BroadcastReceiver loginReceiver;
	private ProgressDialog progress;
	
	public TripPublishDialog(Context context, OutdoorsApplication app, Trip currentTrip) {
		super(context, R.style.DefaultDialogTheme);
		this.context = context;
		this.app = app;
		Trip oldTrip = null;
		// The new trip is swapped in while any trip already held is write-locked, and that lock is
		// released in the finally block.
		if(this.currentTrip != null)
			this.currentTrip.writeLock();
		try{
			oldTrip = this.currentTrip;
			this.currentTrip = currentTrip;
			
		}finally{
			if(oldTrip != null)
				oldTrip.writeUnlock();
		}
		
		// The layout shown depends on whether the user is logged in now. A later login broadcast
		// replaces the login layout with the sharing one.
		if(LoginManager.getInstance().isUserLoggedIn())
			setupPublishDialog();
		else {
			setTitle(context.getResources().getString(R.string.not_logged_in));
			setContentView(R.layout.not_logged_in);
			Button buttonLogin = (Button) findViewById(R.id.button_login);
			buttonLogin.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Both login and registration cast the context to Activity, so the dialog must
					// be created with an Activity context.
					LoginManager.getInstance().login((Activity)context, false, TripPublishDialog.this.getClass().getName());
					
				}
			});
			Button buttonRegister = (Button) findViewById(R.id.button_register);
			buttonRegister.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					LoginManager.getInstance().register((Activity)context);
				}
			});
			Button buttonSkip = (Button) findViewById(R.id.button_skip);
			buttonSkip.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});
		}
		// The receivers are registered whichever layout is showing, so either one can fire while
		// the login layout is still up.
		socialNetworkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateSocialNetworkToggles();
			}
		};
		LocalBroadcastManager.getInstance(context).registerReceiver(socialNetworkReceiver, 
				new IntentFilter("com.welvavex.mobile.android.synchronization.SOCIAL_NETWORK_SYNC_COMPLETED"));
		
		loginReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onLogin();
			}
		};
		LocalBroadcastManager.getInstance(context).registerReceiver(loginReceiver, 
				new IntentFilter("com.welvavex.mobile.android.login.LOGIN_COMPLETED"));
		
	}

	@Override
	public void onStop() {
		// The null checks let onStop run safely even if the receivers were never created.
		if(socialNetworkReceiver != null)
			LocalBroadcastManager.getInstance(context).unregisterReceiver(socialNetworkReceiver);
		if(loginReceiver != null)
			LocalBroadcastManager.getInstance(context).unregisterReceiver(loginReceiver);
		super.onStop();
	}

	private void setupPublishDialog() {
		setTitle(app.getResources().getString(R.string.sharing_options));
		setContentView(R.layout.publish);
		Button buttonSend = (Button) findViewById(R.id.button_send);
		// On the first setup this may still attach null. setPublishListener attaches the listener
		// again once it is supplied.
		buttonSend.setOnClickListener(publishListener);
		shareToggle = (ToggleButton)findViewById(R.id.toggle_share);
		shareToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Turning sharing off disables the network toggles but leaves their checked state
				// as it was.
				facebookToggle.setEnabled(isChecked);
				twitterToggle.setEnabled(isChecked);
			}
		});
		
		facebookToggle = (ToggleButton)findViewById(R.id.toggle_facebook);
		facebookToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking needs no action, and neither does checking while already logged in.
				if(!isChecked)
					return;
				if(!app.isLoggedInToFacebook()) {
					app.loginToFacebook((Activity) context);
					// The toggle is reverted until login succeeds. The sync-completed broadcast
					// then sets it from the real login state.
					facebookToggle.setChecked(false);
				}
			}
		});
		
		twitterToggle = (ToggleButton)findViewById(R.id.toggle_twitter);
		twitterToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!isChecked)
					return;
				if(!ConfigurationManager.twitterSetup.get()) {
					((Activity) context).startActivityForResult(new Intent(context, EditTwitterPreference.class),0);
					twitterToggle.setChecked(false);
				}
			}
		});
		
		updateSocialNetworkToggles();
	}
	
	/**
	 * The null checks cover broadcasts that arrive while the login layout is showing. Calling
	 * setChecked with the real state fires the listeners, but those act only on a check without
	 * login, so this never starts a login flow.
	 */
	private void updateSocialNetworkToggles() {
		if(facebookToggle != null){
			facebookToggle.setChecked(app.isLoggedInToFacebook());
			facebookToggle.setEnabled(shareToggle.isChecked());
		}
		if(twitterToggle != null){
			twitterToggle.setChecked(ConfigurationManager.twitterSetup.get());
			twitterToggle.setEnabled(shareToggle.isChecked());
		}
	}

	/**
	 * The listener is stored for later layout rebuilds, and it is also attached straight away if
	 * the send button exists yet.
	 */
	public void setPublishListener(View.OnClickListener publishListener) {
		this.publishListener = publishListener;
		Button buttonSend = (Button) findViewById(R.id.button_send);
		if(buttonSend != null)
			buttonSend.setOnClickListener(publishListener);
	}

	/**
	 * The toggles exist only after the sharing layout has been set up, so these getters need that
	 * layout to be showing.
	 */
	public boolean isShare() {
		return shareToggle.isChecked();
	}

	public boolean isFacebook() {
		return facebookToggle.isChecked();
	}

	public boolean isTwitter() {
		return twitterToggle.isChecked();
	}
	
	/**
	 * This runs from the login broadcast. Showing and dismissing the progress dialog and
	 * rebuilding the layout are posted to the activity's UI thread, whatever thread the callbacks
	 * arrive on.
	 */
	public void onLogin(){
		currentTrip.setServerOwnerId((int)ConfigurationManager.userId.get());
		
		progress = new ProgressDialog(context, R.style.DefaultProgressDialogTheme);
		progress.setMessage(context.getString(R.string.please_wait));
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				progress.show();				
			}
		});
		// Success and failure both dismiss the progress dialog and rebuild the sharing layout.
		// Either way the user lands on the sharing options, with toggles reflecting whatever sync
		// state was reached.
		app.syncSocialNetworks(new SuccessFailListener() {
			
			@Override
			public void success(Object message) {
				if(progress != null)
					((Activity)context).runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							progress.dismiss();
							setupPublishDialog();						
						}
					});
			}
			
			@Override
			public void failure(Object message, String title) {
				if(progress != null)
					((Activity)context).runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							progress.dismiss();
							setupPublishDialog();						
						}
					});
			}
		});
	}

}
