/*
 * Splash screen that relies on the shared splash activity for its behaviour and looks up the
 * version label once the base setup has run.
 */
package com.welvavex.outdoors.backpacker.android;

import android.os.Bundle;
import android.widget.TextView;

import com.welvavex.mobile.android.SplashActivity;
import com.welvavex.mobile.backpackerlib.R;

public class BackpackerSplashActivity extends SplashActivity {

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);

		TextView version = (TextView) findViewById(R.id.versionInfo);
	}

}
