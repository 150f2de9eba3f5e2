/*
 * Overlay item with only a title and a location; it has no snippet.
 */
package com.welvavex.mobile.android.map.overlays;

import org.osmdroid.util.GeoPoint;

public class MapOverlayItemClipRectActivePoint extends MyOverlayItem {
	
	public MapOverlayItemClipRectActivePoint(String aTitle, GeoPoint aGeoPoint) {
		super(aTitle, null, aGeoPoint);
	}
}
