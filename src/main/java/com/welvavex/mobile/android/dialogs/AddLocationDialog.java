package com.welvavex.mobile.android.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import com.welvavex.mobile.android.locations.UserLocation;
import com.welvavex.mobile.android.locations.UserLocationManager;

/**
 * 
 * A dialog that will add a location to location manager
 * 
 */
public class AddLocationDialog extends ForwardGeocodingDialog {

	/** The location manager */
	private UserLocationManager locationManager;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public AddLocationDialog(Context context) {
		super(context);
	}
	
	/**
	 * Constructor
	 * 
	 * @param context
	 * @param theme
	 */
	public AddLocationDialog(Context context, int theme) {
		super(context, theme);
	}
	
	/**
	 * Constructor
	 * 
	 * @param context
	 * @param cancelable
	 * @param cancelListener
	 */
	public AddLocationDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	/*
	 * @see com.welvavex.mobile.android.dialogs.ForwardGeocodingDialog#returnResult(java.lang.String, double, double, java.lang.String)
	 */
	@Override
	protected void returnResult(String formattedAddress, double latitude, double longitude, String timeZoneName) {
		// A null address means there is no result, so nothing is added.
		if (formattedAddress != null) {
			// setLocationManager must have been called before a result arrives. Otherwise this
			// throws NullPointerException.
			locationManager.addLocation(new UserLocation(formattedAddress, latitude, longitude, timeZoneName));
		}
	}

	/**
	 * This is the target for every accepted geocoding result. It must be set before the dialog can
	 * return one.
	 */
	public void setLocationManager(UserLocationManager locationManager) {
		this.locationManager = locationManager;
	}
}
