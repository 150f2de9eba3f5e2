/*
 * Draws the current recording trip as a single-series chart, plotting elevation or speed against
 * time or distance. updateChart rebuilds the chart area, the axes and their label formats, and
 * then fills the series. updateStats only refreshes the points, at most once per five-second
 * window, through a Handler whose pending work is dropped when the view goes away. The two flags
 * set by showElevation and showTime are read when points are computed and again each time an axis
 * label is formatted. The chart type only changes on the next updateChart.
 */
package com.welvavex.mobile.android.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldario.aiCharts.Base.ChartArea;
import com.soldario.aiCharts.Base.ChartAxis;
import com.soldario.aiCharts.Base.ChartPalette;
import com.soldario.aiCharts.Base.ChartPoint;
import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.ChartView;
import com.soldario.aiCharts.Types.ChartTypes;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.MathUtil;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Vector;

public class ChartsFragment extends OutdoorsFragment {

	private ChartView chart;
	/**
	 * Stays null until setupChart runs, and updateSeries does nothing while it is null.
	 */
	private ChartSeries series;
	final Handler chartUpdateHandler = new Handler();

	private boolean showElevation = true;
	private boolean showTime = true;
	/**
	 * True when no delayed refresh is pending; updateStats clears it when it posts a refresh, and
	 * the posted task sets it back.
	 */
	private boolean needsUpdate = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.charts_fragment, container, false);
		chart = (ChartView) v.findViewById(R.id.chartView);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		// Dropping pending callbacks stops a queued refresh from running after the view is gone;
		// needsUpdate is reset because the task that would have restored it will never run.
		chartUpdateHandler.removeCallbacksAndMessages(null);
		needsUpdate = true;
		super.onDestroyView();
	}

	/**
	 * Allow the caller to toggle whether the chart displays elevation or
	 * speed.
	 * 
	 * @param showElevation
	 *            true for elevation, false for speed
	 */
	public void showElevation(boolean showElevation) {
		this.showElevation = showElevation;
	}

	/**
	 * Allow the caller to toggle whether the chart displays time or distance
	 * axis.
	 * 
	 * @param showTime
	 *            true for time, false for distance
	 */
	public void showTime(boolean showTime) {
		this.showTime = showTime;
	}

	/**
	 * When updates are received by the parent activity, it should call this
	 * to reset the chart.
	 */
	public void updateChart() {
		// Requires the view to exist, since setupChart uses the chart found in onCreateView.
		setupChart();
	}
	
	/**
	 * Do the heavy lifting here of setting up the chart and binding the
	 * series up to it.
	 */
	private void setupChart() {
		// create any charts here
        chart.setPalette(new ChartPalette(getResources().getColor(R.color.ChartLine)));     
        // Clearing the areas and series first means repeated calls replace the chart instead of
        // stacking new areas and series on it.
        chart.getAreas().clear();
        chart.getSeries().clear();

        // Create a single chart area as the canvas for charts
        ChartArea area = new ChartArea();
        area.setPadding(0, 5, 25, 0);

        // Elevation is drawn as a filled area and speed as a spline line; the type is fixed here,
        // so toggling showElevation needs another updateChart to change it.
        series = new ChartSeries(showElevation ? ChartTypes.Area : ChartTypes.Spline);
        
        chart.getAreas().add(area);
        chart.getSeries().add(series);
        series.setArea(area.getName());
        series.setLineWidth(3);

        // The unit system is captured when the chart is built, so the axis labels keep this unit
        // until the next updateChart.
        final String unitSystem = ConfigurationManager.unitSystem.get();
        
        ChartAxis xAxis = area.getDefaultXAxis();
        xAxis.setSpacing(4);
        xAxis.getLinePaint().setColor(getResources().getColor(R.color.ChartAxis));
        xAxis.getLabelPaint().setColor(getResources().getColor(R.color.ChartAxis));
        xAxis.getLabelPaint().setTextSize(18);
        xAxis.setFormat(new Format() {

    		private static final long serialVersionUID = -6790540958093146865L;

    		@Override
    		public Object parseObject(String string, ParsePosition position) {
    			// Labels are only formatted, never parsed back.
    			return null;
    		}
    		
    		@Override
    		public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
    			// Axis values arrive as Double. In time mode the value is cut to a long for
    			// DateTime.getTimeString; otherwise it is shown to two places with the
    			// long-distance unit, so 3.14159 becomes 3.14 followed by the unit.
    			if (showTime)
    				buffer.append(DateTime.getTimeString(((Double) object).longValue()));
    			else
    				buffer.append(MathUtil.round(((Double) object).doubleValue(), 2) +
    						" " + GeodeticUtil.getUnitsForLongDistance(unitSystem));
    			return buffer;
    		}

        });
        
        ChartAxis yAxis = area.getDefaultYAxis();
        yAxis.getLinePaint().setColor(getResources().getColor(R.color.ChartAxis));
        yAxis.getLabelPaint().setColor(getResources().getColor(R.color.ChartAxis));
        yAxis.getLabelPaint().setTextSize(18);
        yAxis.setFormat(new Format() {

    		private static final long serialVersionUID = -8004528525282179327L;

    		@Override
    		public Object parseObject(String string, ParsePosition position) {
    			return null;
    		}
    		
    		@Override
    		public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
    			// Elevation labels are rounded to whole numbers, while speed labels keep two
    			// decimal places.
    			if (showElevation)
    				buffer.append(Math.round(((Double) object).doubleValue()) +
    						" " + GeodeticUtil.getUnitsForAltitude(unitSystem));
    			else
    				buffer.append(MathUtil.round(((Double) object).doubleValue(), 2) +
    						" " + GeodeticUtil.getUnitsForSpeed(unitSystem));
    			return buffer;
    		}

        });
        
        updateSeries();
	}
	
	public void updateStats()
	{
		// Coalesces bursts of calls: the first call schedules one refresh five seconds later, and
		// calls made before it runs are ignored.
		if (!needsUpdate)
			return;
		needsUpdate = false;
		chartUpdateHandler.postDelayed(new Runnable(){
			@Override
			public void run()
			{
				updateSeries();
				// Reset after the refresh so the next updateStats can schedule another one.
				needsUpdate = true;
			}
			}, 5000L);
	}
	
	private void updateSeries() {
		if (series == null)
			return;
		// Points are cleared before the trip check, so with no recording trip the series is left
		// empty.
		series.getPoints().clear();
		Trip trip = getOutdoorsApplication().getRecordingTrip();
		if (trip == null)
			return;
		// The read lock is held while the tracks and positions are walked, and the finally block
		// releases it even if an exception is thrown.
		int lockId = trip.readLock();
		try {
			// Bounds start at the opposite infinities so the first plotted point sets both min and
			// max; if no point is plotted they stay infinite and are replaced by the defaults
			// below.
			double minXValue = Double.POSITIVE_INFINITY;
			double maxXValue = Double.NEGATIVE_INFINITY;
			double minYValue = Double.POSITIVE_INFINITY;
			double maxYValue = Double.NEGATIVE_INFINITY;

			for (int i = 0; i < trip.getTracks().size(); i++)
			{
				Track track = (Track) trip.getTracks().elementAt(i);
				Vector<GpsPosition> positions = track.getPositions();
				for (int j = 0; j < positions.size(); j++)
				{
					// Besides null, data-less and paused positions, speed mode also skips fixes
					// that report no speed.
					GpsPosition pos = positions.elementAt(j);

					// positions of type 3 are not plotted
					if (pos == null || !pos.hasPositionData() ||
							pos.getType() == GpsPosition.TYPE_PAUSED ||
							!hasYValue(pos))
						continue;

					double x = getXValue(pos);
					double y = getYValue(pos);
					// Values are rounded before the bounds are updated, so the axis limits match
					// the plotted points.
					x = MathUtil.round(x, 2);
					y = MathUtil.round(y, 2);
					maxXValue = Math.max(maxXValue, x);
					maxYValue = Math.max(maxYValue, y);
					minXValue = Math.min(minXValue, x);
					minYValue = Math.min(minYValue, y);
					ChartPoint point = new ChartPoint(x, y);
					try {
						series.getPoints().add(point);
					} catch (OutOfMemoryError e) {
						// skip points that cannot be added
					}
				}

			}

			// Example: elevations from 1000 to 1100 differ by 100, under 200, so the range becomes
			// 800 to 1300. With no points both bounds are infinite, stay infinite here, and fall
			// to the defaults below.
			if (showElevation) {
				// if the min and max are "sufficiently close", adjust accordingly
				if (maxYValue - minYValue < 200) {
					maxYValue += 200;
					minYValue -= 200;
				}
			} else {
				// If the maximum speed is exactly 0, it is raised to 1 so the axis is not given a
				// zero-height range.
				if (maxYValue == 0)
					maxYValue = 1;
			}
			// Give a reasonable default if no values were found.
			if (maxXValue == Double.NEGATIVE_INFINITY)
				maxXValue = 200;
			if (maxYValue == Double.NEGATIVE_INFINITY)
				maxYValue = 200;
			if (minXValue == Double.POSITIVE_INFINITY)
				minXValue = 0;
			// A negative minimum is clipped to 0, so the y axis never starts below zero, even
			// after the elevation widening above.
			if (minYValue == Double.POSITIVE_INFINITY || minYValue < 0)
				minYValue = 0;

			// The scales are set explicitly from the computed bounds on every refresh.
			series.getActualXAxis().getScale().setMinimum(minXValue);
			series.getActualXAxis().getScale().setMaximum(maxXValue);
			series.getActualYAxis().getScale().setMinimum(minYValue);
			series.getActualYAxis().getScale().setMaximum(maxYValue);
		} finally {
			trip.readUnlock(lockId);
		}
	}

	/**
	 * Extract the x value for a position: time, or distance in the
	 * configured long distance unit.
	 */
	public double getXValue(GpsPosition pos) {
		String unitSystem = ConfigurationManager.unitSystem.get();
		// Time mode returns the raw position time; distance mode converts the stored meters into
		// the long-distance unit of the current setting.
		if (showTime)
			return pos.getTime();
		else {
			String unit = GeodeticUtil.getUnitsForLongDistance(unitSystem);
			return GeodeticUtil.convert(pos.getDistance(), GeodeticUtil.meters, unit);
		}
	}

	/**
	 * Extract the y value for a position: elevation or speed in the
	 * configured units.
	 */
	public double getYValue(GpsPosition pos) {
		String unitSystem = ConfigurationManager.unitSystem.get();
		// Altitude is converted from meters and speed from kilometers per hour, read fresh from
		// the unit setting for each point.
		if (showElevation) {
			String altUnit = GeodeticUtil.getUnitsForAltitude(unitSystem);
			return GeodeticUtil.convert(pos.getGpsFixData().getAltitude(), GeodeticUtil.meters, altUnit);
		} else {
			String speedUnit = GeodeticUtil.getUnitsForSpeed(unitSystem);
			return GeodeticUtil.convert(pos.getGpsFixData().getSpeed(), GeodeticUtil.kilometersPerHour, speedUnit);
		}
	}

	/**
	 * Elevation counts as present for every position, while speed mode plots only fixes that
	 * report a speed; updateSeries checks this before calling getYValue.
	 */
	public boolean hasYValue(GpsPosition pos) {
		if (showElevation)
			return true;
		else
			return pos.getGpsFixData().hasSpeed();
	}
}
