/*
 * Extends osmdroid's OverlayItem with a drag flag, a drag marker, a rotation angle and a media
 * type. MyItemizedIconOverlay reads isDragEnable and the drag marker directly to choose hit areas,
 * drawing, and whether touches move the item.
 */
package com.welvavex.mobile.android.map.overlays;

import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class MyOverlayItem  extends OverlayItem
{
	protected boolean isDragEnable=false;
	protected Drawable mDragMarker;
	protected float angle=0;
	protected int iMediaType=0;
	public MyOverlayItem(String aTitle, String aSnippet,String aDescription, GeoPoint aGeoPoint)
	{
		super(aTitle, aSnippet, aDescription, aGeoPoint);
		
	}
	public MyOverlayItem(String aTitle, String aSnippet, GeoPoint aGeoPoint)
	{
		super(aTitle, aSnippet, aGeoPoint);
		
	}
	public void setAngle(float angle) {
		this.angle = angle;
	}
	public float getAngle() {
		return angle;
	}	
	
	
	
	/**
	 * Moves the item to the given position.
	 * @param aGeoPoint the new position of the item
	 */
	public void moveTo(GeoPoint aGeoPoint)
	{
		((GeoPoint)(this.mGeoPoint)).setLatitude(aGeoPoint.getLatitude());
		((GeoPoint)(this.mGeoPoint)).setLongitude(aGeoPoint.getLongitude());
	}
	
	public boolean setDragEnable(boolean isEnable) {

		// Returns the value just stored.
		return isDragEnable = isEnable;
	}
	
	public boolean isDragEnabled()
	{
		return this.isDragEnable;
	}
	
	public Drawable getDragMarker()
	{
		
		return this.mDragMarker;
	}
	public void setGeoPoint(int lat,int lon)
	{
		((GeoPoint)(this.mGeoPoint)).setLatitude(lat);
		((GeoPoint)(this.mGeoPoint)).setLongitude(lon);
	}
	/**
	 * During a drag the overlay changes this object's latitude and longitude, and that is how the
	 * item's position moves.
	 */
	public GeoPoint getGeoPoint()
	{
		return (GeoPoint)this.mGeoPoint;
	}
	
	public void setMediaType(int iMediaType)
	{
		this.iMediaType=iMediaType;
	}
	
	public int getMediaType()
	{
		return iMediaType;
	}
}
