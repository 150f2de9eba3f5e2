/*
 * Map view that keeps the base map behaviour but overrides the overlay-button setup with an
 * immediate return, so the base setup never runs.
 */
package com.welvavex.outdoors.tnm.map;

import android.content.Context;
import android.util.AttributeSet;

import com.welvavex.mobile.android.map.WelvavexMapView;

public class TNPMapView extends WelvavexMapView {

	public TNPMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setupOverlayButton() {
		return;
	}
}
