/*
 * Builds the map activity with storage and location permissions granted, types a latitude and
 * longitude pair into the search box, and checks that the map centre moves to that point once the
 * main looper has run.
 */
package com.welvavex.mobile.android.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.widget.EditText;

import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.outdoors.backpacker.tools.MapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The map's search box: typed coordinates are gone to at once; place names go to GeoNames (see WebServiceTest). */
@RunWith(RobolectricTestRunner.class)
public class MapSearchTest {

	@Test
	public void typedCoordinatesCenterTheMapThere() {
		// Granted before the activity is built, because setup runs its creation, which is when the
		// permissions are checked.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
		WelvavexMapView mapView = (WelvavexMapView) activity.findViewById(R.id.map_view);
		EditText text = (EditText) activity.findViewById(R.id.searchEditText);
		mapView.getController().setZoom(14.0);
		// Latitude first, then longitude, separated by a space.
		text.setText("40.015 -105.27");
		mapView.buttonSearchClicked(text);
		// The move to the typed point is not done when the search call returns, so the main looper
		// runs its pending work first.
		shadowOf(Looper.getMainLooper()).idle();

		IGeoPoint center = mapView.getMapCenter();
		// A tolerance of 1e-3 degrees allows for rounding in the map's projection.
		assertEquals(40.015, center.getLatitude(), 1e-3);
		assertEquals(-105.27, center.getLongitude(), 1e-3);
	}
}
