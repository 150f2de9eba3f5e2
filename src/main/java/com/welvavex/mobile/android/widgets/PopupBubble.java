/*
 * Shows a message bubble above an anchor view, with a separate arrow popup centered over the
 * anchor beneath it. Each show rebuilds both windows and measures the text and the arrow image,
 * because their measured sizes set the bubble's and arrow's positions. Clicking the message
 * dismisses the bubble and sends empty message 0 to the click handler, and dismissal of the bubble
 * sends message 0 to the dismiss handler. The visible flag, set after showing and cleared on
 * dismissal, decides what toggle does.
 */
package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvavex.mobile.android.R;

public class PopupBubble {
    private PopupWindow bubble;
    private TextView messageView;
    private PopupWindow arrow;
    private ImageView arrowView;
    private boolean visible;
    private final View anchorView;
    private Handler onClickHandler;
    private Handler onDismissHandler;
    private int messageResourceId;
    /**
     * Filled in setup and read by show for the density-scaled tail offset.
     */
    DisplayMetrics metrics;
    
    public PopupBubble(View anchorView, int messageResourceId, Handler onClickHandler, Handler onDismissHandler) {
        this.anchorView = anchorView;
        this.messageResourceId = messageResourceId;
        this.onClickHandler = onClickHandler;
        this.onDismissHandler = onDismissHandler;
    }
        
    private void setup(Context context, LayoutInflater inflater) {
        metrics = new DisplayMetrics();
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(metrics);

        messageView = (TextView)inflater.inflate(R.layout.bubble, null);
        messageView.setText(this.messageResourceId);
        // The width is capped at two-thirds of the display, matching the window width set below,
        // and the height is unbounded, so the measured height reflects the wrapped text; a 720 px
        // wide display gives a 480 px cap.
        messageView.measure(MeasureSpec.makeMeasureSpec((display.getWidth() * 2 ) / 3, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The bubble is dismissed before the click handler is notified, and a null handler is
        // skipped.
        messageView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dismiss();
				if (onClickHandler != null) {
					onClickHandler.sendEmptyMessage(0);
				}
			}
		});
        
        bubble = new PopupWindow(context);
        bubble.setContentView(messageView);
        bubble.setBackgroundDrawable(new BitmapDrawable(context.getResources()));
        bubble.setWidth((display.getWidth() * 2) / 3);
        bubble.setHeight(LayoutParams.WRAP_CONTENT);
        bubble.setTouchable(true);
        // Outside touches still arrive as ACTION_OUTSIDE because outside-touchable is set, even
        // though the bubble does not take focus.
        bubble.setFocusable(false);
        bubble.setOutsideTouchable(true);

        bubble.setTouchInterceptor(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    bubble.dismiss();
                    return true;
                }
                return false;
            }
        });

        // This runs however the bubble closes (outside touch, message click, the arrow's listener
        // or dismiss), so visible is always cleared and the dismiss handler, if present, is always
        // told.
        bubble.setOnDismissListener(new PopupWindow.OnDismissListener() {

            public void onDismiss() {
            	if (arrow.isShowing()) {
            		arrow.dismiss();
            	}
            	visible = false;
				if (onDismissHandler != null) {
					onDismissHandler.sendEmptyMessage(0);
				}
            }
        });
    
        arrowView = new ImageView(context);
        arrowView.setImageResource(R.drawable.popup_arrow);
        arrowView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Unconstrained measuring gives the arrow image's natural size, which show uses to offset
        // both windows.
        arrowView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 
                           MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));        
        
        arrow = new PopupWindow(context);
        arrow.setContentView(arrowView);
        arrow.setBackgroundDrawable(new BitmapDrawable(context.getResources()));
        arrow.setWidth(LayoutParams.WRAP_CONTENT);
        arrow.setHeight(LayoutParams.WRAP_CONTENT);
        arrow.setTouchable(false);
        arrow.setFocusable(false);
        arrow.setOutsideTouchable(false);

        arrow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            public void onDismiss() {
            	if (bubble.isShowing()) {
            		bubble.dismiss();
            	}
            }
        });

        this.visible = false;
    }

    public void dismiss() {
        arrow.dismiss();
        bubble.dismiss();
        this.visible = false;
    }
    
    public void show(View parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        setup(parent.getContext(), inflater);
        
        int[] location = new int[2];
        this.anchorView.getLocationOnScreen(location);

        // Place the bubble above the anchor, leaving room for the arrow beneath it
        int SPACE_FOR_TAIL = (int)(1 * metrics.density);
        // For an anchor top at y=800, a 120 px message, a 20 px arrow and density 2 (tail 2 px),
        // the bubble's top is 662, so its bottom at 782 overlaps the arrow's span of 780 to 800 by
        // 2 px.
        bubble.showAtLocation(parent, Gravity.NO_GRAVITY, location[0], location[1] - this.messageView.getMeasuredHeight()
                                                                         - this.arrowView.getMeasuredHeight()
                                                                         + SPACE_FOR_TAIL);
        // The arrow is centered on the anchor: with the anchor's left at 100, a width of 200 and a
        // 24 px arrow, x = 100 + 100 - 12 = 188, and its bottom meets the anchor's top.
        arrow.showAtLocation(parent, Gravity.NO_GRAVITY, location[0] + this.anchorView.getWidth() / 2 - this.arrowView.getMeasuredWidth() / 2, location[1] - this.arrowView.getMeasuredHeight());
        
        this.visible = true;
    }

    /**
     * The visible flag decides the action, and it only becomes true after show has placed both
     * windows.
     */
    public void toggle(View parent) {
    	if (this.visible) {
    		dismiss();
    	} else {
    		show(parent);
    	} 
    }
}
