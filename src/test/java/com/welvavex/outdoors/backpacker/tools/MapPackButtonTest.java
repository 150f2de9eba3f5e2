/*
 * Builds the active trip screen with storage and location permissions granted, clears the intents
 * recorded during setup, clicks the map pack button and checks that the next started intent
 * targets the region select screen.
 */
package com.welvavex.outdoors.backpacker.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.outdoors.backpacker.map.MapPackRegionSelectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The trip details' map pack button (android:onClick="createMapPack") on the active trip tool. */
@RunWith(RobolectricTestRunner.class)
public class MapPackButtonTest {

	@Test
	public void theMapPackButtonOfTheActiveTripOpensTheRegionSelect() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		ActiveTripActivity activity = Robolectric.buildActivity(ActiveTripActivity.class).setup().get();
		// Only the intent the click starts is left to read afterwards.
		shadowOf(activity).clearNextStartedActivities();

		// performClick runs the handler the layout's android:onClick names.
		activity.findViewById(R.id.map_pack_button).performClick();

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MapPackRegionSelectActivity.class.getName(), started.getComponent().getClassName());
	}
}
