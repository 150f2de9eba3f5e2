/*
 * Links a Facebook account by sending an access token, an account id and the application's
 * Facebook app id through the ConnectFacebook REST call. On success it sets the facebookSetup
 * flag, then toasts and sends a local broadcast on the activity's UI thread. On failure it clears
 * the flag and toasts the exception message.
 */
package com.welvavex.mobile.android.tasks;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.restapi.ConnectFacebook;

public class FacebookConnectTask extends AsyncTask<String, Void, Void> 
{

	private Activity mContext;
	private OutdoorsApplication app;
	public FacebookConnectTask(Activity context, OutdoorsApplication application) 
	{
		mContext = context;
		app = application;
	}

	@Override
	protected Void doInBackground(String... params) 
	{
		// At least two strings are needed, token first and account id second; with fewer or a null
		// array the task does nothing.
		if(params != null && params.length > 1)
		{
			final String accessToken = params[0];
			final String accountId = params[1];
			final ConnectFacebook connectFacebook = new ConnectFacebook(new RestAPISuccessFailureListener() 
			{
				@Override
				public void onRestAPIMethodCallSuccess(RestAPIMethod object) 
				{
					// Set before switching threads and again in the runnable, so the flag is true
					// whether or not the UI thread has run it yet.
					ConfigurationManager.facebookSetup.set(true);
					mContext.runOnUiThread(new Runnable() 							
					{
						public void run() 
						{
							Toast.makeText(mContext, R.string.facebook_login_success, Toast.LENGTH_LONG).show();	
							ConfigurationManager.facebookSetup.set(true);
							LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.welvavex.mobile.android.synchronization.SOCIAL_NETWORK_SYNC_COMPLETED"));
						}
					});
				}

				@Override
				public void onRestAPIMethodCallFailure(RestAPIMethod object,
						final Exception exception) 
				{
					// Cleared on any failure, so an account that was set up earlier reads as not
					// set up after a failed attempt.
					ConfigurationManager.facebookSetup.set(false);
					mContext.runOnUiThread(new Runnable() 
					{
						public void run() 
						{
							Toast.makeText(mContext, exception.getMessage(), Toast.LENGTH_LONG).show();
						}
					});
					exception.printStackTrace();
				}
			},
					accessToken, accountId, app.getFacebookAppId());
			connectFacebook.execute();
		}

		return null;
	}
}
