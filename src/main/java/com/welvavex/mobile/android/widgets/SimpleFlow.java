/*
 * Gallery that, after each layout, gives landscape children a negative spacing so they overlap
 * like a cover flow, sized from the first child only.
 */
package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

public class SimpleFlow extends Gallery {
	
	public SimpleFlow(Context context) {
		super(context);
	}
	
	public SimpleFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SimpleFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		// Try and handle landscape coverflow, based on the first child only
		if ((getCount() > 1) && (getChildAt(0).getWidth() > getChildAt(0).getHeight())) {
			// For a first child 300 wide and 200 high, spacing becomes -(300 - 200 - 15) = -85, so
			// items overlap by 85 pixels.
			setSpacing(-(getChildAt(0).getWidth() - getChildAt(0).getHeight() - 15));
		}
	}
}
