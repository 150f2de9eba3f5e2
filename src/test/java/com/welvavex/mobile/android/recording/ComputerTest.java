/*
 * Tests the trip computer screens with a saved hiking trip made the recording one, ending any
 * recording before and after each test. The first test opens the field chooser of the first stats
 * slot, picks the distance entry by its id rather than its position, and checks the shown value,
 * the unit and the stored per-activity choice. It then opens the charts panel and checks the
 * elevation series and its axis range in feet. The second test checks that the computer in the tnm
 * tools package keeps its charts button visible and that clicking it shows the charts.
 */
package com.welvavex.mobile.android.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.ChartView;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.backpacker.tools.ComputerActivity;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.TripField;
import com.welvavex.outdoors.gpsapp.TripFieldManager;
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
import org.robolectric.shadows.ShadowAlertDialog;

/** The trip computer shows the chosen statistics of the recording trip, and its elevation chart. */
@RunWith(RobolectricTestRunner.class)
public class ComputerTest {

	@Before
	@After
	public void closeRecording() {
		RecordTripTest.endRecording();
	}

	@Test
	public void aSlotShowsTheStatisticChosenForItAndTheChartPlotsTheElevations() {
		RecordTripTest.gpsOn();
		OutdoorsApplication app = (OutdoorsApplication) RuntimeEnvironment.getApplication();
		Trip trip = new Trip(ActivityManager.getActivityById(ActivityManager.HIKING_ID));
		trip.setName("Hill");
		Track track = new Track(trip.getActivity());
		// Three fixes 0.005 degrees of latitude apart; the lowest altitude, 1600, and the highest,
		// 1700, set the chart's axis range checked at the end.
		float[] altitudes = {1600, 1700, 1650};
		for (int i = 0; i < altitudes.length; i++) {
			track.addPosition(new GpsPosition(GpsFixData.create(39.74 + i * 0.005, -104.99, altitudes[i], 1.5, 1000L * (i + 1))), true);
		}
		trip.addTrack(track, false);
		// The shown distance comes from this total: 1500 m / 1609.344 m per mile is 0.932, shown
		// as "0.93" mi.
		trip.setTotalDistance(1500);
		TripManager.getInstance().saveTrip(trip);
		app.setRecordingTrip(trip);
		ComputerActivity computer = Robolectric.buildActivity(ComputerActivity.class).setup().get();

		// tap the big slot and choose "distance"
		LinearLayout slot = (LinearLayout) computer.findViewById(R.id.TripViewStatsFirstRow);
		slot.performClick();
		AlertDialog choices = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListAdapter fields = choices.getListView().getAdapter();
		int distance = -1;
		// The chooser's order is not fixed here, so the distance entry is found by its
		// TripFieldManager id.
		for (int i = 0; i < fields.getCount(); i++) {
			if (((TripField) fields.getItem(i)).getId() == TripFieldManager.DISTANCE_ID) {
				distance = i;
			}
		}
		// the list names each statistic
		assertEquals("Distance", ((TextView) fields.getView(distance, null, choices.getListView())).getText().toString());
		shadowOf(choices).clickOnItem(distance);
		// The slot's second child holds the value text and the unit text, in that order.
		ViewGroup value = (ViewGroup) slot.getChildAt(1);
		assertEquals("0.93", ((TextView) value.getChildAt(0)).getText().toString());
		assertEquals("mi", ((TextView) value.getChildAt(1)).getText().toString());
		// The choice is stored under "stats_fields_" plus the current activity's id, as a
		// comma-separated list that the distance id now leads.
		String stored = PreferenceManager.getDefaultSharedPreferences(app)
				.getString("stats_fields_" + app.getCurrentActivity().getId(), "");
		assertTrue(stored, stored.startsWith(TripFieldManager.DISTANCE_ID + ","));

		// the charts panel: elevation in feet over time
		computer.leftClicked(null);
		assertEquals(View.VISIBLE, computer.findViewById(R.id.charts_layout).getVisibility());
		assertEquals(computer.getString(R.string.tool_charts), ((TextView) computer.findViewById(R.id.header_view)).getText());
		ChartSeries elevation = ((ChartView) computer.findViewById(R.id.chartView)).getSeries().get(0);
		// One chart point per fix of the track.
		assertEquals(3, elevation.getPoints().size());
		// The axis is in feet: 1700 / 0.3048 = 5577.43 and 1600 / 0.3048 = 5249.34.
		assertEquals(5577.43, elevation.getActualYAxis().getScale().getRealMaximum(), 0.01); // 1700 m
		assertEquals(5249.34, elevation.getActualYAxis().getScale().getRealMinimum(), 0.01); // 1600 m
	}

	@Test
	public void theTnpComputerKeepsItsChartsButtonOnScreen() {
		RecordTripTest.gpsOn();
		// Fully qualified because the class has the same simple name as the ComputerActivity
		// imported above.
		com.welvavex.outdoors.tnm.tools.ComputerActivity computer =
				Robolectric.buildActivity(com.welvavex.outdoors.tnm.tools.ComputerActivity.class).setup().get();
		View chartsButton = computer.findViewById(R.id.mid_left_button);
		assertEquals(View.VISIBLE, chartsButton.getVisibility());
		chartsButton.performClick();
		assertEquals(View.VISIBLE, computer.findViewById(R.id.charts_layout).getVisibility());
	}
}
