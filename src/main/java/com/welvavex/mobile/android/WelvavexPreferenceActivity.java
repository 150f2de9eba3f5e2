/*
 * Binds a preference screen to ConfigurationManager items and keeps the screen, the stored
 * configuration and, when logged in, the server account in step. loadPreferences walks the
 * settings table, matches each key to a preference and attaches a change listener. Distances and
 * weight are stored in metric but shown and edited in the chosen unit system, with helpers
 * converting both ways and caching the last shown text. Login, social network (Facebook, Twitter,
 * YouTube), SD card activation and map cache actions run through network calls, background threads
 * or dialog activities, and report back on the UI thread or through onActivityResult. Local
 * broadcast receivers refresh login and social state and show alert dialogs while the activity is
 * in the foreground.
 */
package com.welvavex.mobile.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.Session;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.ytd.Authorizer;
import com.google.ytd.GlsAuthorizer;
import com.welvavex.mobile.Application;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.dialogs.AlertDialogActivity;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.map.MapPackManager;
import com.welvavex.mobile.android.widgets.OffTheGridMapsList;
import com.welvavex.mobile.config.ConfigurationItem;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.MathUtil;
import com.welvavex.outdoors.gpsapp.restapi.AccountUpdate;
import com.welvavex.outdoors.gpsapp.restapi.ActivateSDCard;
import com.welvavex.outdoors.gpsapp.restapi.DisconnectSocialNetwork;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public abstract class WelvavexPreferenceActivity extends PreferenceActivity implements BaseActivity, SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Preference handles filled in by loadPreferences or the setup methods; each stays null when
	 * the screen has no matching entry, so every user of them checks for null first.
	 */
	protected CheckBoxPreference facebookCheckbox;
	protected CheckBoxPreference twitterCheckbox;
	protected WelvavexListPreference youTubePreference;
	protected Preference loginPreference, registerPreference;
	/**
	 * Maps preference keys to configuration items. It is not assigned here, yet loadPreferences
	 * iterates it, so it must be set before that call.
	 */
	protected Hashtable<String, ConfigurationItem> settings;
	protected ListPreference unitSystemPreference;
	protected EditTextPreference activatePreference;
	protected ListPreference locationFormatPreference;
    protected ListPreference datumPreference;
	protected EditTextPreference arrivalRadiusPreference;
	protected EditTextPreference updateDistancePreference;
    protected EditTextPreference mapCacheSizePreference;
    
    private AccountManager accntMnger;
	private Authorizer authorizer;	
	private BroadcastReceiver loginReceiver;
	private BroadcastReceiver socialNetworkReceiver;	
    private BroadcastReceiver localForegroundOnlyBroadcastReceiver;
	/**
	 * Summary text from the layout, read once in loadPreferences and then used as a fixed prefix
	 * when the current value is appended.
	 */
	private String arrivalRadiusSummary, updateDistanceSummary, mapCacheSizeSummary;

	/**
	 * Also refreshed on a unit system change and after logout, so it is kept as a field rather
	 * than found again.
	 */
	protected EditTextPreference weightPreference; // get a handle for easy updates from units preference

	/**
	 * Assumes the application object is an OutdoorsApplication; any other class makes this cast
	 * throw.
	 */
	protected OutdoorsApplication getOutdoorsApplication() {
		return (OutdoorsApplication)getApplication();
	}
	
	@Override
	public LoginManager getLoginManager() {
		return LoginManager.getInstance();
	}	
	
	protected String getDisplayUsername() {
		return getOutdoorsApplication().getUserIdentification();
	}	

	/**
	 * Last accepted values in display units (feet or meters), without a fractional part. The
	 * update methods compare new input against them to skip unchanged values and write them back
	 * when input is rejected.
	 */
	private String displayedUpdateDistanceValue;
	private String displayedArrivalRadiusValue;
	/**
	 * Request codes for startActivityForResult; onActivityResult tells results apart by these.
	 */
	protected static final int TWITTER = 1236;
	protected static final int YOUTUBE = 1235;
	
	/**
	 * Ids for the showDialog/onCreateDialog pair.
	 */
	private final int CONFIRM_FB_LOGOUT_DIALOG = 1;
	private final int CONFIRM_TW_LOGOUT_DIALOG = 2;
	/**
	 * Lets the auto-launch extra open the YouTube setup only once per activity instance, even
	 * though onResume runs again after each return.
	 */
	private boolean autolauchedItemStarted = false;
	/**
	 * Counts taps on the version entry; it is never reset, so every tap from the fifth on enables
	 * debug again.
	 */
	private int debugTouchCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
      	// While the application is not yet initialized, a cancelable loading dialog is shown;
      	// cancelling it finishes the activity. It is dismissed right after being shown.
      	if (!getOutdoorsApplication().isInitialized()) {
	        final ProgressDialog dialog = ProgressDialog.show(this, "",
				        getResources().getText(R.string.loading_please_wait) , false, true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			    public void onCancel(DialogInterface di) {
			    	finish();
				}});
			dialog.dismiss();
		}

		// to be notified of login completion receiver
		loginReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateLoginState();
			}
		};
		// updateLoginState dereferences loginPreference, so this receiver relies on
		// setupLoginPrefs having run before a login completes.
		LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver,
				new IntentFilter("com.welvavex.mobile.android.login.LOGIN_COMPLETED") );	
		
		// receiver to notify this activity when social networks checkbox needs to be updated/initialized
		socialNetworkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateSocialNetworkSummaries();
				// After a social sync, legacy YouTube credentials are cleared and the user may be
				// asked to reconnect.
				startConditionalYouTubeResetAndReconnection();
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(socialNetworkReceiver,
				new IntentFilter("com.welvavex.mobile.android.synchronization.SOCIAL_NETWORK_SYNC_COMPLETED") );
		accntMnger = AccountManager.get(this);
		GlsAuthorizer.GlsAuthorizerFactory authorizerFactory = new GlsAuthorizer.GlsAuthorizerFactory();
		// The authorizer for the "youtube" service is used by the YouTube list preference listener
		// to add accounts and fetch auth tokens.
		authorizer = authorizerFactory.getAuthorizer(this, "youtube");				
			
		// The extra debug preference screen is added only when the server URL contains "vdev".
		if (ConfigurationManager.serverUrl.get().indexOf("vdev") != -1) {
			addPreferencesFromResource(R.layout.debug_prefs);
		}
	}
	
	@Override
	public void onDestroy() {
		// Both receivers are created in onCreate; the null checks cover a destroy before that
		// point was reached.
		if (loginReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
		}
		if (socialNetworkReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(socialNetworkReceiver);
		}
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Track mode 0 is retained here and released in onStop, so the two calls stay paired
		// across the visible lifetime.
		WelvavexBaseApplication.getLocationManager().retainTrackMode(0, this);
		// Analytics start and stop are reported only when automaticallyTrackThisActivity returns
		// true, and under the same check in both places so they stay balanced.
		if (automaticallyTrackThisActivity()) {
			GoogleAnalytics.getInstance(this).reportActivityStart( this);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (automaticallyTrackThisActivity()) {
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
		WelvavexBaseApplication.getLocationManager().releaseTrackMode(0, this);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		super.onResume();
		// Paired with the unregister in onPause. onSharedPreferenceChanged is empty here, so
		// changes are handled by the per-preference listeners set in loadPreferences.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		
		if (!autolauchedItemStarted) {
			autolauchedItemStarted = true;
		
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// The setup is launched only when the intent asks for it and loadPreferences has
				// already bound the YouTube preference.
				if (extras.getBoolean("extra_auto_launched_youtube_setup", false)) {
					// execute onClick method on youtube tablePreference
					if (youTubePreference != null) {
						youTubePreference.onClick();
					}
				}
			}
		}	

        // Created once and reused; it is registered on every resume and unregistered on every
        // pause, so alert broadcasts only produce a dialog while the activity is in the
        // foreground.
        if (localForegroundOnlyBroadcastReceiver == null) {
            localForegroundOnlyBroadcastReceiver = new BroadcastReceiver() {
			    @Override
			    public void onReceive(Context context, Intent intent) {
			        final String title = intent.getStringExtra("EXTRA_TITLE");
					final String message = intent.getStringExtra("EXTRA_MESSAGE");

			        AlertDialog.Builder builder = new AlertDialog.Builder(WelvavexPreferenceActivity.this);
			        
			        // A missing title leaves the dialog untitled; the message is set even if the
			        // extra is absent.
			        if (title != null) {
			            builder.setTitle(title);
			        }
			        
			        builder.setMessage(message);
			        
			        builder.setPositiveButton(R.string.ok,
			                new DialogInterface.OnClickListener() {
					            @Override
					            public void onClick(DialogInterface dialog, int which) {
							        dialog.dismiss();
					            }
					        }
			        );
			        
			        builder.create().show();
			    }
			};
        }
        
        IntentFilter intentFilter = new IntentFilter("ACTION_SHOW_ALERT_DIALOG");
        LocalBroadcastManager.getInstance(this).registerReceiver(localForegroundOnlyBroadcastReceiver, intentFilter);
	}

	@Override
	protected void onPause() {
        if (localForegroundOnlyBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(localForegroundOnlyBroadcastReceiver);
        }
        
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	/**
	 * Refreshes each shown value from its metric value stored in ConfigurationManager so the text
	 * matches the new units. For a logged-in user, an account update is sent so the server gets
	 * the new unit choice.
	 */
	protected void onUnitSystemChange() {

		if (weightPreference != null) {
			updateDisplayWeight(weightPreference);
		}

		if (arrivalRadiusPreference != null) {
			updateDisplayArrivalRadius(ConfigurationManager.arrivalRadius.getDouble());
		}

		if (updateDistancePreference != null) {
			updateDisplayUpdateDistance(ConfigurationManager.updateDistance.getDouble());
		}	

		if (getLoginManager().isUserLoggedIn()) { // update units selection on server if logged in
			new AccountUpdate(null, null).execute(true);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences arg0, String arg1) {
	}	
    
	@SuppressWarnings("deprecation")
	protected void loadPreferences() {

		// The version summary is the app version plus the server URL; on a "vdev" server the
		// build's versionCode is appended, or 0 if the package lookup fails.
		Preference version = findPreference("version");
		if (version != null) {
			version.setSummary(Application.getInstance().getVersion() + "   " + ConfigurationManager.serverUrl.get());
			if (ConfigurationManager.serverUrl.get().indexOf("vdev") != -1) {
				int buildNumber = 0;	
				try {
					buildNumber = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
				} catch (Exception e) { }
				version.setSummary(version.getSummary() + "  " + buildNumber );
			}
		}

		Enumeration<String> e = settings.keys();
		while (e.hasMoreElements())	 {
			final String key = e.nextElement();
			final ConfigurationItem configItem = settings.get(key);
			final Preference setting = findPreference(key);
			// Keys with no preference on this screen, or with no configuration item, are skipped,
			// so the same table can serve screens that show only some settings.
			if (setting == null || configItem == null) {
				continue;
			}

			// Items are matched by identity against the ConfigurationManager constants, not by
			// key; anything else falls through to the generic branch at the end.
			if (configItem == ConfigurationManager.weight)  {
				weightPreference = (EditTextPreference) setting;

				weightPreference.setTitle( getString(R.string.weight ) );
				updateDisplayWeight(weightPreference);

				setting.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newWeight) {
						String weight = (String) newWeight;
						// A blank entry is rejected and the stored weight stays as it was.
						if (weight.trim().length() == 0) {
							return false;
						}

						// Weight is always stored in metric. An English entry is converted from
						// English to metric first, and updateDisplayWeight then shows it again in
						// the user's units.
						if (ConfigurationManager.unitSystem.get().equals("english")) {
							ConfigurationManager.weight.set(UnitFormatter.convertWeight("english", "metric", weight)); // store metric						
						} else {
							ConfigurationManager.weight.set(weight);
						}
						updateDisplayWeight((EditTextPreference) setting);
						if (getLoginManager().isUserLoggedIn()) { //  update weight on server if logged in
							new AccountUpdate(null, null).execute(true);
						}
						// Returns false so the preference does not persist the raw text; the value
						// lives only in ConfigurationManager.
						return false;
					}
				});
			} else if (configItem == ConfigurationManager.unitSystem) {

				unitSystemPreference = (ListPreference) setting;
				unitSystemPreference.setEntries(R.array.units);
				// Entry values are fixed as "english" and "metric", so the R.array.units labels
				// must be in that same order for the index lookup in the listener to pick the
				// right summary label.
				unitSystemPreference.setEntryValues(new String[] {"english", "metric"});
				unitSystemPreference.setValue(ConfigurationManager.unitSystem.get());
				unitSystemPreference.setSummary(getString(R.string.unit_system_summary, unitSystemPreference.getEntry()));
				unitSystemPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						ConfigurationManager.unitSystem.set((String) newValue);
						unitSystemPreference.setValue((String) newValue);
						// The summary label is found by matching the new value's position in the
						// entry values and taking the entry label at that position.
						CharSequence[] values = unitSystemPreference.getEntryValues();
						for (int i = 0; i < values.length; i++) {
							if (values[i].equals(newValue)) {
								unitSystemPreference.setSummary(getString(R.string.unit_system_summary, unitSystemPreference.getEntries()[i]));
								break;
							}
						}
						onUnitSystemChange(); // finish unit system related updates
						return true;
					}
				});
			} else if (configItem == ConfigurationManager.facebookSetup) { 

				facebookCheckbox = (CheckBoxPreference) setting;
				facebookCheckbox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {

						// Toggling closes and clears an existing Facebook session, or starts a
						// Facebook login when there is none. Returning false leaves the checked
						// state to updateFacebookSummary, which follows the real login state.
						Session fBSession = getOutdoorsApplication().getFacebookSession();
						if (fBSession != null) {
							fBSession.closeAndClearTokenInformation();
							updateFacebookSummary();
						} else {
							getOutdoorsApplication().loginToFacebook(WelvavexPreferenceActivity.this);
						}
						return false;
					} 
				});
				updateFacebookSummary();

			} else if (configItem == ConfigurationManager.twitterSetup) {
		
				twitterCheckbox = (CheckBoxPreference) setting;	
				final Intent intent = new Intent(this, EditTwitterPreference.class);				
				intent.setAction(Intent.ACTION_MAIN);
				
				twitterCheckbox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// A click on a connected account asks to confirm logout through the
						// showDialog dialog; otherwise the Twitter setup screen is started and its
						// result refreshes the summary in onActivityResult. Returning true
						// consumes the click, so the checkbox does not toggle itself.
						if (ConfigurationManager.twitterSetup.get()) {
							showDialog(CONFIRM_TW_LOGOUT_DIALOG);
						} else {
							startActivityForResult(intent, TWITTER);
						}
						return true;
					} 
				});
			} else if (configItem == ConfigurationManager.selectedYouTubeAccnt) {	
			
				youTubePreference = (WelvavexListPreference) setting;
				// Entries are the device's Google account names, then the "don't post" text, then
				// the "add account" text. Values equal the labels, so the listener compares
				// newValue with those texts.
				List<String> entries = new ArrayList<String>();
				final String dontPostTxt = getResources().getString(R.string.dont_post_to_youtube);
				final String addAnotherEntry = getResources().getString(R.string.add_an_existing_youtube_accnt);
			
				Account[] googleAccnts = accntMnger.getAccountsByType("com.google");
				
				// With no Google accounts on the device, any earlier selection is cleared.
				if (googleAccnts.length == 0) { // no existing accnts, set selected accnt to none			
					ConfigurationManager.selectedYouTubeAccnt.set("");
				}
				
				for (int i = 0; i < googleAccnts.length; i++) {
					entries.add(googleAccnts[i].name);
				}
	
				entries.add(dontPostTxt);
				entries.add(addAnotherEntry);
				
				youTubePreference.setEntries(entries.toArray(new String[0]));
				youTubePreference.setEntryValues(entries.toArray(new String[0]));
	
				youTubePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {				

						// Adding an account first adds it and then fetches a token for the new
						// name; the selection is stored only once the token arrives. Returning
						// false keeps the list value unchanged until then.
						if (addAnotherEntry.equals(newValue)) { // add YouTube account
							authorizer.addAccount(WelvavexPreferenceActivity.this,
								new Authorizer.AuthorizationListener<String>() {
									@Override
									public void onSuccess(final String accountName) {								
										authorizer.fetchAuthToken(accountName, WelvavexPreferenceActivity.this,
											new Authorizer.AuthorizationListener<String>() {
												@Override
												public void onSuccess(String authToken) {							
													ConfigurationManager.selectedYouTubeAccnt.set(accountName);						
													updateYouTubeSummary();
												}
												@Override
												public void onError(Exception e) {										
													Toast.makeText(WelvavexPreferenceActivity.this, R.string.error_getting_youtube_auth_token, Toast.LENGTH_SHORT).show();
													Log.w("TPA", "Error fetching auth token for accnt " + accountName + " : " + e);
												}
												@Override
												public void onCredentialRequired(Intent intent) { }
												@Override
												public void onCanceled() { }
										});		
									}
									@Override
									public void onError(Exception e) { }
									@Override
									public void onCredentialRequired(Intent intent) { }
									@Override
									public void onCanceled() { }
							});
							return false;
						} else if (dontPostTxt.equals(newValue)) { // don't post
							ConfigurationManager.selectedYouTubeAccnt.set("");
							updateYouTubeSummary();
							return true;
						}
						
						// Fetch an auth token to verify that the app is authorized to access the account.
						authorizer.fetchAuthToken((String) newValue, WelvavexPreferenceActivity.this,
							new Authorizer.AuthorizationListener<String>() {
								@Override
								public void onSuccess(String authToken) {
									ConfigurationManager.selectedYouTubeAccnt.set((String) newValue);						
									updateYouTubeSummary();
								}
								@Override
								public void onError(Exception e) {
									Toast.makeText(WelvavexPreferenceActivity.this, R.string.error_getting_youtube_auth_token, Toast.LENGTH_SHORT).show();
									Log.w("TPA", "Error fetching auth token for accnt " + (String) newValue + " : " + e);
								}
								@Override
								public void onCredentialRequired(Intent intent) {
									startActivity(intent); 
								}
								@Override
								public void onCanceled() { }
						});										
						return true;
					}
				});			
				updateYouTubeSummary();
			} else if (configItem == ConfigurationManager.arrivalRadius) {
				
				arrivalRadiusPreference = (EditTextPreference) setting;
				// The layout summary becomes the prefix for the shown value;
				// updateDisplayArrivalRadius also needs this prefix, so it is read first.
				arrivalRadiusSummary = (String) arrivalRadiusPreference.getSummary();

				updateDisplayArrivalRadius(ConfigurationManager.arrivalRadius.getDouble());
				String units = getString(ConfigurationManager.unitSystem.get().equals("english") ? R.string.feet : R.string.meters);
				arrivalRadiusPreference.setSummary(arrivalRadiusSummary + displayedArrivalRadiusValue + " (" + units + ")");
				arrivalRadiusPreference.setText(displayedArrivalRadiusValue);
				
				arrivalRadiusPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						try {
							// Only whole numbers parse; text such as "12.5" shows the error toast.
							// Returning false lets updateArrivalRadius alone write the text and
							// summary.
							updateArrivalRadius(Long.parseLong((String) newValue));
						} catch (NumberFormatException nfe) {
							Toast.makeText(WelvavexPreferenceActivity.this,
									"Invalid value provided for arrival radius!",
									   Toast.LENGTH_SHORT).show();
						}
						return false;
					} 
				});
			} else if (configItem == ConfigurationManager.updateDistance) {
		
				updateDistancePreference = (EditTextPreference) setting;
				updateDistanceSummary = (String) updateDistancePreference.getSummary();
				
				updateDisplayUpdateDistance(ConfigurationManager.updateDistance.getDouble());
				String units = getString(ConfigurationManager.unitSystem.get().equals("english") ? R.string.feet : R.string.meters);
				updateDistancePreference.setSummary(updateDistanceSummary + " " + displayedUpdateDistanceValue + " (" + units + ")");				
				updateDistancePreference.setText(displayedUpdateDistanceValue);
				
				updateDistancePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						try {
							// Passing true lets the short-distance warning dialog appear; the same
							// whole-number rule and the false return apply as for arrival radius.
							updateUpdateDistance(Long.parseLong((String) newValue), true);
						} catch (NumberFormatException nfe) {
							Toast.makeText(WelvavexPreferenceActivity.this,
									"Invalid value provided for update distance!",
									   Toast.LENGTH_SHORT).show();
						}
						return false;
					} 
				});			
			} else if (configItem == ConfigurationManager.Maps.mapCacheSize) {
				
				mapCacheSizePreference = (EditTextPreference) setting;
				mapCacheSizeSummary = (String) mapCacheSizePreference.getSummary();
                                
				// The size is stored in bytes and shown in whole megabytes with integer division,
				// e.g. 52428800 bytes shows as 50 mb.
				long mb = ConfigurationManager.Maps.mapCacheSize.get() / 1024 / 1024;
				mapCacheSizePreference.setSummary(mapCacheSizeSummary + mb + " mb");
				mapCacheSizePreference.setText(String.valueOf(mb));

				// Enabled only when PurchaseManager reports map caching as available.
				mapCacheSizePreference.setEnabled(PurchaseManager.getInstance().isMapCachingAvailable());
                
				mapCacheSizePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// In demo mode the click is consumed by returning true, so the edit dialog
						// is not opened and only the toast appears; otherwise false lets the
						// dialog open as usual.
						if (PreferenceManager.getDefaultSharedPreferences(WelvavexPreferenceActivity.this).getBoolean("DEMO_MODE", false) ) {
    			            Dialog dialog = mapCacheSizePreference.getDialog();
    			            if (dialog != null) {
							    dialog.dismiss();
					        }                           
					        Toast.makeText(WelvavexPreferenceActivity.this, R.string.feature_not_available_in_demo, Toast.LENGTH_SHORT).show();    
					        return true;      					
				        }
			        	return false;
					} 				
				});
						
				mapCacheSizePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						try {
							// The entry is in megabytes and stored in bytes, e.g. 50 becomes
							// 52428800. Returning true lets the preference keep the new text.
							long mb = Long.parseLong((String) newValue);
							mapCacheSizePreference.setSummary(mapCacheSizeSummary + mb + " mb");
							ConfigurationManager.Maps.mapCacheSize.set(mb * 1024 * 1024);
							return true;
						} catch (NumberFormatException nfe) {
							Toast.makeText(WelvavexPreferenceActivity.this,
									"Invalid value provided for map cache size!",
									   Toast.LENGTH_SHORT).show();
						}
						return false;
					} 
				});
			} else if (configItem == ConfigurationManager.datum) {

				datumPreference = (ListPreference) setting;
				datumPreference.setValue(ConfigurationManager.datum.get());
				
				datumPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// The change is accepted or refused according to what changeDatum returns.
						return (getOutdoorsApplication().changeDatum(newValue.toString(), WelvavexPreferenceActivity.this));		
					}
				});
			} else if (configItem == ConfigurationManager.locationFormat) {
				
				locationFormatPreference = (ListPreference) setting;			
				// The format is stored as a number but the list uses string values, so it is
				// converted both ways.
				locationFormatPreference.setValue(Long.toString(ConfigurationManager.locationFormat.get()));
				
				locationFormatPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						GeodeticUtil.changeLocationFormat(Integer.parseInt(newValue.toString()));			
						return true;		
					}
				});			
				
			} else {
				// Any other item is shown from its string form and stored back as a string. A
				// checkbox whose item cannot be read yet is left as it is.
				if (setting instanceof CheckBoxPreference) { //any preference that may be added 
					try {
						((CheckBoxPreference) setting).setChecked(Boolean.parseBoolean(configItem.toString()));
					} catch (Exception ex) { // catch exceptions thrown from Config if none has been set yet
					} 
				} else if (setting instanceof EditTextPreference) {
					((EditTextPreference) setting).setText(configItem.toString());
				} else if (setting instanceof ListPreference) {
					((ListPreference) setting).setValue(configItem.toString());
				}
				setting.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						configItem.setStringValue(newValue.toString());
						return true;
					}
				});
			}
		}
		// Runs after the loop so the version entry always gets its tap counter, whether or not it
		// appears in the settings table.
		setupDebugEasterEgg();		
	}
	
	protected void setupActivatePref() {
    	// Screens without an "activate" entry skip the setup entirely.
    	activatePreference = (EditTextPreference) findPreference("activate");
    	if (activatePreference == null) {
    		return;
    	}
		activatePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String code = (String) newValue;
			
				// On success the purchases are synced and the maps screen opens on the purchased
				// filter before this activity finishes; only the toast is posted to the UI thread.
				ActivateSDCard activateReq = new ActivateSDCard(new RestAPISuccessFailureListener() {
					@Override
					public void onRestAPIMethodCallSuccess(RestAPIMethod restAPIMethod) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(WelvavexPreferenceActivity.this, R.string.activation_successful, Toast.LENGTH_LONG).show();
							}
						});
						PurchaseManager.getInstance().syncPurchases(null);
						Intent intent = new Intent(WelvavexPreferenceActivity.this, OffTheGridMapsActivity.class);
						intent.putExtra("EXTRA_TAB_TYPE", OffTheGridMapsList.FILTER_PURCHASED);
						startActivity(intent);
						finish();
					}

					@Override
					public void onRestAPIMethodCallFailure(RestAPIMethod restAPIMethod, Exception e) {
						final String messageFinal;
						// Only a WelvavexException message is shown to the user; any other failure
						// shows the generic activation text.
						if (e instanceof WelvavexException) {
							messageFinal = e.getMessage();
						} else {
							messageFinal = getString(R.string.activation_failed);
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(WelvavexPreferenceActivity.this, messageFinal, Toast.LENGTH_LONG).show();
							}
						});
					}
				}, null);
				// The code is uppercased before it is sent. Returning false keeps the typed code
				// out of the stored preference.
				activateReq.setSdCode(code.toUpperCase());
				activateReq.execute();
				return false;
			}
		});
	}
	
	protected void setupLoginPrefs() {
		// loginPreference is dereferenced without a check, so the screen must have a "login"
		// entry; "register" is optional.
		loginPreference = findPreference("login");
		registerPreference = findPreference("register");
		updateLoginState();
		
		loginPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Logout needs confirmation through AlertDialogActivity; a positive result comes
				// back as DIALOG_LOGOUT in onActivityResult. Login passes this class name to
				// LoginManager.
				if (getLoginManager().isUserLoggedIn()) {
					showAlertDialog(Constants.Dialog.DIALOG_LOGOUT, R.string.logout, R.string.logout_confirmation, 
							R.string.yes, R.string.no);
				} else {
					getLoginManager().login(WelvavexPreferenceActivity.this, true, getClass().getName());	
				}
				return true;
			}
		});
		
		if (registerPreference == null) {
			return;
		}
		registerPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// A logged-in user is logged out on a background thread behind a progress dialog,
				// while register is started right away on the UI thread.
				if (getLoginManager().isUserLoggedIn()) {
					final ProgressDialog progress = new ProgressDialog(WelvavexPreferenceActivity.this, R.style.DefaultProgressDialogTheme);
					progress.setMessage(getString(R.string.logout_wait_msg));
					progress.show();
					new Thread() {
						@Override
						public void run() {
							getLoginManager().logout();
							progress.dismiss();
						}
					}.start();
				}
				getLoginManager().register(WelvavexPreferenceActivity.this);
				return true;
			}
		});
	}  

	protected void updateLoginState() {
		if (registerPreference != null) {
			// The register title is reset on every refresh; the entry is enabled only while logged
			// out.
			registerPreference.setTitle(R.string.register_pref_title);
		}
		if (getLoginManager().isUserLoggedIn()) {
			loginPreference.setTitle(R.string.logout_pref_title);
			loginPreference.setSummary(String.format(getString(
					R.string.logged_in_summary), getDisplayUsername()));
		    if (registerPreference != null) {
		        registerPreference.setEnabled(false);
		    }
		} else {
			loginPreference.setTitle(R.string.login_pref_title);
			loginPreference.setSummary(getString(R.string.logged_out_summary));
		    if (registerPreference != null) {
		        registerPreference.setEnabled(true);
		    }

		}
		// Facebook, Twitter and YouTube enabled states depend on login, so they are refreshed here
		// as well.
		updateSocialNetworkSummaries();
	}
	
	protected void setupDebugEasterEgg() {
		final Preference version = findPreference("version");
		if (version == null) {
			return;
		}
		version.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				debugTouchCount += 1;
				// From the fifth tap on, each tap sets forceDebug and shows the toast. Returning
				// false leaves the version entry's normal click handling in place.
				if (debugTouchCount >= 5) {
					ConfigurationManager.forceDebug.set(true);
					Toast.makeText(WelvavexPreferenceActivity.this, "Debug Enabled", Toast.LENGTH_SHORT).show();
				}
				return false;
			} 
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Both buttons of the Facebook dialog only dismiss it; in the Twitter dialog, yes runs
		// logoutTW first. Unknown ids return null.
		if (id == CONFIRM_FB_LOGOUT_DIALOG) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.facebook_logout_confirm);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();					
				}
			});	
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			return builder.create();

		} else if (id == CONFIRM_TW_LOGOUT_DIALOG) {
		  	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.twitter_logout_confirm);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					logoutTW();
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			return builder.create();
		}
		return null;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results are routed by request code; super is called afterwards in every case.
		if (requestCode == OutdoorsApplication.REQUEST_CODE_FACEBOOK) {
		    // handle Facebook login 
		    Session fbSession = Session.getActiveSession();
		    if (fbSession != null) {
		    	// The Facebook result is forwarded to the active session, which completes the
		    	// login started from the checkbox.
		    	fbSession.onActivityResult( WelvavexPreferenceActivity.this, requestCode, resultCode, intent);	    	
		    }
		} else if (requestCode == YOUTUBE) {
			updateYouTubeSummary();			
		} else if (requestCode == TWITTER) {
			updateTwitterSummary();
		}
		else if (requestCode == Constants.Dialog.ALERT_YOUTUBE_LOGIN_CHANGED) {
			// A positive answer to the YouTube reconnection prompt reopens the account list as if
			// it had been tapped.
			if (resultCode == Constants.Dialog.ALERT_RESULT_POS) {
				if (youTubePreference != null) {
					youTubePreference.onClick();
				}
			}
		}
		else if (requestCode == Constants.Dialog.DIALOG_LOGOUT) {
			if (resultCode == Constants.Dialog.ALERT_RESULT_POS) {
				final ProgressDialog progress = new ProgressDialog(this, R.style.DefaultProgressDialogTheme);
				progress.setMessage(getString(R.string.logout_wait_msg));
				progress.show();
				// Logout runs off the UI thread; the login state and weight display are then
				// refreshed on the UI thread, because the weight shown may change after logout.
				new Thread() {
					@Override
					public void run() {
						getLoginManager().logout();
						progress.dismiss();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateLoginState();
								if (weightPreference != null) {
									updateDisplayWeight(weightPreference);
								}
							}
						});
					}
				}.start();
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}	
	
	/**
	 * Each name in the common_resource array is looked up by reflection as an R.string field. A
	 * name with no such field leaves id at -1 and is skipped; otherwise the resolved text is added
	 * to ResourceManager under that name.
	 */
	protected void initCommonResources() {
		String[] common_resource = getResources().getStringArray(R.array.common_resource);
		for (int i = 0; i < common_resource.length; i++) {
			String resource = common_resource[i];
			int id = -1;
			try {
				id = R.string.class.getField(resource).getInt(R.string.class);
			} catch (Exception e) {
			}
			if (id != -1) {
				ResourceManager.addResource(resource, this.getString(id));
			} 
		}		
	}

	/**
	 * The dialog title shows the weight units from UnitFormatter. A stored weight of zero or less
	 * shows as empty text so the hint appears instead.
	 */
	protected void updateDisplayWeight(EditTextPreference weightPref) {

		UnitFormatter uf = new UnitFormatter();
		weightPref.getEditText().setHint(getString(R.string.enter_weight_hint));
		weightPref.setDialogTitle(getString(R.string.weight) + " (" + uf.getWeightUnits() + ")");

		String weightString = ConfigurationManager.weight.get();
		if (Double.parseDouble(weightString) > 0) {
			String text = uf.getFormattedWeightWithoutUnit(weightString);
			weightPref.getEditText().setText(text);	
			weightPref.setText(text);
		} else {
			weightPref.getEditText().setText("");
			weightPref.setText("");
		}
	}

	/**
	 * newValue is in display units. Metric accepts 0 to 1000 meters. For English, the bounds
	 * become round(0 m) = 0 and round(1000 m) = 3281 feet and are checked against the feet
	 * entered, while the stored value is always meters: 100 ft is stored as about 30.48 m.
	 */
	private void updateArrivalRadius(long newValue) {
		// Input equal to the shown value is ignored, so nothing is stored or announced.
		if (!String.valueOf(MathUtil.round(newValue, 0)).equals(displayedArrivalRadiusValue)) {

			String unitString = " " + getString(R.string.meters);
			boolean native_unit_is_metric = true;
			int min = 0, max = 1000;
			double arrivalRadius = newValue;
			native_unit_is_metric = !ConfigurationManager.unitSystem.get().equals("english");
			if (!native_unit_is_metric) {
				unitString = getString(R.string.feet);
				arrivalRadius = GeodeticUtil.convert(arrivalRadius, GeodeticUtil.feet, GeodeticUtil.meters);
				max = (int)Math.round(GeodeticUtil.convert(max, GeodeticUtil.meters, GeodeticUtil.feet));
				min = (int)Math.round(GeodeticUtil.convert(min, GeodeticUtil.meters, GeodeticUtil.feet));
			}
			if ((native_unit_is_metric && (arrivalRadius > max || arrivalRadius < min)) || (!native_unit_is_metric && (newValue > max || newValue < min))) {
				
					Toast.makeText(WelvavexPreferenceActivity.this,
							getString(R.string.arrival_radius_message)
							+ " " + min +" " + getString(R.string.and) + " " + max +" " +
							unitString,
							Toast.LENGTH_LONG).show();
					// Rejected input is replaced by the last accepted value.
					arrivalRadiusPreference.setText(displayedArrivalRadiusValue);

			} else {
				ConfigurationManager.arrivalRadius.set(arrivalRadius);
				displayedArrivalRadiusValue = String.valueOf(MathUtil.round(newValue, 0));
				// If the rounded value renders with a fraction, such as "100.0", everything from
				// the point on is cut, giving "100".
				if (displayedArrivalRadiusValue.indexOf('.') > -1) {
					displayedArrivalRadiusValue = displayedArrivalRadiusValue.substring(0, displayedArrivalRadiusValue.indexOf('.'));
				}
				arrivalRadiusPreference.setSummary(arrivalRadiusSummary + displayedArrivalRadiusValue + " (" + unitString + ")");
				arrivalRadiusPreference.setText(displayedArrivalRadiusValue);
				arrivalRadiusPreference.getEditText().setText(displayedArrivalRadiusValue);
			}
		}
	}

	/**
	 * Takes the stored value in meters and shows it in the user's units, e.g. 30.48 m in English
	 * units is 100 feet, shown as "100". Also resets displayedArrivalRadiusValue, which
	 * updateArrivalRadius compares against.
	 */
	private void updateDisplayArrivalRadius(double arrivalRadius) {
		
		boolean native_unit_is_metric = true;
		String unitString = getString(R.string.meters);
		native_unit_is_metric = !ConfigurationManager.unitSystem.get().equals("english");
		if (!native_unit_is_metric) {
			// convert to feet from meters...
			unitString = getString(R.string.feet);
			arrivalRadius = GeodeticUtil.convert(arrivalRadius, GeodeticUtil.meters, GeodeticUtil.feet);
		}
		
		displayedArrivalRadiusValue = String.valueOf(MathUtil.round(arrivalRadius, 0));
		if (displayedArrivalRadiusValue.indexOf('.') > -1) {
			displayedArrivalRadiusValue = displayedArrivalRadiusValue.substring(0, displayedArrivalRadiusValue.indexOf('.'));
		}
		arrivalRadiusPreference.setSummary(arrivalRadiusSummary + displayedArrivalRadiusValue + " (" + unitString + ")");
		arrivalRadiusPreference.setText(displayedArrivalRadiusValue);
		arrivalRadiusPreference.getEditText().setText(displayedArrivalRadiusValue);
	}	
	
	/**
	 * Same flow as updateArrivalRadius with limits of 1 to 1000 meters; in English these become 3
	 * and 3281 feet. Values below 3 meters (10 feet in English) need confirmation when
	 * promptForUpdateIfSetToOneMeter is true.
	 */
	private void updateUpdateDistance(long newValue, boolean promptForUpdateIfSetToOneMeter) {

		if (!String.valueOf(MathUtil.round(newValue, 0)).equals(displayedUpdateDistanceValue)) {
			String unitString = getString(R.string.meters);
			boolean native_unit_is_metric = true;
			int min = 1, max = 1000;
			int short_dist = 3;
			final double short_dist_metric = 3;
			final long newValueFinal = newValue;
			double updateDistance = newValue;
			native_unit_is_metric = !ConfigurationManager.unitSystem.get().equals("english");
			if (!native_unit_is_metric) {
				unitString = getString(R.string.feet);
				updateDistance = GeodeticUtil.convert(updateDistance, GeodeticUtil.feet, GeodeticUtil.meters);
				max = (int)Math.round(GeodeticUtil.convert(max, GeodeticUtil.meters, GeodeticUtil.feet));
				min = (int)Math.round(GeodeticUtil.convert(min, GeodeticUtil.meters, GeodeticUtil.feet));
				short_dist = (int)Math.round(GeodeticUtil.convert(short_dist_metric, GeodeticUtil.meters, GeodeticUtil.feet));
			}
			if ((native_unit_is_metric && (updateDistance > max || updateDistance < min)) || (!native_unit_is_metric && (newValue > max || newValue < min))) {
				
					Toast.makeText(WelvavexPreferenceActivity.this,
							getString(R.string.update_distance_message)
							+ " " + min +" " + getString(R.string.and) + " " + max +" " +
							unitString,
							Toast.LENGTH_LONG).show();
					updateDistancePreference.setText(displayedUpdateDistanceValue);

			} else if (promptForUpdateIfSetToOneMeter && ((native_unit_is_metric && updateDistance < short_dist_metric) || (!native_unit_is_metric && newValue < short_dist))) {
	            new AlertDialog.Builder(WelvavexPreferenceActivity.this)
	            			   .setMessage(getString(R.string.update_distance_warning, short_dist + " " + unitString))
	            			   .setPositiveButton(R.string.yes, 
	            			   													new DialogInterface.OnClickListener() {
	            			   		@Override
	            			   		public void onClick(DialogInterface dialog, int which) {
	            			   			updateUpdateDistance(newValueFinal, false);
	            			   		}
	            			   })
	            			   .setNegativeButton(R.string.no, 
	            			   													new DialogInterface.OnClickListener() {
	            			   		@Override
	            			   		public void onClick(DialogInterface dialog, int which) {
	            			   			dialog.dismiss();
	            			   		}
	            			   })
	            			   .show();
			} else {
				// The distance is stored in meters, converted first when it was entered in feet.
				ConfigurationManager.updateDistance.set(updateDistance);
				displayedUpdateDistanceValue = String.valueOf(MathUtil.round(newValue, 0));
				if (displayedUpdateDistanceValue.indexOf('.') > -1) {
					displayedUpdateDistanceValue = displayedUpdateDistanceValue.substring(0, displayedUpdateDistanceValue.indexOf('.'));
				}
				updateDistancePreference.setSummary(updateDistanceSummary + displayedUpdateDistanceValue + " (" + unitString + ")");
				updateDistancePreference.setText(displayedUpdateDistanceValue);
				updateDistancePreference.getEditText().setText(displayedUpdateDistanceValue);
			}
		}
	}	

	/**
	 * Converts the stored meters to feet for English units and caches the whole-number text used
	 * by updateUpdateDistance for comparison and restore.
	 */
	private void updateDisplayUpdateDistance(double updateDistance) {

		boolean native_unit_is_metric = true;
		String unitString = getString(R.string.meters);
		native_unit_is_metric = !ConfigurationManager.unitSystem.get().equals("english");
		if (!native_unit_is_metric) {
			unitString = getString(R.string.feet);
			updateDistance = GeodeticUtil.convert(updateDistance, GeodeticUtil.meters, GeodeticUtil.feet);
		}
		
		displayedUpdateDistanceValue = String.valueOf(MathUtil.round(updateDistance, 0));
		if (displayedUpdateDistanceValue.indexOf('.') > -1) {
			displayedUpdateDistanceValue = displayedUpdateDistanceValue.substring(0, displayedUpdateDistanceValue.indexOf('.'));
		}
		updateDistancePreference.setSummary(updateDistanceSummary + " " + displayedUpdateDistanceValue + " (" + unitString + ")");
		updateDistancePreference.setText(displayedUpdateDistanceValue);
		updateDistancePreference.getEditText().setText(displayedUpdateDistanceValue);
	}	
	
	private void updateSocialNetworkSummaries() {
		updateFacebookSummary();		
		updateTwitterSummary();
		updateYouTubeSummary();
	}	
	
	private void updateFacebookSummary() {
		if (facebookCheckbox != null) {
			// The checkbox is enabled only when logged in. Checked state and summary
			// follow the Facebook login.
			facebookCheckbox.setEnabled(getLoginManager().isUserLoggedIn());
			boolean loggedInToFacebook = getOutdoorsApplication().isLoggedInToFacebook();
			facebookCheckbox.setChecked(loggedInToFacebook);
			facebookCheckbox.setSummary(getString(R.string.facebook) + ": " +
					getString((loggedInToFacebook)?R.string.on:R.string.off));
		}
	}
	
	/**
	 * The checkbox follows ConfigurationManager.twitterSetup and is enabled only when the user is
	 * logged in and the application reports its social networks as updated.
	 */
	private void updateTwitterSummary() {
		if (twitterCheckbox != null) {
			twitterCheckbox.setSummary(getString(R.string.twitter) + ": " +
					getString((ConfigurationManager.twitterSetup.get())?R.string.on:R.string.off));
			twitterCheckbox.setChecked(ConfigurationManager.twitterSetup.get());
			twitterCheckbox.setEnabled(getLoginManager().isUserLoggedIn() && 
					((WelvavexBaseApplication)this.getApplication()).socialNetworksUpdated());		
		}
	}
	
	private void updateYouTubeSummary() {
		if (youTubePreference != null) {
			// An empty or blank selection shows as "off"; the entry is usable only while logged
			// in.
			String selectedYouTubeAccnt = ConfigurationManager.selectedYouTubeAccnt.get().trim();
			youTubePreference.setSummary(getString(R.string.youtube) + ": " +
					((selectedYouTubeAccnt.length() <= 0)?getString(R.string.off):selectedYouTubeAccnt));	
			youTubePreference.setEnabled(getLoginManager().isUserLoggedIn());
		}
	}	
	
	/**
	 * Each legacy YouTube field that is set is cleared. The reconnection prompt appears only when
	 * all three were set, and a positive answer reopens the account list through onActivityResult.
	 */
	protected void startConditionalYouTubeResetAndReconnection() {

		boolean ytdUsernameSet = ConfigurationManager.youtubeUserName.get().trim().length() > 0;
		boolean ytdPasswordSet = ConfigurationManager.youtubePassword.get().trim().length() > 0;
		boolean ytdAccntConnected = ConfigurationManager.uploadToYoutube.get();
			
		Log.i("CH", "ytdUsernameSet = " + ytdUsernameSet + " - ytdPasswordSet = " + ytdPasswordSet + " - ytdAccntConnected = " + ytdAccntConnected);
		if (ytdUsernameSet) {
			ConfigurationManager.youtubeUserName.set("");
		}		
		if (ytdPasswordSet) {
			ConfigurationManager.youtubePassword.set("");
		}
		if (ytdAccntConnected) {
			ConfigurationManager.uploadToYoutube.set(false);
		}
		if (ytdUsernameSet && ytdPasswordSet && ytdAccntConnected) {
			showAlertDialog(Constants.Dialog.ALERT_YOUTUBE_LOGIN_CHANGED, R.string.youtube, 
					R.string.youtube_connection_changed_msg, R.string.yes, R.string.no);
		}
	}
	
	/**
	 * The title and button labels are passed as resource ids, the message as resolved text.
	 * AlertDialogActivity's result returns to onActivityResult under requestId.
	 */
	protected void showAlertDialog(int requestId, int titleResId, int messageResId, 
			int positiveBtnTxtId, int negativeBtnTxtId) {
		Intent intent = new Intent(this, AlertDialogActivity.class);					
		intent.putExtra("title", titleResId);
		intent.putExtra("messageText", getString(messageResId));
		intent.putExtra("pos", positiveBtnTxtId);
		intent.putExtra("neg", negativeBtnTxtId);
		
		startActivityForResult(intent, requestId);
	}	
	
	protected void clearMapCache() {

        final MapPackManager mapPackManager = ((OutdoorsApplication)getApplication()).getMapPackManager();

        // With no map pack manager, an SD card error is shown instead. Otherwise the automatic
        // cache is cleared on a background thread, and the confirmation toast is posted to the UI
        // thread.
        if (mapPackManager != null) {            
            final ProgressDialog progress = new ProgressDialog(WelvavexPreferenceActivity.this, R.style.DefaultProgressDialogTheme);
            progress.setMessage(getString(R.string.loading));
            progress.show();
            new Thread() {
                @Override
                public void run() {
                    mapPackManager.clearAutomaticCache();
                    progress.dismiss();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(WelvavexPreferenceActivity.this, R.string.maps_cache_deleted, Toast.LENGTH_LONG).show();
                        }
                    });	
                }
            }.start();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(WelvavexPreferenceActivity.this, R.string.error_no_sd_card, Toast.LENGTH_LONG).show();					   
                }
            });
		}			
	}	

	public void logoutTW() {	
		// Does nothing unless Twitter is connected. On success the stored Twitter flag and
		// credentials are cleared and the checkbox is refreshed on the UI thread; on failure the
		// exception message is shown.
		if (ConfigurationManager.twitterSetup.get()) {			
			DisconnectSocialNetwork disconnectSN = 
					new DisconnectSocialNetwork(new RestAPISuccessFailureListener() {
				@Override
				public void onRestAPIMethodCallSuccess(final RestAPIMethod restAPIMethod) {
					
					ConfigurationManager.twitterSetup.set(false);
					ConfigurationManager.twitterUsername.set("");
					ConfigurationManager.twitterPassword.set(""); 
							
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(WelvavexPreferenceActivity.this, R.string.twitter_logout_success, Toast.LENGTH_LONG).show();
							updateTwitterSummary();
							twitterCheckbox.setChecked(false);
						}
					});							
				}

				@Override
				public void onRestAPIMethodCallFailure(final RestAPIMethod restAPIMethod, final Exception exception) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(WelvavexPreferenceActivity.this,
									exception.getMessage(), Toast.LENGTH_LONG).show();
						}
					});
				}}, "Twitter");
			disconnectSN.execute(true);
		}
	}
	
	/**
	 * Subclasses can return false to skip the analytics start and stop reports in onStart and
	 * onStop.
	 */
	protected boolean automaticallyTrackThisActivity() {
		return true;
	}

}
