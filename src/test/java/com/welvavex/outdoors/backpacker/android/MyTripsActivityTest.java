/*
 * Saves a trip, shows it in the trip list, opens it and deletes it. The list is measured and laid
 * out so its adapter can produce the row, and since opening and deleting finish on worker threads,
 * each step polls the main looper for up to 10 seconds before asserting.
 */
package com.welvavex.outdoors.backpacker.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.fragments.MyTripListFragment;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyTripsActivityTest {

	@Test
	public void aSavedTripIsListedOpensInTheReviewAndIsDeleted() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		Trip trip = new Trip(ActivityManager.getActivityById(ActivityManager.HIKING_ID));
		trip.setName("Mesa trail");
		TripManager.getInstance().saveTrip(trip);

		MyTripsActivity activity = Robolectric.buildActivity(MyTripsActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.trip_list_container);
		// Gives the list an exact 480 by 800 size and lays it out as a screen would.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Mesa trail", ((TextView) row.findViewById(R.id.tripName)).getText().toString());

		// a tap opens the trip's review screen (the trip is read on a worker thread)
		row.performClick();
		Intent opened = null;
		// Polls every 50 ms, idling the main looper so work posted back from the worker thread
		// runs, until the review screen is started or 10 seconds pass.
		for (long end = System.currentTimeMillis() + 10000; opened == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			opened = shadowOf(activity).getNextStartedActivity();
		}
		assertNotNull(opened);
		assertEquals(TripReviewActivity.class.getName(), opened.getComponent().getClassName());
		// The review screen receives the trip's local id as the "tripId" extra.
		assertEquals(trip.getId(), opened.getIntExtra("tripId", -1));

		// delete from its quick actions, confirmed: a trip the server never had goes at once
		MyTripListFragment mine = (MyTripListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// Setting the selected trip and then passing the positive result of the delete
		// confirmation does what the quick action's dialog would.
		mine.currentTripId = trip.getId();
		mine.onActivityResult(Constants.Dialog.ALERT_TRIP_DELETE, Constants.Dialog.ALERT_RESULT_POS, null);
		// Deletion also finishes off the main thread, so the list is polled the same way until it
		// is empty.
		for (long end = System.currentTimeMillis() + 10000; list.getAdapter().getCount() > 0 && System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(0, list.getAdapter().getCount());
		// The trip is removed from the database, not only from the list.
		assertFalse(((SQLiteTripManager) TripManager.getInstance()).haveTripById(trip.getId()));
		// With no trips left, the empty-list view is shown.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_trips).getVisibility());
	}
}
