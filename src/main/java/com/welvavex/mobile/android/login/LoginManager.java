/*
 * Holds login state and flow. Credentials and session data live in ConfigurationManager settings,
 * which this class reads and changes. It requests auth tokens over the REST API and announces
 * results with LOGIN_COMPLETED, LOGIN_FAILED and BROADCAST_ACTION_LOGOUT local broadcasts. One
 * instance is registered through instantiate and fetched with getInstance. Login and token
 * requests enter their synchronized sections on loginLock one at a time. The shared apiListener
 * turns REST results into messages for two main-looper handlers, so the success and failure
 * reporting runs on the main thread; on success it first starts syncing licenses, purchases, map
 * data, trips and messages.
 */
package com.welvavex.mobile.android.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.licenses.LicenseManager;
import com.welvavex.mobile.android.map.DigitalMapBundlesManager;
import com.welvavex.mobile.android.messages.MessageManager;
import com.welvavex.mobile.android.service.TripRecordingService;
import com.welvavex.mobile.android.user.SQLiteUserProfileManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.exceptions.InvalidCredentialsException;
import com.welvavex.mobile.exceptions.RecordNotFoundException;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.init.UserProfileManager;
import com.welvavex.outdoors.gpsapp.restapi.GetAnonymousAuthToken;
import com.welvavex.outdoors.gpsapp.restapi.GetLoginAuthToken;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;

public class LoginManager {
	protected RestAPISuccessFailureListener apiListener;
	private final Object loginLock = new Object();
	protected final Context context;
	private OutdoorsApplication app;
	private Handler failedHandler;
	private Handler successHandler;
	protected SharedPreferences mPrefs;
	/**
	 * Set once by instantiate; a second call keeps the first instance and only reports a developer
	 * issue.
	 */
	private static LoginManager instance;
	
	public LoginManager(Context context){
		this.context = context;
		// Because of this cast, the context passed in must be the OutdoorsApplication itself, not
		// an activity.
		this.app = (OutdoorsApplication) context;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		setupCallbacks();
	}

	/**
	 * Before instantiate has run, this reports the problem and still returns null.
	 */
	public static LoginManager getInstance(){
		if(instance == null){
			WelvavexBaseApplication.notifyDeveloperIssue("LM", "LoginManager is not instantiated!", false);
		}
		return instance;
	}
	
	public static void instantiate(LoginManager instance2){
		if(instance == null){
			instance = instance2;
		} else {
			WelvavexBaseApplication.notifyDeveloperIssue("LM", "Cannot instantiate LoginManager more than once. An instance already exists!", false);
		}
	}
	
	/**
	 * Returns true until skipInitialLoginPrompt writes false.
	 */
	public boolean shouldPromptForLogin(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("pref_login_prompt", true);
	}

	public void skipInitialLoginPrompt(){
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("pref_login_prompt", false);
		editor.apply();
	}

	private Class loginActivityClass(Activity activity) {
		return ((WelvavexBaseApplication)activity.getApplication()).getLoginActivityClass();
	}
	private Class registerActivityClass(Activity activity) {
		return ((WelvavexBaseApplication)activity.getApplication()).getRegisterActivityClass();
	}
	
	protected void showLoginScreen(Activity activity) {
		Intent loginActivity =  new Intent(activity, loginActivityClass(activity));
		loginActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		activity.startActivityForResult(loginActivity, Constants.Dialog.LOGIN_REQUEST);
	}
	
	public void register(Activity activity){
		Intent registerActivity =  new Intent(activity, registerActivityClass(activity));
		registerActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		activity.startActivityForResult(registerActivity, 60);
	}

	public String getUsername() {
		return ConfigurationManager.username.get();
	}
	
	public String getPassword() {
		return ConfigurationManager.password.get();
	}
	
	/**
	 * Needs both a non-empty user identification from the application and a non-empty stored
	 * password.
	 */
	public boolean credentialsSet() {
		return app.getUserIdentification().length() != 0 && ConfigurationManager.password.get().length() != 0;
	}
	
	public void updateCredentials(String username, String password){
		ConfigurationManager.username.set(username);
		ConfigurationManager.password.set(password);
	}

	/**
	 * Returns the cached session key unless it has expired. In that case, under loginLock, it
	 * requests a new key: with credentials when the user is logged in and credentials are set,
	 * anonymously otherwise, passing false to execute. Failure is read back from shared state. The
	 * listener blanks the session key, and on invalid-credentials or record-not-found errors it
	 * calls logout, which empties the password so credentialsSet turns false. A logged-in request
	 * that loses its credentials throws InvalidCredentialsException; any other empty key throws a
	 * generic error.
	 */
	public String getAuthToken(String forMethodName) throws WelvavexException {
		synchronized(loginLock){
	    	if(ConfigurationManager.isSessionKeyExpired()){
	    		RestAPISuccessFailureListener listener = new RestAPISuccessFailureListener(){
	    			@Override
	    			public void onRestAPIMethodCallSuccess(RestAPIMethod method)
	    			{
	    			}
	    			
	    			@Override
	    			public void onRestAPIMethodCallFailure(RestAPIMethod method, Exception ex)
	    			{
	    				ConfigurationManager.sessionKey.set("");
	    				if (ex instanceof InvalidCredentialsException || ex instanceof RecordNotFoundException) {
	    					logout();
	    				}
	    			}
	    		};
		    	RestAPIMethod loginMethod;
		    	boolean isLoggedIn;
		    	if(isUserLoggedIn() && credentialsSet()){
		    		isLoggedIn = true;
		    		loginMethod = getLoginAuthTokenMethod(listener);
		    		((GetLoginAuthToken)loginMethod).setForMethodName(forMethodName);
		    	} else {
		    		isLoggedIn = false;
		    		loginMethod = new GetAnonymousAuthToken(listener);
		    		((GetAnonymousAuthToken)loginMethod).setForMethodName(forMethodName);
		    	}
		    	loginMethod.execute(false);
		    	if(isLoggedIn && !credentialsSet()){
		    		throw new InvalidCredentialsException();
		    	}
		    	if(ConfigurationManager.sessionKey.isEmpty()){
		    		throw new WelvavexException(context.getString(R.string.errorUnexpected));
		    	}
	    	}
        }
		return ConfigurationManager.sessionKey.get();
		
	}

	/**
	 * Acts only when a trip is recording. It clears the current-waypoint name and the recording
	 * settings, resets the demo trip id in demo mode, clears flag 11 on the trip and saves it.
	 */
	protected void closeActiveTrip() {
		// End any recording trips and the service running.
		Trip t = app.getRecordingTrip();
		if(t != null){
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString((context.getString(R.string.pref_cwp_name)), null);
			ConfigurationManager.currentlyRecordingTripId.set(-1L);
			ConfigurationManager.currentlyRecordingTripPaused.set(false);
			if (mPrefs.getBoolean("DEMO_MODE", false)) {
				editor.putInt("DEMO_TRIP_ID", -1);
			}
			editor.apply();
			t.setFlag(11, false);
			((SQLiteTripManager) TripManager.getInstance()).saveTrip(t);
			
			ActivityRecorder recorder = app.getActivityRecorder();
			// Without a recorder the method returns here, after the trip is saved but before the
			// recording service is stopped and the trip closed.
			if(recorder == null){
				return;
			}
			recorder.stop();
			recorder.close();
			Intent tripRecordintIntent = new Intent(context, TripRecordingService.class);
			context.stopService(tripRecordintIntent);
			app.closeTrip();
		}
	}
	public void login(String forMethodName) {
		login(null, false, forMethodName);
	}

	/**
	 * Handles three cases under loginLock. A logged-in user with a live session key gets licenses
	 * and purchases synced and an immediate LOGIN_COMPLETED. Stored credentials without
	 * tokenRefresh start a token request whose result reaches apiListener. Otherwise the login
	 * screen opens if an activity was given; with a null activity, no broadcast is sent at all.
	 */
	public void login(Activity activity, boolean tokenRefresh, String forMethodName) {
		synchronized(loginLock){
			if(isUserLoggedIn() && !ConfigurationManager.isSessionKeyExpired()){
				//user is logged in and session key is still valid, no new login request needed
				LicenseManager.getInstance().syncLicenses(null);//sync this as soon as we login
				
				PurchaseManager.getInstance().syncPurchases(new SuccessFailListener()
				{
					@Override
					public void success(Object result)
					{
						MessageManager.getInstance().fetchMessagesFromServer(null);
					}
					
					@Override
					public void failure(Object aErrorMsg, String aExceptionMsg)
					{
					}
				});
				
				loginSuccessful();
			} else if (credentialsSet() && !tokenRefresh) {
				//login directly
				GetLoginAuthToken loginAuthTokenMethod = getLoginAuthTokenMethod(apiListener);
				loginAuthTokenMethod.setForMethodName(forMethodName);
				loginAuthTokenMethod.execute(true);
			} else if (activity != null) {
				showLoginScreen(activity);
			}
		}
	}
	
	/**
	 * Skips every state check and the lock, and always starts a credential token request through
	 * apiListener.
	 */
	public void forceLogin(String forMethodName){
		GetLoginAuthToken loginAuthTokenMethod = getLoginAuthTokenMethod(apiListener);
		loginAuthTokenMethod.setForMethodName(forMethodName);
		loginAuthTokenMethod.execute(true);
	}
	
	/**
	 * Clears credentials, identity, session and social flags, then sends the cleared values to
	 * Crashlytics, so the reported user id is -1 and the name and email are empty.
	 */
	public void logout(){
		updateCredentials("", "");
		ConfigurationManager.userEmail.set("");
		ConfigurationManager.userId.set(-1l);
		ConfigurationManager.sessionKey.set("");
		ConfigurationManager.isUserLoggedIn.set(false);
		ConfigurationManager.facebookSetup.set(false);
		ConfigurationManager.twitterSetup.set(false);
		
		ConfigurationManager.youtubeUserName.set("");
    	ConfigurationManager.youtubePassword.set("");
    	ConfigurationManager.weight.set("0.0");

    	FirebaseCrashlytics.getInstance().setUserId(ConfigurationManager.userId.get() + "");
        FirebaseCrashlytics.getInstance().setCustomKey(context.getString(R.string.crashlytics_user_name), ConfigurationManager.username.get());
        FirebaseCrashlytics.getInstance().setCustomKey(context.getString(R.string.crashlytics_user_email), ConfigurationManager.userEmail.get());
        FirebaseCrashlytics.getInstance().setCustomKey(context.getString(R.string.crashlytics_server), ConfigurationManager.protocolName + ConfigurationManager.serverUrl.get());
		
		DigitalMapBundlesManager.getInstance().clearCachedMapPackAccess();

		//need to close the recording trip instance because we just cleared the user id
		closeActiveTrip();
		
		//clear all licenses and purchases from DB
    	LicenseManager.getInstance().clearAllLicensesFromDB();
    	PurchaseManager.getInstance().clearAllPurchasesFromDB();
    	
    	//re-sync purchases after clearing them
    	PurchaseManager.getInstance().syncPurchases(new SuccessFailListener()
		{
			@Override
			public void success(Object result)
			{
				MessageManager.getInstance().fetchMessagesFromServer(null);
			}
			
			@Override
			public void failure(Object aErrorMsg, String aExceptionMsg)
			{
			}
		});
    	
    	//Notify any listeners to update themselves
    	Intent intent = new Intent("BROADCAST_ACTION_LOGOUT");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	
	/**
	 * Drops only the session and logged-in state; unlike logout, the username and password stay
	 * stored.
	 */
	public void logoutWithoutClearingCredentials()
	{
		ConfigurationManager.sessionKey.set("");
		ConfigurationManager.sessionKeyTimeStamp.set(-1l);
		ConfigurationManager.isUserLoggedIn.set(false);
		ConfigurationManager.facebookSetup.set(false);
		ConfigurationManager.twitterSetup.set(false);
	}
	
	public void loginSuccessful() {
		// Crashlytics errors are swallowed so the LOGIN_COMPLETED broadcast below is still sent
		// when reporting fails.
		try {
			FirebaseCrashlytics.getInstance().setUserId(ConfigurationManager.userId.get() + "");
	        FirebaseCrashlytics.getInstance().setCustomKey(context.getString(R.string.crashlytics_user_name), ConfigurationManager.username.get());
	        FirebaseCrashlytics.getInstance().setCustomKey(context.getString(R.string.crashlytics_user_email), ConfigurationManager.userEmail.get());
	        FirebaseCrashlytics.getInstance().setCustomKey(context.getString(R.string.crashlytics_server), ConfigurationManager.protocolName + ConfigurationManager.serverUrl.get());
		} catch (Exception ex){
			//SDK not available or unavailable.
		}
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.welvavex.mobile.android.login.LOGIN_COMPLETED"));
	} 
	
	/**
	 * A WelvavexException supplies its own message; any other or null exception uses the resource
	 * string in resMsg, which apiListener sets to error_login_failed. LoginActivity shows the
	 * message as a toast or a dialog depending on its length.
	 */
	public void loginFailedOrAborted(int resMsg, Object ex) {
		String msg = null;
		if(ex != null && ex instanceof WelvavexException){
			msg = ((Exception)ex).getMessage();
		} else {
			msg = context.getString(resMsg);
		}
		Intent intent = new Intent("com.welvavex.mobile.android.login.LOGIN_FAILED");
		intent.putExtra("extra_error_message", msg);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Public factory used by login, forceLogin and getAuthToken for every credential token
	 * request, so overriding it changes all three.
	 */
	public GetLoginAuthToken getLoginAuthTokenMethod(RestAPISuccessFailureListener successFailureListener){
		return new GetLoginAuthToken(successFailureListener);
	}
	
	public boolean isUserLoggedIn(){
		return ConfigurationManager.isUserLoggedIn.get();
	}

	private void setupCallbacks() {
		// Both handlers use the main looper, so REST callbacks from any thread reach
		// loginFailedOrAborted and loginSuccessful on the main thread.
		failedHandler = new Handler(context.getMainLooper()){
        	@Override
        	public void handleMessage(Message msg){
        		loginFailedOrAborted(msg.what, msg.obj);
        	}
        };
        
        successHandler = new Handler(context.getMainLooper()){
        	@Override
        	public void handleMessage(Message msg){
        		loginSuccessful();
        	}
        };

        apiListener = new RestAPISuccessFailureListener(){
			@Override
			public void	onRestAPIMethodCallFailure(RestAPIMethod method, Exception ex){
				// The failure message carries the generic failure string id in what and the
				// exception in obj.
				Message msg = new Message();
				msg.what = R.string.error_login_failed;
				msg.obj = ex;
				failedHandler.sendMessage(msg);
			}

			@Override
			public void onRestAPIMethodCallSuccess(RestAPIMethod method){
				// A trip that is already recording gets the server user id now known from the
				// login.
				if(app.getRecordingTrip() != null){
					app.getRecordingTrip().setServerOwnerId((int) ConfigurationManager.userId.get());
				}
				
				//create profile
				((SQLiteUserProfileManager)UserProfileManager.getInstance()).ensureUser(ConfigurationManager.username.get());
				
				LicenseManager.getInstance().syncLicenses(null);
				// Map bundles sync whether the purchase sync succeeds or fails; here server
				// messages are fetched only on success, and they are also fetched unconditionally
				// below.
				PurchaseManager.getInstance().syncPurchases(new SuccessFailListener()
				{
					@Override
					public void success(Object result)
					{
						DigitalMapBundlesManager.getInstance().syncDigitalMapBundles(true, false, null);
						MessageManager.getInstance().fetchMessagesFromServer(null);
					}
					
					@Override
					public void failure(Object aErrorMsg, String aExceptionMsg)
					{
						DigitalMapBundlesManager.getInstance().syncDigitalMapBundles(true, false, null);
					}
				});
				
				app.syncSocialNetworks(null);
				app.syncTrips();
				
				app.getMapPackManager().syncMapPacks(true, null);
				
				MessageManager.getInstance().fetchMessagesFromServer(null);
				
				// Sent last, after every sync has been started, so LOGIN_COMPLETED follows the
				// sync requests.
				successHandler.sendEmptyMessage(0);
			}
		};
	}
}
