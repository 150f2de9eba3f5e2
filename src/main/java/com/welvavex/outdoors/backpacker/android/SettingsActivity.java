/*
 * Builds the preferences screen. It requests the progress and right-icon window features, takes
 * the settings object from the application, and inflates the preference tree from a resource. It
 * then runs the setup steps in a fixed order, and the cache-clear hook can only be found after
 * that inflation.
 */
package com.welvavex.outdoors.backpacker.android;

import android.os.Bundle;
import android.preference.Preference;
import android.view.Window;

import com.welvavex.mobile.android.WelvavexPreferenceActivity;
import com.welvavex.mobile.backpackerlib.R;

public class SettingsActivity extends WelvavexPreferenceActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before any content is added, so all three calls come
		// ahead of super.onCreate.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_RIGHT_ICON);
		super.onCreate(savedInstanceState);
		settings = getOutdoorsApplication().getSettings();
		addPreferencesFromResource(R.layout.settings);
		setInitialValues();
		loadPreferences();
		setupLoginPrefs();
		setupActivatePref();
	}

	/**
	 * Cache clear option
	 */
	protected void setInitialValues()
	{

		// findPreference gives null when the inflated resource has no "cacheClear" key, so the
		// listener is attached only when that entry exists. Returning true marks the click as
		// handled.
		Preference cacheClearPreference = findPreference("cacheClear");
		if (cacheClearPreference != null)
		{
			cacheClearPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference p)
				{
					clearMapCache();
					return true;
				}
			});
		}
	}

}
