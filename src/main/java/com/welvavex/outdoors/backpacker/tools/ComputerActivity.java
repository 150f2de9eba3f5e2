/*
 * Trip computer screen with a stats panel and a charts panel, switched by the left button.
 * onCreate refreshes the in-memory recording trip, then finds the stats fragment and the two chart
 * fragments by tag and sets up their axes and toggles. The recording listener pushes each
 * recording update to all three fragments, while its other callbacks do nothing. The title, which
 * also serves as the analytics view name, follows whichever panel is visible.
 */
package com.welvavex.outdoors.backpacker.tools;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.fragment.ChartsFragment;
import com.welvavex.mobile.android.fragment.ComputerFragment;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.outdoors.backpacker.android.ToolBaseActivity;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;
import com.welvavex.outdoors.gpsapp.tracking.RecordingListener;

public class ComputerActivity extends ToolBaseActivity{
	
	/**
	 * True means the stats panel is showing. The left button then shows the charts icon, which is
	 * the panel it would switch to.
	 */
	private boolean showingStats = true;
	private View statsView;
	private View chartsView;
	private ComputerFragment statsFragment;
	private ChartsFragment elevationChart;
	private ChartsFragment distanceChart;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Refresh the fields of the in-memory recording trip.
    	Trip trip = WelvavexBaseApplication.getInstance().getInMemRecordingTrip();
    	// The refresh is skipped when no trip is held in memory.
    	if(trip != null){
    		Trip.updateFields(trip);
    	}
    	leftButton.setImageResource(R.drawable.button_charts);
    	rightButton.setVisibility(View.INVISIBLE);
    	statsView = findViewById(R.id.stats_layout);
    	chartsView = findViewById(R.id.charts_layout);
    	// findFragmentByTag returns null if the layout lacks these tags, and the chart calls that
    	// follow would then throw.
    	statsFragment = (ComputerFragment) getSupportFragmentManager().findFragmentByTag("toolfragment");
    	elevationChart = (ChartsFragment) getSupportFragmentManager().findFragmentByTag("heightfragment");
    	// The elevation chart starts with a time axis.
    	elevationChart.showElevation(true);
    	elevationChart.showTime(true);
    	elevationChart.updateChart();
    	((ToggleButton)findViewById(R.id.height_toggle)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A checked toggle turns the time axis off and an unchecked one turns it back on,
				// and the chart is redrawn each time.
				elevationChart.showTime(!isChecked);
				elevationChart.updateChart();
				
			}
		});
    	
    	distanceChart = (ChartsFragment) getSupportFragmentManager().findFragmentByTag("speedfragment");
    	// This chart plots without elevation, again starting on a time axis that its own toggle
    	// flips.
    	distanceChart.showElevation(false);
    	distanceChart.showTime(true);
    	distanceChart.updateChart();
    	((ToggleButton)findViewById(R.id.speed_toggle)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				distanceChart.showTime(!isChecked);
				distanceChart.updateChart();
			}
		});
    	
    }
    
    @Override
    protected void registerRecordingListener(ActivityRecorder recorder) {
    	// This sets the recorder's listener to one that refreshes the stats fragment and both
    	// charts on each recording update.
    	recorder.setRecordingListener(new RecordingListener() {

			@Override
			public void recordingUpdate() {
				statsFragment.updateStats();
				elevationChart.updateStats();
				distanceChart.updateStats();
			}

			@Override
			public void gpsFoundUpdate() {
				// nothing to do

			}

			@Override
			public void gpsLostUpdate() {
				// nothing to do				
			}

			@Override
			public void lapUpdate() {
				// nothing to do
			}

			@Override
			public void onNewPosition() {
				// nothing to do
			}
		});
    }
    
    @Override
    protected String getViewTitle() {
    	// isShown is false until the charts view is attached and visible, so the computer title is
    	// the fallback.
    	return (chartsView != null && chartsView.isShown()) ? getString(R.string.tool_charts) : getString(R.string.tool_computer);
    }
    
    @Override
    protected String getViewNameForGoogleAnalytics() {
    	return getViewTitle();
    }
    
    @Override
    protected String getToolName() {
    	return getString(R.string.tool_computer);
    }
    
    @Override
    protected int toolViewLayout() {	
    	return R.layout.computer_activity;
    }
    
    /**
     * Charts/stats toggle button clicked
     */
    public void leftClicked(View view) {
    	// On the first click showingStats becomes false: the charts panel shows, the stats panel
    	// is removed, the icon changes to button_stats and the header is reset to the charts
    	// title.
    	showingStats = !showingStats;
    	leftButton.setImageResource(showingStats?R.drawable.button_charts:R.drawable.button_stats);
    	chartsView.setVisibility(showingStats?View.GONE:View.VISIBLE);
    	statsView.setVisibility(showingStats?View.VISIBLE:View.GONE);
    	TextView title = ((TextView)findViewById(R.id.header_view));
    	title.setText(getViewTitle());
    }

	@Override
	public Dialog onCreateDialog(int id) {
		switch (id) {
		// This dialog id is built by the stats fragment's showChoices, and any other id goes to
		// the base class.
		case 44:
			ComputerFragment tool = (ComputerFragment) getSupportFragmentManager().findFragmentByTag("toolfragment");
			return tool.showChoices();
		default:
			return super.onCreateDialog(id);
		}
	}
    
    @Override
    protected int defaultTrackMode()
    {
    	return 1;
    }
}
