package com.welvavex.mobile.android.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welvavex.mobile.android.R;

/**
 * Wraps a {@link TouchInterceptedImageButton} in a RelativeLayout.
 * Adds the ability to add a notification "badge" that positions itself at the upper right of its parent
 */
public class BadgableImageButton extends RelativeLayout{
	
	/**
	 * Set only in init from the inflated layout. Clicks, touches and pressed state are all
	 * forwarded here, not handled by this layout.
	 */
	TouchInterceptedImageButton imageButton;
	ImageView badge;
	
	public BadgableImageButton(Context context) {
		super(context);
		init();
	}

	public BadgableImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BadgableImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Runs from every constructor, before any forwarding method can be called. Both fields must be
	 * set here, because the other methods, except setBackground(Drawable), use them without a null check.
	 */
	protected void init() {
		inflate(getContext(), R.layout.badgable_image_button, this);
		imageButton = (TouchInterceptedImageButton) findViewById(R.id.image_button);
		badge = (ImageView) findViewById(R.id.notification_badge);
	}
	
	/**
	 * The listener goes on the inner button, so touches on the badge or on layout padding do not
	 * trigger it.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		imageButton.setOnClickListener(l);
	}
	
	@Override
	public void setOnLongClickListener(View.OnLongClickListener l) {
		imageButton.setOnLongClickListener(l);
	}
	
	@Override
	public void setOnTouchListener(View.OnTouchListener l) {
		imageButton.setOnTouchListener(l);
	}
	
	@Override
	public void setPressed(boolean pressed) {
		imageButton.setPressed(pressed);
	}
	
	@Override
	public boolean performClick() {
		return imageButton.performClick();
	}
	
	/**
	 * @see TouchInterceptedImageButton#setOnTouchEventInterceptor
	 */
	public void setOnTouchEventInterceptor(TouchInterceptedImageButton.OnTouchEventInterceptor l) {
		imageButton.setOnTouchEventInterceptor(l);
	}

	/**
	 * @see ImageView#setBackgroundResource(int)
	 */
	@SuppressWarnings("deprecation")
	public void setBackground(int resId) {
		imageButton.setBackgroundResource(resId);
	}
	
	/**
	 * @see ImageView#setBackground(Drawable)
	 */
	@SuppressLint("NewApi")
	public void setBackground(Drawable d) {
		// The base view constructor may call this before init has run.
		if (imageButton == null) {
			super.setBackground(d);
			return;
		}
		// setBackground(Drawable) exists only from API 16. Older versions have only
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= 16) {
			imageButton.setBackground(d);
		} else {
			imageButton.setBackgroundDrawable(d);
		}
	}
	
	/**
	 * The visibility of the notification badge is independent of the overall visibility
	 * 
	 * @param isVisible if true, set the badge visibility to VISIBLE, else set to INVISIBLE
	 */
	public void setBadgeVisible(boolean isVisible) {
		// use INVISIBLE instead of GONE because the badge is a relative layout parameter
		// for the underlying TouchInterceptedImageButton
		if (isVisible) {
			badge.setVisibility(View.VISIBLE);
		} else {
			badge.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * @see ImageView#setBackgroundResource(int)
	 */
	@SuppressWarnings("deprecation")
	public void setBadgeBackground(int resId) {
		badge.setBackgroundResource(resId);
	}
	
	/**
	 * @see ImageView#setBackground(Drawable)
	 */
	@SuppressLint("NewApi")
	public void setBadgeBackground(Drawable d) {
		if (Build.VERSION.SDK_INT >= 16) {
			badge.setBackground(d);
		} else {
			badge.setBackgroundDrawable(d);
		}
	}
}
