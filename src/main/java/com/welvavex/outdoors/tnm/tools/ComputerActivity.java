/*
 * Tool screen that shows trip statistics and two charts on alternate panels, switched by the left
 * button. onCreate refreshes the in-memory recording trip's fields, finds the three fragments by
 * tag and sets each chart's starting mode, and each chart's toggle turns its time mode off when
 * checked and back on when unchecked. While recording, a listener pushes every recording update to
 * the stats fragment and both charts. The header title follows whichever panel is visible.
 */
package com.welvavex.outdoors.tnm.tools;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.fragment.ChartsFragment;
import com.welvavex.mobile.android.fragment.ComputerFragment;
import com.welvavex.outdoors.backpacker.android.ToolBaseActivity;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;
import com.welvavex.outdoors.gpsapp.tracking.RecordingListener;

public class ComputerActivity extends ToolBaseActivity {
	private ComputerFragment statsFragment;
	private ChartsFragment elevationChart;
	private ChartsFragment distanceChart;
	private View statsView;
	private View chartsView;
	/**
	 * True while the stats panel is visible. leftClicked flips it and derives the button image,
	 * the panel visibility and the header from the new value.
	 */
	private boolean showingStats = true;

	@Override
	protected int toolViewLayout() {
		return R.layout.computer_activity;
	}

	@Override
	protected int defaultTrackMode() {
		return 1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Trip trip = WelvavexBaseApplication.getInstance().getInMemRecordingTrip();
		if(trip != null) {
			// The recording trip's fields are recomputed before the charts below first draw, and
			// only if a trip is in memory.
			Trip.updateFields(trip);
		}
		leftButton.setImageResource(R.drawable.button_charts);
		rightButton.setVisibility(View.INVISIBLE);
		statsView = findViewById(R.id.stats_layout);
		chartsView = findViewById(R.id.charts_layout);

		// The layout must supply fragments tagged toolfragment, heightfragment and speedfragment,
		// because a missing one gives null and the calls on it throw.
		statsFragment = (ComputerFragment)getSupportFragmentManager().findFragmentByTag("toolfragment");
		elevationChart = (ChartsFragment)getSupportFragmentManager().findFragmentByTag("heightfragment");
		// The elevation chart starts with elevation against time. Checking its toggle passes false
		// to showTime and redraws.
		elevationChart.showElevation(true);
		elevationChart.showTime(true);
		elevationChart.updateChart();
		ToggleButton toggle = (ToggleButton) findViewById(R.id.height_toggle);
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				elevationChart.showTime(!checked);
				elevationChart.updateChart();
			}
		});

		distanceChart = (ChartsFragment)getSupportFragmentManager().findFragmentByTag("speedfragment");
		// The second chart starts with elevation off and time on, and its toggle follows the same
		// checked-means-no-time rule.
		distanceChart.showElevation(false);
		distanceChart.showTime(true);
		distanceChart.updateChart();
		toggle = (ToggleButton) findViewById(R.id.speed_toggle);
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				distanceChart.showTime(!checked);
				distanceChart.updateChart();
			}
		});

	}

	@Override
	protected void registerRecordingListener(ActivityRecorder recorder) {
		// Only recordingUpdate does any work, refreshing all three fragments, while position, lap
		// and GPS events are ignored on this screen.
		recorder.setRecordingListener(new RecordingListener() {

			@Override
			public void recordingUpdate() {
				statsFragment.updateStats();
				elevationChart.updateStats();
				distanceChart.updateStats();
			}

			@Override
			public void onNewPosition() {
			}

			@Override
			public void lapUpdate() {
			}

			@Override
			public void gpsLostUpdate() {
			}

			@Override
			public void gpsFoundUpdate() {

			}
		});

	}

	@Override
	protected String getViewTitle()
	{
		// The null check covers calls made before onCreate has found the charts layout, which then
		// yield the computer title.
		if (chartsView != null && chartsView.isShown())
			return getString(com.welvavex.outdoors.tnm.android.R.string.tool_charts);

		return getString(R.string.tool_computer);
	}

	@Override
	protected String getToolName()
	{
		return getString(R.string.tool_computer);
	}

	@Override
	public void leftClicked(View v) {
		showingStats = !showingStats;
		// When stats are showing, the button shows the charts icon, and the reverse when charts
		// are showing.
		leftButton.setImageResource(showingStats ? R.drawable.button_charts : R.drawable.button_stats);
		chartsView.setVisibility(showingStats ? View.GONE : View.VISIBLE);
		statsView.setVisibility(showingStats ? View.VISIBLE : View.GONE);
		TextView headerView = (TextView) findViewById(com.welvavex.outdoors.tnm.android.R.id.header_view);
		headerView.setText(getViewTitle());
	}

	@Override
	public Dialog onCreateDialog(int id) {
		// Dialog id 44 is built by the stats fragment's showChoices, and every other id goes to
		// the base class.
		if (id == 44) {
			ComputerFragment cf = (ComputerFragment)getSupportFragmentManager().findFragmentByTag("toolfragment");
			return cf.showChoices();
		}

		return super.onCreateDialog(id);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The left button is shown on every resume, after the base class has run.
		leftButton.setVisibility(View.VISIBLE);
	}
}
