/*
 * Settings screen built on SettingsActivity that adds help and about links, team-tracking options
 * and an accuracy threshold. The team-tracking options are removed entirely when teams are
 * disabled. The accuracy threshold is entered in the display distance unit, kept in meters and
 * redrawn when the unit system changes. Login opens LoginTNPActivity with request code 60, and its
 * outcome is passed back to this screen's caller. Changes to the three team-tracking keys refresh
 * their summaries, and all other keys are handled by the base class.
 */
package com.welvavex.outdoors.tnm.tools;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.HelpActivity;
import com.welvavex.mobile.android.TimeLengthPicker;
import com.welvavex.mobile.android.TimeLengthPickerNever;
import com.welvavex.mobile.android.locations.TeamTrackingService;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.outdoors.backpacker.android.SettingsActivity;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;
import com.welvavex.outdoors.tnm.login.LoginTNPActivity;

public class SettingsTNPActivity extends SettingsActivity {

  /**
   * Used by the anonymous click listeners to build intents.
   */
  private Context context = null;

  private Preference aboutPreference = null;
  private Preference helpPreference = null;
  
  /**
   * Request code for the login screen; it is also returned as this activity's own result after a
   * successful login.
   */
  private static final int REQUEST_CODE = 60;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    context = this;

    setupHelpPrefs();
    setupOtherPrefs();
    setupTeamSettings();
    setupAccuracyThresholdPref();
  }
  
  @Override
  protected void updateLoginState() {
    if (getLoginManager().isUserLoggedIn()) {
      loginPreference.setTitle(R.string.logout_pref_title);
      // The logged-in summary is a format string filled with the displayed username.
      loginPreference.setSummary(String.format(getString(R.string.logged_in_summary), getDisplayUsername()));
    } else {
      loginPreference.setTitle(R.string.login_pref_title);
      loginPreference.setSummary(getString(R.string.logged_out_summary));
    }
  }
  
  private void startLoginScreen() {
    Intent loginIntent = new Intent(this, LoginTNPActivity.class);
    startActivityForResult(loginIntent, REQUEST_CODE);
  }

  @Override
  protected void onUnitSystemChange() {
    super.onUnitSystemChange();
    // Passing nulls reloads the preference and redraws the stored meter value in the new units
    // without converting it again.
    updateAccuracyThresholdInfo(null,null);
  }

  private void setupAccuracyThresholdPref() {
    final EditTextPreference accuracyThresholdEditTextPref = (EditTextPreference)findPreference("accuracy_threshold");
    // Returning false stops the framework from saving the raw entry; updateAccuracyThresholdInfo
    // saves the converted value itself.
    accuracyThresholdEditTextPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        updateAccuracyThresholdInfo(accuracyThresholdEditTextPref, newValue);
        return false;
      }
    });
    // Fills the summary from the stored value at start-up.
    updateAccuracyThresholdInfo(accuracyThresholdEditTextPref, null);

  }
  
  /**
   * Converts the accuracy threshold from the display distance units to meters,
   * stores it and shows it in the preference summary.
   * 
   * @return false if the preference is missing or the value is not positive, otherwise true
   */
  private boolean updateAccuracyThresholdInfo(EditTextPreference eTP, Object o) {
    UnitFormatter unitFormatter = new UnitFormatter();
    String valueUnit = unitFormatter.getShortDistanceUnits();
    if (eTP == null) {
      eTP = (EditTextPreference)(findPreference("accuracy_threshold"));
      if (eTP == null) {
        return false;
      }
    }
    eTP.setDialogTitle(getString(com.welvavex.outdoors.tnm.android.R.string.accuracy_threshold) + " (" + valueUnit + ")");
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // A newly entered value takes precedence; with none, the stored one is shown.
    String value = (o != null? (String)o:prefs.getString("accuracy_threshold", null));
    if ((value != null) && (value.length()>0)) {
      try {
        double valueAsDouble = Double.parseDouble(value);
        // The negated comparison rejects zero and negative numbers, and NaN as well, leaving the
        // preference untouched.
        if (!(valueAsDouble>0.0)) {
          return false;
        }
        if ((o != null) && !(GeodeticUtil.meters.equals(valueUnit))) {
          // The stored value is in meters whatever the display unit is; only an entered value
          // is in the display unit.
          valueAsDouble = GeodeticUtil.convert(valueAsDouble, valueUnit, GeodeticUtil.meters);
        }
        // Stored as the text of the meter value. For example, 30 entered with feet shown is kept
        // as its meter equivalent, about 9.14.
        prefs.edit().putString("accuracy_threshold", String.valueOf(valueAsDouble)).apply();
        eTP.setSummary(getString(com.welvavex.outdoors.tnm.android.R.string.accuracy_threshold_set_summnary, unitFormatter.getDisplayDistanceValue(valueAsDouble)));
      } catch (NumberFormatException e) {
        // Not a number; the summary is left unchanged.
      }
    } else {
      // An empty or missing value removes the key and restores the default summary.
      prefs.edit().remove("accuracy_threshold").apply();
      eTP.setSummary(com.welvavex.outdoors.tnm.android.R.string.accuracy_threshold_summnary);
    }
    return true;
  }
  private void updateAccuracyThresholdSummary() {
    EditTextPreference eTP = (EditTextPreference)(findPreference("accuracy_threshold"));
    return;
  }
  
  private void setupTeamSettings() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // With teams disabled, the whole "team_settings" group is taken off the screen, so its
    // preferences cannot be found later.
    if (prefs.getBoolean("teams_enable", false)) {
      updateLocationUpdatesIntervalPref();
      updateInactivityTimeoutSummary();
      updateBackgroundTimeoutSummary();
    } else
      getPreferenceScreen().removePreference(findPreference("team_settings"));
  }
  
  private void updateLocationUpdatesIntervalPref() {
    ListPreference pref = (ListPreference)findPreference("send_my_location_interval_in_secs");
    // The summary shows the chosen list entry, and the tracking service is told to pick up the
    // interval; this also runs on each change of the key.
    pref.setSummary(getString(com.welvavex.outdoors.tnm.android.R.string.location_updates_summary_on, pref.getEntry()));
    TeamTrackingService.updateLocationInterval();
  }
  
  private void updateBackgroundTimeoutSummary() {
    // This preference is the "never"-capable picker variant, read through the common
    // TimeLengthPicker type.
    TimeLengthPicker pref = (TimeLengthPickerNever)findPreference("background_timeout_in_secs");
    pref.setSummary(getString(com.welvavex.outdoors.tnm.android.R.string.team_tracking_background_updates_summary) + " " + pref.getDisplayString());
  }
  
  private void updateInactivityTimeoutSummary() {
    TimeLengthPicker pref = (TimeLengthPicker)findPreference("inactivity_timeout_in_secs");
    pref.setSummary(getString(com.welvavex.outdoors.tnm.android.R.string.team_tracking_inactivity_timeout_summary) + " " + pref.getDisplayString());
  }

  private void setupHelpPrefs() {
    helpPreference = findPreference("help");
    helpPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(Preference preference) {
        Intent helpIntent = new Intent(context, HelpActivity.class);
        startActivity(helpIntent);
        return true;
      }

    });
  }

  private void setupOtherPrefs() {
    aboutPreference = findPreference("about");
    aboutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(Preference preference) {
        Intent aboutIntent = new Intent(context, AboutTNPActivity.class);
        startActivity(aboutIntent);
        return true;
      }

    });
  }

  @Override
  public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
    // Only the first back-key event, not auto-repeats, closes the screen with RESULT_OK.
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
      setResult(RESULT_OK);
      finish();
    }
    return false;
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    if (requestCode == REQUEST_CODE) {
      // A successful login is reported as REQUEST_CODE (60), and any other login result is passed
      // on unchanged; either way the screen closes.
      setResult(resultCode==RESULT_OK?REQUEST_CODE:resultCode);
      finish();
    } else if (requestCode == Constants.Dialog.DIALOG_LOGOUT) {
      // The base class handles the logout dialog result first.
      super.onActivityResult(requestCode, resultCode, intent);
      // Result code 2 asks for the login screen
      if (resultCode == 2)
        startLoginScreen();
    } else {
      super.onActivityResult(requestCode, resultCode, intent);
    }
  }

  @Override
  public void onSharedPreferenceChanged(
      SharedPreferences sharedPreferences, String key) {
    // Each of the three team-tracking keys refreshes only its own summary and does not reach the
    // base handler.
    if (key.equals("inactivity_timeout_in_secs")) {
      updateInactivityTimeoutSummary();
    } else if (key.equals("background_timeout_in_secs")) {
      updateBackgroundTimeoutSummary();
    } else if (key.equals("send_my_location_interval_in_secs")) {
      updateLocationUpdatesIntervalPref();
    } else {
      super.onSharedPreferenceChanged(sharedPreferences, key);
    }
  }
  
}
