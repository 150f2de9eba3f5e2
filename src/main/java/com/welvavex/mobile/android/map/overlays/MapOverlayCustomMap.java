/*
 * Draws map tiles from the given tile provider, but only while a trip is set. Switching to a
 * different trip clears the provider's tile cache. The trip reference is replaced under the
 * previous trip's write lock.
 */
package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Canvas;

import com.welvavex.outdoors.gpsapp.dao.Trip;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * A Tile overlay which uses custom tiles.
 * 
 */
public class MapOverlayCustomMap extends TilesOverlay {

	/** The trip */
	protected Trip trip;

	/** Constructor
	 * @param trip the trip.
	 */
	public MapOverlayCustomMap(final MapTileProviderBase aTileProvider, final Context context,
			Trip trip, boolean showGoogleMap) {
		super(aTileProvider, context);
		// A loading background colour of 0 is fully transparent, so tiles that are still loading
		// leave the layers below visible.
		this.setLoadingBackgroundColor(0);
		this.setTrip(trip);
	}

	// removes all cached map tiles
	public void clearCache() {
		this.mTileProvider.clearTileCache();
	}

	public synchronized void setTrip(Trip trip) {
		// The check compares references, so switching to or from null also clears the cache, but
		// passing the same trip again does not.
		if (trip != this.trip) {
			clearCache();
		}
		Trip currentTrip = this.trip;
		if (currentTrip != null) {
			Trip oldTrip = null;
			// The lock is taken on the trip being replaced, so the reference swap waits for other
			// holders of that trip's lock.
			currentTrip.writeLock();
			try {
				oldTrip = this.trip;
				this.trip = trip;
			} finally {
				oldTrip.writeUnlock();
			}
		} else {
			this.trip = trip;
		}
		
	}

	@Override
	public void draw(final Canvas c, final MapView view, final boolean shadow) {
		// With no trip set, the base class is never called and nothing is drawn.
		final Trip currentTrip = this.trip;
		
		if (currentTrip == null) {
			return;
		}

		// call the base class
		super.draw(c, view, shadow);
	}
}
