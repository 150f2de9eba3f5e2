/*
 * Wraps a SQLite-backed store for adding, deleting and listing user locations, and keeps the
 * chosen location's id in default shared preferences under pref_location_id. Reading the preferred
 * location falls back to id 0 when the stored id no longer resolves.
 */
package com.welvavex.mobile.android.locations;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.android.AndroidPlatformProvider;

import java.util.ArrayList;

public class UserLocationManager
{
	private SQLiteLocationManager sqliteLocationManager;

	public UserLocationManager(Context context)
	{
		sqliteLocationManager = new SQLiteLocationManager(context);
	}

	public void addLocation(UserLocation item)
	{	
		sqliteLocationManager.saveLocation(item);
	}
	
	public void deleteLocation(long id)
	{
		sqliteLocationManager.deleteLocation(id);
	}
	
	public ArrayList <UserLocation> getPreferredLocations()
	{
		return sqliteLocationManager.getLocations(); 
	}
	
	public Cursor getLocationsCursor()
	{
		return sqliteLocationManager.getLocationsCursor(); 
	}
	
	/**
	 * Looks up the stored id (0 if unset) in the SQLite store. If that finds nothing and the id is
	 * not 0, it loads id 0 instead and writes 0 back, so later calls skip the failed lookup.
	 * Example: stored id 7 was deleted, so the result is location 0 and the preference becomes 0.
	 */
	public UserLocation getPreferredLocation()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( ((AndroidPlatformProvider) Application.getPlatformProvider()).getContext() );
		long id = prefs.getLong("pref_location_id", 0l);
		UserLocation location = sqliteLocationManager.getLocation(id);
		if (location == null && id != 0l)
		{
			// Location deleted prefer the default
			location = sqliteLocationManager.getLocation(0l);
			SharedPreferences.Editor editor =  prefs.edit();
			editor.putLong("pref_location_id", 0l);
			editor.commit();
		}
		return location;
	}
	
	public void setPreferredLocation(long id)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences( ((AndroidPlatformProvider) Application.getPlatformProvider()).getContext() ).edit();
		editor.putLong("pref_location_id", id);
		editor.commit();
	}
	
	/**
	 * A null location stores -1, which getPreferredLocation then handles like a deleted id,
	 * falling back to 0 unless a location with id -1 exists.
	 */
	public void setPreferredLocation(UserLocation location)
	{
		setPreferredLocation(location == null ? -1
				: location.getId());
	}
	
}
