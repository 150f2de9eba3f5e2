/*
 * Image button that lets a caller take over its touch handling: when an interceptor is set, every
 * touch event goes to it and its result replaces the button's own handling.
 */
package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

public class TouchInterceptedImageButton extends ImageButton {
	
	public interface OnTouchEventInterceptor {
		public boolean onTouchEvent(MotionEvent event);
	}

	private OnTouchEventInterceptor touchEventInterceptor;

	public TouchInterceptedImageButton(Context context) {
		super(context);
	}

	public TouchInterceptedImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchInterceptedImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setOnTouchEventInterceptor(OnTouchEventInterceptor onTouchEventInterceptor) {
		touchEventInterceptor = onTouchEventInterceptor;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no interceptor, normal button touch handling applies; with one, the default
		// handling is skipped entirely.
		if (touchEventInterceptor == null) {
			return super.onTouchEvent(event);
		} else {
			return touchEventInterceptor.onTouchEvent(event);
		}
	}
}
