/*
 * Abstract base for charts that plot one per-position value against distance or time over every
 * track of a trip. Subclasses supply the value getters, units and title. drawProfileData first
 * calls setUpScale, which scans the trip for extremes and widens the axis step until a fixed tick
 * count covers them. It then maps each position to pixels through getXPosition and getYPosition.
 * The running extremes persist between calls, so resetScale must run before scaling a different
 * trip.
 */
package com.welvavex.outdoors.gpsapp;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.util.Vector;

public abstract class Profile {

	/**
	 * Tick counts per axis; an axis spans its step times one less than this, so 5 ticks cover four
	 * steps.
	 */
	protected int xValues;
	protected int yValues;
	protected String unitSystem;

	public Profile() {
		xValues = 5;
		yValues = 5;
		xAxisInterval = .25;
		yAxisInterval = 1.0;
		timeInterval = 30.0;
		unitSystem = ConfigurationManager.unitSystem.get();
	}

	protected double xAxisMin;
	protected double yAxisMin;
	protected double xAxisMax;
	protected double yAxisMax;

	protected double xAxisInterval;
	protected double yAxisInterval;
	protected double timeInterval;

	protected double defaultXScale;
	protected double defaultYScale;
	protected double xAxisScale;
	protected double yAxisScale;
	protected boolean overTime;

	/**
	 * Running extremes, widened by each setUpScale call and returned to the infinities only by
	 * resetScale.
	 */
	double minX = Double.POSITIVE_INFINITY;
	double maxX = Double.NEGATIVE_INFINITY;
	double minY = Double.POSITIVE_INFINITY;
	double maxY = Double.NEGATIVE_INFINITY;

	/**
	 * Get or set the overTime which determines whether the values are over time or distance
	 */
	public void setChartOverTime(boolean overTime) {
		// Switching to time drops one x tick (5 to 4) and switching back restores it; repeating
		// the current mode changes nothing.
		if (overTime && !this.overTime) {
			xValues--;
		} else if (!overTime && this.overTime) {
			xValues++;
		}
		this.overTime = overTime;
	}

	public boolean getChartOverTime() {
		return overTime;
	}

	public double getXAxisMin() {
		return xAxisMin;
	}

	public double getXAxisMax() {
		return xAxisMax;
	}

	public double getYAxisMin() {
		return yAxisMin;
	}

	public double getYAxisMax() {
		return yAxisMax;
	}

	/* Abstract Methods */
	public abstract String getXUnit();

	public abstract String getYUnit();

	public abstract String getTitle();

	public abstract double getXValue(GpsPosition position);

	public abstract double getYValue(GpsPosition position);

	public abstract boolean hasYValue(GpsPosition position);

	public void drawProfileData(Trip trip, GraphicsWrapper graphics, int xStartPosition, int yStartPosition, int width, int height, boolean lowerDensity) {
		setUpScale(trip);
		// A point is drawn only once it lies more than a twentieth of the width or height from the
		// last drawn point, e.g. 10 pixels on a 200-pixel chart; nearer points are skipped and the
		// anchor stays.
		int maxXDifference = width / 20;
		int maxYDifference = height / 20;
		// The anchor carries across track boundaries, so one track's last point joins the next
		// track's first.
		GpsPosition pos1 = null;
		int oldXPos = 0;
		int oldYPos = 0;
		for (int trackNum = 0; trackNum < trip.getTracks().size(); trackNum++) {
			Vector<GpsPosition> posList = ((Track) trip.getTracks().elementAt(trackNum)).getPositions();
			for (int pointNum = 0; pointNum < posList.size(); pointNum++) {
				GpsPosition pos2 = posList.elementAt(pointNum);
				if (pos2 != null && pos2.hasPositionData() && pos2.getType() != GpsPosition.TYPE_PAUSED) {
					if (hasYValue(pos2)) {
						double xValue = getXValue(pos2);
						double yValue = getYValue(pos2);
						int xPos = xStartPosition + getXPosition(xValue, width);
						int yPos = yStartPosition + getYPosition(yValue, height);
						if (pos1 != null) {
							int xDifference = xPos - oldXPos;
							int yDifference = yPos - oldYPos;
							if (Math.abs(xDifference) > maxXDifference || Math.abs(yDifference) > maxYDifference) {
								// Elevation at full density becomes a filled area: a triangle
								// between the two points, plus a rectangle from the lower one down
								// to the chart bottom.
								if ((this instanceof ElevationProfile) && !lowerDensity) {
									int fillBackBroundY = oldYPos < yPos ? yPos : oldYPos;
									int fillBackBroundX = oldYPos < yPos ? oldXPos : xPos;
									graphics.fillTriangle(oldXPos, oldYPos, xPos, yPos, fillBackBroundX, fillBackBroundY);
									graphics.fillRect(oldXPos, fillBackBroundY, xDifference + 1, yStartPosition + height - fillBackBroundY);
								} else {
									graphics.drawLine(oldXPos, oldYPos, xPos, yPos, 2);
								}
								oldYPos = yPos;
								oldXPos = xPos;
								pos1 = pos2;
							}
						}
						if (pos1 == null) {
							oldYPos = yPos;
							oldXPos = xPos;
							pos1 = pos2;
						}
					}
				}
			}
		}
	}

	public int getXPosition(double xValue, int width) {
		// Linear map from axis range to pixels, e.g. axis 0 to 2 on 200 pixels puts 0.5 at pixel
		// 50.
		return (int) ((xValue - xAxisMin) / ((xAxisMax - xAxisMin) / width));
	}

	public int getYPosition(double yValue, int height) {
		// Measured down from yAxisMax, so the maximum lands at pixel 0, matching screen
		// coordinates.
		return (int) ((yAxisMax - yValue) / ((yAxisMax - yAxisMin) / height));
	}

	public void resetScale() {
		minX = Double.POSITIVE_INFINITY;
		maxX = Double.NEGATIVE_INFINITY;
		minY = Double.POSITIVE_INFINITY;
		maxY = Double.NEGATIVE_INFINITY;
	}

	protected void setUpScale(Trip trip) {
		boolean isXSpaceDone = false;
		boolean isYSpaceDone = false;
		xAxisScale = defaultXScale;
		yAxisScale = defaultYScale;

		for (int trackNum = 0; trackNum < trip.getTracks().size(); trackNum++) {
			Vector<GpsPosition> posList = ((Track) trip.getTracks().elementAt(trackNum)).getPositions();
			for (int pointNum = 0; pointNum < posList.size(); pointNum++) {
				GpsPosition pos = posList.elementAt(pointNum);
				if (pos != null && pos.hasPositionData() && pos.getType() != GpsPosition.TYPE_PAUSED) {
					double value = getXValue(pos);
					minX = Math.min(minX, value);
					maxX = Math.max(maxX, value);
					value = getYValue(pos);
					minY = Math.min(minY, value);
					maxY = Math.max(maxY, value);
				}
			}
		}

		// With no usable position the minima become 0 while the maxima stay at negative infinity,
		// so each axis loop ends on its first pass.
		if (minX == Double.POSITIVE_INFINITY) {
			minX = 0;
		}

		if (minY == Double.POSITIVE_INFINITY) {
			minY = 0;
		}

		if (ElevationProfile.class.isInstance(this)) {
			ElevationProfile elevationProfile = (ElevationProfile) this;
			double threshold = elevationProfile.getElevationThreshold();
			// A range narrower than the threshold gets its top raised by the threshold to keep
			// vertical room.
			if ((maxY - minY) < threshold) {
				maxY = maxY + threshold;
			}
		}

		// Grow the axis scale until all values fit on the axis
		while (!isXSpaceDone) {
			// Aligns the start down to a multiple of the step and truncates it to a whole number,
			// e.g. minX 0.3 with step 0.25 gives 0. The test is strict, so a maximum exactly on
			// the top tick forces another step. With speed defaults over distance, minX 0 and maxX
			// 1.2 step 0.1, 0.25, 0.5, giving an axis of 0 to 2.0.
			xAxisMin = (int) (minX - Math.abs(minX % xAxisScale));
			if (xAxisMin + (xAxisScale * (xValues - 1)) > maxX) {
				isXSpaceDone = true;
			} else {
				double increment = overTime ? timeInterval : xAxisInterval;
				if (xAxisScale < increment) {
					xAxisScale = increment;
				} else {
					xAxisScale += increment;
				}
			}
		}
		xAxisMax = xAxisMin + (xAxisScale * (xValues - 1));

		while (!isYSpaceDone) {
			// Speeds 3 to 22 step 1, 5, 10, realigning the start to 0 and ending at 0 to 40.
			yAxisMin = (int) (minY - Math.abs(minY % yAxisScale));

			if (yAxisMin + (yAxisScale * (yValues - 1)) > maxY) {
				isYSpaceDone = true;
			} else {
				if (yAxisScale < yAxisInterval) {
					yAxisScale = yAxisInterval;
				} else {
					yAxisScale += yAxisInterval;
				}
			}
		}
		yAxisMax = yAxisMin + (yAxisScale * (yValues - 1));
	}
}
