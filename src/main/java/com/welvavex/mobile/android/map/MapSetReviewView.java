/*
 * A map view for reviewing map packs that uses WelvavexMapPackReviewProvider for the base tile
 * layer and for any secondary tile overlay. The receiver is created lazily in both methods,
 * because either one may be the first to need it.
 */
package com.welvavex.mobile.android.map;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.welvavex.mobile.android.map.overlays.MyTilesOverlay;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

/**
 * Map view whose base and secondary layers use WelvavexMapPackReviewProvider.
 */
public class MapSetReviewView extends WelvavexMapView {

	protected MapTileProviderBase createTileProvider(Context context, AttributeSet attrs) {
		if (registerReceiver == null) registerReceiver = new SimpleRegisterReceiver(context);
		// The base layer always starts with the default map type, and it passes true where the
		// secondary provider passes false.
		return new WelvavexMapPackReviewProvider(context, new WelvavexMapTileSource(WelvavexMapType.getDefaultMapType(), context), true);
	}

	public MapSetReviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Replaces the secondaryTileProvider field with a new review provider for the given type,
	 * wraps it in an overlay with a transparent loading background so the base layer shows through
	 * while tiles load, adds it to the view, and then applies the alpha.
	 */
	public MyTilesOverlay addSecondaryTileOverlay(Context context, WelvavexMapType mapType, int alpha) {
		if (registerReceiver == null) registerReceiver = new SimpleRegisterReceiver(context);
		secondaryTileProvider = new WelvavexMapPackReviewProvider(context, new WelvavexMapTileSource(mapType, context), false);
		
		MyTilesOverlay osmv = new MyTilesOverlay(secondaryTileProvider, context, false);
		osmv.setLoadingBackgroundColor(Color.TRANSPARENT);
		getOverlays().add(osmv);
		osmv.setAlpha(alpha);
		return osmv;
	}
	

}
