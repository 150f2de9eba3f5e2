/*
 * Checks navigation driven by simulated GPS fixes. Going to a single waypoint shows its distance
 * and ends on arrival, and a route advances point by point with an arrival toast. A closed
 * five-corner route reports its area. Each call to at delivers one fix and idles the main looper,
 * so every check sees the state after that fix is handled. Navigators are process-wide, so stop
 * ends any navigation after each test.
 */
package com.welvavex.mobile.android.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.outdoors.gpsapp.TripField;
import com.welvavex.outdoors.gpsapp.TripFieldManager;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.RoutePoint;
import com.welvavex.outdoors.gpsapp.navigating.RouteNavigator;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** Go to a waypoint or along a route until the GPS fixes arrive there. */
@RunWith(RobolectricTestRunner.class)
public class NavigateTest {

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Set by the two GPS tests through gpsOn; the area test delivers no fixes and leaves it unset.
	 */
	private ShadowLocationManager gps;

	@After
	public void stop() {
		OutdoorsApplication.stopNavigating(app); // the navigators are process-wide
	}

	@Test
	public void goingToAWaypointShowsItsDistanceAndEndsOnArrival() {
		gps = RecordTripTest.gpsOn();
		PointOfInterest camp = new PointOfInterest(39.7500, -104.9903);
		camp.setName("Camp");
		OutdoorsApplication.setCurrentWaypointLocation(app, camp);
		// Setting the waypoint stores its name under the pref_cwp_name preference, and arrival
		// removes it again, as the last check of this test shows.
		assertEquals("Camp", PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.pref_cwp_name), null));

		at(39.7400, -104.9903); // about 1.1 km south of it
		TripField distance = TripFieldManager.getFieldById(TripFieldManager.DIST_NEXT_POINT_ID);
		// 0.01 degrees of latitude is about 1.11 km, and 1.11 / 1.609 gives 0.69 miles, shown to
		// two decimals.
		assertEquals("0.69 mi", distance.getValue()); // the default units
		assertTrue(OutdoorsApplication.isNavigatingToPoint());

		at(39.7499, -104.9903); // 11 m off: arrived
		assertFalse(OutdoorsApplication.isNavigating());
		assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.pref_cwp_name), null));
	}

	@Test
	public void aRouteMovesOnToItsNextPointWhenOneIsReachedAndEndsAfterTheLast() {
		gps = RecordTripTest.gpsOn();
		Route route = new Route();
		RoutePoint first = point("Trailhead", 39.7400);
		RoutePoint second = point("Saddle", 39.7500);
		route.addRoutePoint(first);
		route.addRoutePoint(second);
		OutdoorsApplication.startNavigatingRoute(app, route, true, RouteNavigator.MODE_BEGINNING); // from its beginning

		// This fix lies 0.005 degrees (about 550 m) south of Trailhead, so the navigator still
		// heads for the first point.
		at(39.7350, -104.9903);
		assertSame(first, OutdoorsApplication.getNavigatingRoutePoint());
		// A fix right on Trailhead counts as arrival. The navigator moves on to Saddle and shows a
		// toast with the reached point's name.
		at(39.7400, -104.9903);
		assertSame(second, OutdoorsApplication.getNavigatingRoutePoint());
		assertEquals(app.getString(R.string.you_have_arrived_at) + " Trailhead", ShadowToast.getTextOfLatestToast());
		// Reaching the last point ends navigation altogether.
		at(39.7500, -104.9903);
		assertFalse(OutdoorsApplication.isNavigating());
	}

	@Test
	public void aClosedRouteAroundAFieldReportsTheFieldsWholeArea() {
		Route field = new Route();
		// Five corners, the last one repeating the first, close the route around a rectangle 0.01
		// degrees on each side.
		double[][] corners = {{39.74, -104.99}, {39.75, -104.99}, {39.75, -104.98}, {39.74, -104.98}, {39.74, -104.99}};
		for (double[] corner : corners) {
			RoutePoint point = point("Corner", corner[0]);
			point.setLongitude(corner[1]);
			field.addRoutePoint(point);
		}
		assertTrue(field.isClosed());
		double side = GeodeticUtil.getDistance(new GeodeticCoordinate(39.74, -104.99), new GeodeticCoordinate(39.75, -104.99));
		double other = GeodeticUtil.getDistance(new GeodeticCoordinate(39.75, -104.99), new GeodeticCoordinate(39.75, -104.98));
		// The expected area is the product of the two sides, about 1112 m by 855 m, or roughly
		// 950,000 m². It must match within 1 percent.
		assertEquals(side * other, field.getAreaInSquareMeters(), side * other * 0.01);
	}

	/**
	 * The points differ only in name and latitude, and all share longitude -104.9903. The area
	 * test overwrites the longitude for each corner.
	 */
	private static RoutePoint point(String name, double latitude) {
		RoutePoint point = new RoutePoint();
		point.setName(name);
		point.setLatitude(latitude);
		point.setLongitude(-104.9903);
		return point;
	}

	/**
	 * idleFor moves the looper clock on by 60 s, so delayed tasks due within that span also run
	 * before the next check.
	 */
	private void at(double latitude, double longitude) {
		gps.simulateLocation(RecordTripTest.fix(latitude, longitude));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
	}
}
