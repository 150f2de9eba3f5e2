/*
 * Offers sign-in, registration or skipping when the user is not logged in, and reports the login
 * outcome to a SuccessFailListener. The constructor registers one local broadcast receiver for the
 * login-completed and login-failed actions. The loginStarted flag decides who unregisters it.
 * onStop does so if no login was started; otherwise the receiver removes itself when an outcome
 * arrives.
 */
package com.welvavex.mobile.android.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.login.LoginManager;

public class LoginRequiredDialog extends Dialog {
	/**
	 * Set to null after the receiver unregisters itself, so neither path unregisters it a second
	 * time.
	 */
	private BroadcastReceiver loginReceiver;
	private Context mContext;
	private boolean loginStarted;

	public LoginRequiredDialog(final Context context, final LoginManager loginManager, final SuccessFailListener listener) {
		super(context, R.style.DefaultDialogTheme);

		mContext = context;
		setTitle(context.getResources().getString(R.string.not_logged_in));
		setContentView(R.layout.not_logged_in);

		// sign in
		((Button)findViewById(R.id.button_login)).setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// Inside this anonymous listener, `this` is the click listener, so the name passed
				// is that listener class's name.
				loginManager.login((Activity) context, false, this.getClass().getName());
				// Set before dismiss(), because dismissing calls onStop, and onStop must see the
				// flag to keep the receiver registered.
				loginStarted = true;
				dismiss();
			}
		});
		
		// register
		((Button)findViewById(R.id.button_register)).setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// Registration leaves loginStarted false, so onStop unregisters the receiver when
				// the dialog closes.
				loginManager.register((Activity) context);
				dismiss();
			}
		});
		
		// skip
		((Button)findViewById(R.id.button_skip)).setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				dismiss();
			}
		});

		loginReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				if ("com.welvavex.mobile.android.login.LOGIN_COMPLETED".equals(intent.getAction())) {
					listener.success(intent);
				} else if ("com.welvavex.mobile.android.login.LOGIN_FAILED".equals(intent.getAction())) {
					listener.failure(intent, null);
				} else {
					// Any other action returns early, before the unregister step below.
					return;
				}
				if (loginStarted && loginReceiver != null) {
					LocalBroadcastManager.getInstance(mContext).unregisterReceiver(loginReceiver);
					loginReceiver = null;
				}
			}
		};
		// The same receiver is registered under two filters; one unregisterReceiver call in
		// LocalBroadcastManager removes both registrations.
		LocalBroadcastManager.getInstance(context).registerReceiver(loginReceiver, new IntentFilter("com.welvavex.mobile.android.login.LOGIN_COMPLETED"));
		LocalBroadcastManager.getInstance(context).registerReceiver(loginReceiver, new IntentFilter("com.welvavex.mobile.android.login.LOGIN_FAILED"));
	}
	@Override
	protected void onStop() {
		// Undoes the registrations made in the constructor, unless a login is still pending;
		// then the receiver removes itself once the login outcome arrives.
		if (loginReceiver != null && !loginStarted) {
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(loginReceiver);
		}
		
		super.onStop();
	}
}
