/*
 * Builds the map activity, lays its map view out at 480 by 800 pixels, and checks that the
 * projection maps a point to pixels and back, and that zooming in and out moves exactly one level
 * each way. The view is measured and laid out by hand so the projection has a known size; the zoom
 * steps run with the main looper advanced, so they finish before the zoom level is read.
 */
package com.welvavex.mobile.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;

import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.outdoors.backpacker.tools.MapActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.Projection;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelvavexMapViewTest {

	@Test
	public void mapOfTheMapToolProjectsBothWaysAndZoomsInAndOut() {
		// the basic permissions, as the user grants them at the first start
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
		WelvavexMapView mapView = (WelvavexMapView) activity.findViewById(R.id.map_view);
		// A fixed 480 by 800 size puts the view's middle at (240, 400), the values the pixel check
		// compares against.
		mapView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		mapView.layout(0, 0, 480, 800);
		mapView.getController().setZoom(12.0);
		mapView.getController().setCenter(new GeoPoint(39.7392, -104.9903));

		// a point north-east of the centre lies right of and above the middle of the view
		Projection projection = mapView.getProjection();
		// The point is about 0.011 degrees north and 0.010 degrees east of the centre; east gives
		// a larger x, and north a smaller y, since screen y grows downward.
		Point pixel = projection.toPixels(new GeoPoint(39.75, -104.98), null);
		assertTrue(pixel.x > 240 && pixel.y < 400);
		// Converting the pixel back must return the same point to within 1e-3 degrees.
		IGeoPoint back = projection.fromPixels(pixel.x, pixel.y);
		assertEquals(39.75, back.getLatitude(), 1e-3);
		assertEquals(-104.98, back.getLongitude(), 1e-3);

		assertTrue(mapView.zoomIn());
		// Two seconds of looper time let the zoom finish before the level is read; the zoom-out
		// step below waits the same way.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(13, mapView.getZoomLevel());
		assertTrue(mapView.zoomOut());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(12, mapView.getZoomLevel());
	}
}
