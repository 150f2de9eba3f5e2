/*
 * Callback pair through which a trip save reports success or failure.
 */
package com.welvavex.outdoors.gpsapp;

public interface TripSaveListener {

	public void saveComplete();
	
	public void saveFailed();
	
}
