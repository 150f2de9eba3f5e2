/*
 * Saves one hiking trip through TripManager and opens MyTripsActivity. Checks that the list shows
 * just that trip by name and that the team filter is hidden. Then taps the row and follows the
 * started intent into TNPTripReviewActivity, which must show the same name. Both waits idle the
 * main looper in 50 ms steps for up to ten seconds, since the results appear only after the looper
 * runs.
 */
package com.welvavex.outdoors.tnm.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.tnm.tools.MyTripsActivity;
import com.welvavex.outdoors.tnm.tools.TNPTripReviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyTripsTnpTest {

	@Test
	public void aSavedProjectIsListedAndOpensInItsReview() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		Trip trip = new Trip(ActivityManager.getActivityById(ActivityManager.HIKING_ID));
		trip.setName("Survey north ridge");
		TripManager.getInstance().saveTrip(trip);

		MyTripsActivity activity = Robolectric.buildActivity(MyTripsActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.trip_list_container);
		// A count of one holds only if the store had no trip before this save.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Survey north ridge", ((TextView) row.findViewById(R.id.tripName)).getText().toString());
		// no teams without the account's team feature: the filter spinner stays hidden
		assertEquals(View.GONE, activity.findViewById(R.id.team_select_spinner).getVisibility());

		row.performClick();
		Intent opened = null;
		// (the login prompt of a signed-out user was started first)
		for (long end = System.currentTimeMillis() + 10000; opened == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			// Other started activities, such as the login prompt, are read and dropped; the loop
			// stops at the first intent for TNPTripReviewActivity.
			opened = next != null && next.getComponent().getClassName().equals(TNPTripReviewActivity.class.getName()) ? next : null;
		}
		assertNotNull(opened);
		// The review is told which trip to load by id, the id the trip carries after saveTrip.
		assertEquals(trip.getId(), opened.getIntExtra("tripId", -1));

		// the review loads the project from the store and shows its summary
		TNPTripReviewActivity review = Robolectric.buildActivity(TNPTripReviewActivity.class, opened).setup().get();
		TextView name = null;
		for (long end = System.currentTimeMillis() + 10000; name == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			// The view is looked up again on each pass until the review has put its summary on
			// screen.
			name = (TextView) review.findViewById(R.id.tripName);
		}
		assertNotNull(name);
		assertEquals("Survey north ridge", name.getText().toString());
	}
}
