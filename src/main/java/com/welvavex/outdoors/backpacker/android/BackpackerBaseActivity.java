/*
 * Abstract base for this app's tracking activities that adds a typed accessor for the application
 * object.
 */
package com.welvavex.outdoors.backpacker.android;

import android.content.ServiceConnection;

import com.welvavex.mobile.android.TrackingBaseActivity;

public abstract class BackpackerBaseActivity extends TrackingBaseActivity implements ServiceConnection {

	protected BackpackerApplication getBackpackerApplication() {
		
		// Throws ClassCastException if the running application object is not a
		// BackpackerApplication.
		return (BackpackerApplication) getApplication();
	}
}
