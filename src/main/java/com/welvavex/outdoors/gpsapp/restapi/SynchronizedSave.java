/*
 * Uploads one trip as a binary request body and swaps in the trip decoded from the server's binary
 * reply. getPostData serializes the trip under its read lock, processData replaces the held trip
 * with the reply's version, and getTrip then returns that version, or null if decoding failed.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.io.IOException;
import java.util.Hashtable;

public class SynchronizedSave extends RestAPIMethod {
	
	private Trip trip;

	public SynchronizedSave(RestAPISuccessFailureListener listener, Trip trip) {
		super(listener);
		this.trip = trip;
	}

	@Override
	protected int getAcceptFormat() {
		return FORMAT_BINARY;
	}

	@Override
	protected String getMethodName() {
		return "Trip.SynchronizedSave";
	}

	@Override
	protected Hashtable getParameters() {
		return null;
	}

	@Override
	protected byte[] getPostData() {
		int lockState = trip.readLock();
		try {
			// True when the configured application name matches the fixed name ignoring case, or
			// when this trip is not the one currently recording; the result is passed as
			// serialize's second argument.
			boolean isTogoParamRequred = ("TerrainNavigatorMobile".equalsIgnoreCase(ConfigurationManager.applicationName.get()) || (trip.getId() != ConfigurationManager.currentlyRecordingTripId.get()));
			return (trip.serialize(false, isTogoParamRequred));
		} catch (IOException e) {
			Debug.debugWrite("SyncedSave:: error serializing trip: "+e);
			return null;
		} finally {
			// Runs on every exit, including the IOException path, so the read lock taken above is
			// released even when serialization fails.
			trip.readUnlock(lockState);
		}
	}

	@Override
	protected boolean isAuthTokenRequired() {
		return true;
	}
	
	@Override
	protected boolean isEncryptionRequired() {
		return false;
	}
	
	@Override
	protected void processData(byte[] data) throws Exception {
		try {
			trip = Trip.deserialize(false, data);
		} catch (IOException e) {
			trip = null;
			Debug.debugWrite("SyncedSave:: error deserializing trip: "+e);
		}
	}
	
	public Trip getTrip() {
		return trip;
	}
}
