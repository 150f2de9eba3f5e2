/*
 * Compass screen that runs the base compass setup in onCreate and then calls its own
 * updateCurrTrip.
 */
package com.welvavex.outdoors.tnm.tools;

import android.os.Bundle;

import com.welvavex.outdoors.backpacker.tools.CompassActivity;

public class CompassTNPActivity extends CompassActivity {
	private void updateCurrTrip() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		updateCurrTrip();
	}
}
