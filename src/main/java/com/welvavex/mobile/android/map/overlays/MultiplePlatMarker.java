package com.welvavex.mobile.android.map.overlays;

import android.graphics.drawable.Drawable;

import com.welvavex.util.platlib.NameValueMarkerAttributes;

/**
 * A variant on the PlatMarker class for when there are multiple markers available.
 *
 */
public class MultiplePlatMarker extends PlatMarker
{
	/**
	 * The reference number of the first marker encountered at this location.
	 */
	private long firstMarkerRef;
	
	/**
	 * Constructs an instance of this class.
	 * @param icon the drawable representing the marker
	 * @param firstMarkerRef the value to use as the initial reference number
	 * @param numberOfMarkers the number of markers available
	 * @param lat the latitude of the marker point
	 * @param lon the longitude of the marker point
	 */
	public MultiplePlatMarker(Drawable icon, long firstMarkerRef,
                                int numberOfMarkers, double lat, double lon)
	{
		// getReferenceNum reads this new attributes object, not firstMarkerRef, so use
		// getFirstMarkerRef for the grouped reference.
		super(new NameValueMarkerAttributes(), icon);
		this.firstMarkerRef = firstMarkerRef;
		// This sets the inherited count, so getNumberOfMarkers and getMarkerCount return the same
		// value.
		this.numberOfMarkers = numberOfMarkers;
		setGeoCoords(lat, lon);
	}
	
	/**
	 * Gets the first reference number used by markers on this location.
	 * @return first reference number
	 */
	public long getFirstMarkerRef()
	{
		return firstMarkerRef;
	}
	
	/**
	 * Gets the number of markers available at the location.
	 * @return marker count
	 */
	public int getMarkerCount()
	{
		return numberOfMarkers;
	}
}
