/*
 * Map items for points of interest. One constructor takes the position from a PointOfInterest's
 * latitude and longitude, with an empty title. The others take a title and location directly. Some
 * constructors also set the normal and dragged marker drawables.
 */
package com.welvavex.mobile.android.map.overlays;

import android.graphics.drawable.Drawable;

import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;

import org.osmdroid.util.GeoPoint;

public class MapOverlayItemPOI extends MyOverlayItem {
	
	/**
	 * Set only by the constructor that takes a PointOfInterest; items built by the other
	 * constructors return null from getPoi.
	 */
	protected PointOfInterest poi;
	
	public PointOfInterest getPoi() {
		return poi;
	}

	public MapOverlayItemPOI(PointOfInterest poi, Drawable defaultMarker, Drawable draggedMarker) {
		// The GeoPoint is built from the latitude and longitude read at construction time.
		super("" , null, new GeoPoint(poi.getLatitude(), poi.getLongitude()));
		this.mMarker = defaultMarker;
		this.mDragMarker = draggedMarker;
		this.poi = poi;
	}
	
	/**
	 * No markers are set here, so the item keeps whatever markers the parent constructor gives it.
	 */
	public MapOverlayItemPOI(String aTitle, String aSnippet, GeoPoint aGeoPoint) {
		super(aTitle, aSnippet, aGeoPoint);
	}
	
	public MapOverlayItemPOI(String aTitle, String aSnippet, String aDescription, GeoPoint aGeoPoint) {
		super(aTitle, aSnippet, aDescription, aGeoPoint);
	}
	
	public MapOverlayItemPOI(String aTitle, GeoPoint aGeoPoint, Drawable defaultMarker, Drawable draggedMarker) {
		super(aTitle, null, aGeoPoint);
		this.mMarker = defaultMarker;
		this.mDragMarker = draggedMarker;
	}
}
