/*
 * Passes tile-change notices to every plat-data and log-search overlay, topmost first, all
 * receiving the same lists. A long press goes to the overlays first and then to the map view.
 */
package com.welvavex.mobile.android.map.overlays;

import android.view.MotionEvent;

import com.welvavex.mobile.android.map.WelvavexMapView;

import java.util.ArrayList;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.DefaultOverlayManager;
import org.osmdroid.views.overlay.Overlay;

public class MyOverlayManager extends DefaultOverlayManager {

	public MyOverlayManager(MyTilesOverlay pTilesOverlay) {
		super(pTilesOverlay);
	}

	public void onMapTilesChange(ArrayList<Long> newTiles, ArrayList<Boolean> tilesRetainedStateArray,boolean bAllDisplayedTilesRequested) {
        for (Overlay overlay : this.overlaysReversed()) {
            if (overlay instanceof MapOverlayPlatData)
                ((MapOverlayPlatData) overlay).onMapTilesChange(newTiles,tilesRetainedStateArray,bAllDisplayedTilesRequested);
            else if (overlay instanceof MapOverlayLogSearch)
                ((MapOverlayLogSearch) overlay).onMapTilesChange(newTiles,tilesRetainedStateArray,bAllDisplayedTilesRequested);
        }
    }

	@Override
	public boolean onLongPress(final MotionEvent e, final MapView mapView) {
		// The overlays have the long press first, then the map view shows its context menu.
		boolean handled = super.onLongPress(e, mapView);
		((WelvavexMapView) mapView).longPress(e);
		return handled;
	}
}
