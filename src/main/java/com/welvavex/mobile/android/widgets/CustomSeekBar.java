/*
 * A SeekBar whose setThumb ignores null and, for a real thumb, calls onSizeChanged with the
 * unchanged size, so size-based thumb placement reruns for the new drawable.
 */
package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class CustomSeekBar extends SeekBar {

	public CustomSeekBar(Context context) {
		super(context);
	}

	public CustomSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CustomSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void setThumb(Drawable thumb) {
		// With null, the previous thumb stays.
		if (thumb != null) {
			super.setThumb(thumb);
			super.onSizeChanged(getWidth(), getHeight(), getWidth(),
					getHeight());
		}

	}

}
