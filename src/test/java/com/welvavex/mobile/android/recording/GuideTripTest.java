/*
 * Saves a two-fix hiking trip, opens its review screen and picks the trip as guide. It then checks
 * that the guide tool shows the trip, that a recording started there races against it, and that
 * clearing the guide ends the race. The review screen's details fragment loads the trip on its own
 * thread, so the test polls until the trip is there before it clicks. Recording state is
 * process-wide, so closeRecording ends it through RecordTripTest.endRecording.
 */
package com.welvavex.mobile.android.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.fragment.TripDetailsFragment;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.backpacker.android.TripReviewActivity;
import com.welvavex.outdoors.backpacker.tools.GuideTripActivity;
import com.welvavex.outdoors.backpacker.tools.MapActivity;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A saved trip chosen as guide is shown by the guide tool, raced by the next recording, and cleared. */
@RunWith(RobolectricTestRunner.class)
public class GuideTripTest {

	/**
	 * Runs both before and after the test, so a recording left by another test, or one this test
	 * starts, does not carry over.
	 */
	@Before
	@After
	public void closeRecording() {
		RecordTripTest.endRecording();
	}

	@Test
	public void aReviewedTripBecomesTheGuideOfTheNextRecordingUntilCleared() throws Exception {
		RecordTripTest.gpsOn();
		OutdoorsApplication app = (OutdoorsApplication) RuntimeEnvironment.getApplication();
		// The guide trip holds one track of two fixes, 0.01 degrees of latitude (about 1.1 km) and
		// 1000 ms apart.
		Trip saved = new Trip(ActivityManager.getActivityById(ActivityManager.HIKING_ID));
		saved.setName("Last year's loop");
		Track track = new Track(saved.getActivity());
		track.addPosition(new GpsPosition(GpsFixData.create(39.74, -104.99, 1600f, 1.5, 1000L)), true);
		track.addPosition(new GpsPosition(GpsFixData.create(39.75, -104.99, 1650f, 1.5, 2000L)), true);
		saved.addTrack(track, false);
		TripManager.getInstance().saveTrip(saved);

		// "use as guide" on the trip's review screen opens the map
		Intent review = new Intent(app, TripReviewActivity.class).putExtra("tripId", saved.getId());
		TripReviewActivity reviewer = Robolectric.buildActivity(TripReviewActivity.class, review).setup().get();
		TripDetailsFragment details = (TripDetailsFragment) reviewer.getSupportFragmentManager().findFragmentByTag("toolfragment");
		// Polls at most 50 times at 100 ms each, 5 s in all. Each round sleeps so the loader
		// thread can run, then idles the main looper so anything it posted back is delivered. The
		// click below needs the trip in place.
		for (int i = 0; i < 50 && details.getTrip() == null; i++) {
			Thread.sleep(100); // the details load the trip on a thread of their own
			shadowOf(Looper.getMainLooper()).idle();
		}
		reviewer.findViewById(R.id.left_button).performClick();
		// The same click starts the map and sets the application's guide trip, which the next line
		// reads back.
		assertEquals(MapActivity.class.getName(), shadowOf(reviewer).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Last year's loop", app.guideTrip().getName());

		// the guide tool shows it, and a recording started there races against it
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_create", true).commit();
		GuideTripActivity guide = Robolectric.buildActivity(GuideTripActivity.class).setup().get();
		// GONE means the guide tool found the guide trip set above.
		assertEquals(View.GONE, guide.findViewById(R.id.no_guide_trip_info).getVisibility());
		guide.findViewById(R.id.toggle_track_button).performClick();
		assertTrue(app.isRecording());
		assertTrue(app.getActivityRecorder().isRacingOrFollowing());

		guide.findViewById(R.id.mid_right_button).performClick(); // clear
		assertNull(app.guideTrip());
		assertFalse(app.getActivityRecorder().isRacingOrFollowing());
		assertEquals(View.VISIBLE, guide.findViewById(R.id.no_guide_trip_info).getVisibility());
		guide.findViewById(R.id.toggle_track_button).performClick(); // stop, and with it the recording service
	}
}
