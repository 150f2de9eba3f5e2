package com.welvavex.mobile.android.map.overlays;

import java.util.ArrayList;

import org.osmdroid.views.overlay.DefaultOverlayManager;
import org.osmdroid.views.overlay.Overlay;

public class MyOverlayManager extends DefaultOverlayManager {

	public MyOverlayManager(MyTilesOverlay pTilesOverlay) {
		super(pTilesOverlay);
	}

	public void onMapTilesChange(ArrayList<Long> newTiles, ArrayList<Boolean> tilesRetainedStateArray,boolean bAllDisplayedTilesRequested) {
        // The top overlay is notified first. Every overlay receives the same list objects.
        for (Overlay overlay : this.overlaysReversed()) {
            overlay.onMapTilesChange(newTiles,tilesRetainedStateArray,bAllDisplayedTilesRequested);
        }
    }
}
