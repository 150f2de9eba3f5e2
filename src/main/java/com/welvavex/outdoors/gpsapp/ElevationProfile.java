package com.welvavex.outdoors.gpsapp;

import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

/**
 * ElevationProfile class
 * A class that contains elevation profile information for an elevation graph.
 */
public class ElevationProfile extends Profile
{
	/**
	 * Kept in meters and converted on request. For example, if the altitude unit is feet, this
	 * comes to about 984.
	 */
	private static final int ELEVATION_THRESHOLD = 300; //meters
    /**
     * Constructor.
     */
    public ElevationProfile()
    {
        super();

        this.defaultXScale = 0.1;
        this.defaultYScale = 10;
        this.yAxisInterval = 50;
    }

    /**
     * The title of the profile.
     * @return the title of the profile
     */
    @Override
    public String getTitle()
    {
        return ResourceManager.getString("elevation");
    }

    /**
     * The units of the distance scale along the X axis.
     * <p/>
     * This is should map to the distance unit values used in GeodeticUtil.
     * @return the distance units along the X axis
     */
    @Override
    public String getXUnit()
    {
        // Over time, the X axis shows raw time values, so there is no distance unit to label.
        return overTime ? "" : GeodeticUtil.getUnitsForLongDistance(unitSystem);
    }

    /**
     * The units of the value along the Y axis that is of importance
     * for this profile
     * <p/>
     * This is should map to the altitude unit values used in GeodeticUtil.
     * @return the units along the Y Axis
     */
    @Override
    public String getYUnit()
    {
        return GeodeticUtil.getUnitsForAltitude(unitSystem);
    }
    
    /**
     * Converts the elevation threshold from meters
     * to the currently selected altitude units.
     * @return the elevation threshold in the selected units.
     */
    public double getElevationThreshold(){
    	String units = GeodeticUtil.getUnitsForAltitude(unitSystem);
    	return GeodeticUtil.convert(ELEVATION_THRESHOLD,
    			GeodeticUtil.meters, units);
    }

    /**
     * The value that would be plotted along the X Axis
     *
     * @param position the position information that would be used
     * @return the x value that would be plotted along the axis
     */
    @Override
    public double getXValue(GpsPosition position)
    {
        if (overTime)
        {
            // Raw time value, not converted to any unit.
            return position.getTime();
        }
        else
        {
            String unit = GeodeticUtil.getUnitsForLongDistance(unitSystem);
            // Distance is held in meters and converted to the long-distance unit so the value
            // agrees with getXUnit.
            return GeodeticUtil.convert(position.getDistance(),
            GeodeticUtil.meters, unit);
        }
    }

    /**
     * The value that would be plotted along the Y Axis
     *
     * @param position the position information that would be used
     * @return the y value that would be plotted along the axis
     */
    @Override
    public double getYValue(GpsPosition position)
    {
        String units = GeodeticUtil.getUnitsForAltitude(unitSystem);
        // Altitude is held in meters and converted to the altitude unit reported by getYUnit.
        // Every plotted point needs non-null fix data.
        return GeodeticUtil.convert(position.getGpsFixData().getAltitude(),
        GeodeticUtil.meters, units);
    }

    /**
     * Returns true the point has the relevant (required) information
     * to be considered for plotting.
     * @return true if the point has the required information for plotting,
     * false otherwise
     */
    @Override
    public boolean hasYValue(GpsPosition point)
    {
        // Always true, so every point is treated as having an altitude and is passed to getYValue.
        return true;
    }
}
