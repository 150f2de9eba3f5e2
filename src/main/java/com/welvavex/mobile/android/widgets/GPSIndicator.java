package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * GPS signal indicator. The level is the fix quality from 0 (no fix) to 100 and shows as the
 * background colour: red without a fix, yellow for a weak fix, green for a good one.
 */
public class GPSIndicator extends LinearLayout {

	private int gpsLevel = -1;

	public GPSIndicator(Context context) {
		super(context);
	}

	public GPSIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGpsLevel(int level) {
		if (level == gpsLevel) {
			return;
		}
		gpsLevel = level;
		if (level <= 0) {
			setBackgroundColor(Color.rgb(200, 40, 40));
		} else if (level < 50) {
			setBackgroundColor(Color.rgb(230, 190, 40));
		} else {
			setBackgroundColor(Color.rgb(40, 160, 60));
		}
	}
}
