/*
 * Shows a text label in a popup window whose horizontal center sits at a given screen point. The
 * constructor stores the text and runs setup, which inflates the layout and configures the window
 * once. The show method records the point, measures the content to place the window a first time,
 * then posts updatePosition so the window is re-centered once the content has its laid-out width.
 * A touch outside the window dismisses it, and dismiss closes it directly.
 */
package com.welvavex.mobile.android.map.overlays;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvavex.mobile.android.R;

public class PopupMapInfo {

	/**
	 * Created once in setup during construction; every public method assumes it is already set.
	 */
	private PopupWindow actionBarWindow;

	private String label;

	/**
	 * Horizontal center point from the latest show call, reused by updatePosition.
	 */
	private int x;

	/**
	 * Top edge from the latest show call; used as is, with no centering.
	 */
	private int y;

	public PopupMapInfo( Context context, String text )
	{
		// Must be assigned before setup runs, because setup copies it into the text view.
		label = text;

		setup(context);
	}

	public void setOnClickListener(View.OnClickListener listener ) {
		this.actionBarWindow.getContentView().setOnClickListener(listener);
	}

	private void setup( Context context ) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

		View view = inflater.inflate( R.layout.map_info_popup, null );

		actionBarWindow = new PopupWindow(context);
		actionBarWindow.setContentView(view);
		actionBarWindow.setBackgroundDrawable(new BitmapDrawable(context.getResources()));

		actionBarWindow.setWidth(ActionBar.LayoutParams.WRAP_CONTENT);
		actionBarWindow.setHeight(ActionBar.LayoutParams.WRAP_CONTENT);
		actionBarWindow.setTouchable(true);
		actionBarWindow.setFocusable(true);
		actionBarWindow.setClippingEnabled(true);
		actionBarWindow.setOutsideTouchable(true);
		actionBarWindow.setAnimationStyle(R.style.Animations_PopUpMenu_Center);

		TextView text= (TextView) view.findViewById( R.id.info_text );
		text.setText(label);

		// Only ACTION_OUTSIDE is consumed, by dismissing; returning false for every other event
		// leaves touches inside the window to normal handling, including the click listener.
		actionBarWindow.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					actionBarWindow.dismiss();
					return true;
				}
				return false;
			}
		});
	}

	public void dismiss() {
		actionBarWindow.dismiss();
	}

	public void updatePosition() {

		// Left edge is x minus half the laid-out width, for example x 200 and width 120 give 140;
		// -1 keeps the current width and height, and true forces the update.
		actionBarWindow.update( x - (actionBarWindow.getContentView().getWidth()/2) , y, -1, -1, true);
		actionBarWindow.getContentView().setVisibility(View.VISIBLE);
	}

	public void show( View parent, int posX, int posY )
	{
		x = posX;
		y = posY;

		// An UNSPECIFIED spec lets the content report its natural size, which gives the measured
		// width used below before any layout pass.
		int spec = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
		actionBarWindow.getContentView().measure(spec, spec);
	
		actionBarWindow.showAtLocation(parent, Gravity.NO_GRAVITY, x - (actionBarWindow.getContentView().getMeasuredWidth()/2) , y);
	
		//the content hasn't been laid out yet, so its width may not be final.
		//queue up a runnable to reset the positioning after the pop up has been laid-out and measured
		actionBarWindow.getContentView().post( new Runnable() {
			
			@Override
			public void run() {
		 
				updatePosition();
				
			}
		});
	}
}
