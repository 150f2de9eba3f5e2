/*
 * Shows a drop-down bar of action items under an anchor view, built from two popup windows: the
 * bar itself and a separate arrow popup placed at the anchor's horizontal center. Items are
 * collected with addActionItem, then show inflates both layouts, asks each item for its view and
 * places both windows relative to the anchor's position on screen. The two dismiss listeners link
 * the windows so that closing either one closes the other. The windows exist only once show has
 * run, so dismiss depends on a prior show.
 */
package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.welvavex.mobile.android.R;

import java.util.ArrayList;
import java.util.Iterator;

public class PopupActionBar {
    private PopupWindow actionBarArrow;
    private PopupWindow actionBarWindow;
    /**
     * Items render in the order they were added; the capacity of 6 is only a starting size, and
     * the list grows past it.
     */
    private ArrayList<ActionBarItem> actionItems = new ArrayList<ActionBarItem>(6);
    private final View anchorView;
    /**
     * Assigned in setup and read by show to reach the window manager.
     */
    private Context context;
    
    public PopupActionBar(View anchorView) {
        this.anchorView = anchorView;
    }
        
    /**
     * Builds new windows and freshly inflated content on every call, so each show starts from
     * empty layouts.
     */
    private void setup(Context context, LayoutInflater inflater) {
        this.context = context;

        View v = inflater.inflate(R.layout.actionbar, null);
        
        actionBarWindow = new PopupWindow(context);
        actionBarWindow.setContentView(v);
        actionBarWindow.setBackgroundDrawable(new BitmapDrawable(context.getResources()));
        actionBarWindow.setWidth(LayoutParams.WRAP_CONTENT);
        actionBarWindow.setHeight(LayoutParams.WRAP_CONTENT);
        actionBarWindow.setTouchable(true);
        actionBarWindow.setFocusable(true);
        actionBarWindow.setOutsideTouchable(true);
        actionBarWindow.setAnimationStyle(R.style.Animations_PopDownMenu_Right);

        // Outside touches reach this interceptor as ACTION_OUTSIDE because the window is
        // outside-touchable; they close the bar and are consumed, while every other event is left
        // to normal handling.
        actionBarWindow.setTouchInterceptor(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    actionBarWindow.dismiss();
                    return true;
                }
                return false;
            }
        });

        // The isShowing check keeps the paired listeners from dismissing each other again once one
        // window is already closed.
        actionBarWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            public void onDismiss() {
            	if (actionBarArrow.isShowing()) {
            		actionBarArrow.dismiss();
            	}
            }
        });

        v = inflater.inflate(R.layout.action_bar_arrow, null);

        actionBarArrow = new PopupWindow(context);
        actionBarArrow.setContentView(v);
        actionBarArrow.setBackgroundDrawable(new BitmapDrawable(context.getResources()));
        actionBarArrow.setWidth(LayoutParams.WRAP_CONTENT);
        actionBarArrow.setHeight(LayoutParams.WRAP_CONTENT);
        // The arrow handles no touches, so only the bar responds to input.
        actionBarArrow.setTouchable(false);
        actionBarArrow.setFocusable(true);
        actionBarArrow.setOutsideTouchable(false);
        actionBarArrow.setAnimationStyle(R.style.Animations_PopDownMenu_Right);

        actionBarArrow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            public void onDismiss() {
            	if (actionBarWindow.isShowing()) {
            		actionBarWindow.dismiss();
            	}
            }
        });
    }

    /**
     * Each item builds its own view, given this bar and the inflater, and the views are appended
     * under ActionsView in list order.
     */
    private void addActionItems(LayoutInflater inflater) {
        ViewGroup v = (ViewGroup)actionBarWindow.getContentView().findViewById(R.id.ActionsView);
        
        Iterator<ActionBarItem> iterator = actionItems.iterator();
        while (iterator.hasNext()) {
            ActionBarItem item = iterator.next();
            v.addView(item.actionView(this, inflater));
        }
    }

    /**
     * Views are built only in show, so an item added while the bar is open appears on the next
     * show.
     */
    public void addActionItem(ActionBarItem item) {
        actionItems.add(item);
    }
    
    public int getActionItemCount() {
        return actionItems.size();
    }

    public void dismiss() {
        actionBarArrow.dismiss();
        actionBarWindow.dismiss();
    }
    
    public void show(View parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        setup(parent.getContext(), inflater);
        
        addActionItems(inflater);
        
        int[] location = new int[2];
        this.anchorView.getLocationOnScreen(location);
        
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // Overlap the anchor slightly so the bar and its arrow sit flush against it
        int adjustmentForBubbleEdges = (int)(7.5f * metrics.density);
        // Both offsets scale with density; at density 2.0 the bar overlaps by 15 px and the arrow
        // by 30 px, and at 1.5 the truncating casts give 11 and 22.
        int adjustmentForArrow = (int)(15 * metrics.density);

        // The bar's left edge lines up with the anchor's left edge, and its top sits just above
        // the anchor's bottom edge.
        actionBarWindow.showAtLocation(parent, Gravity.NO_GRAVITY, location[0], location[1] + this.anchorView.getHeight() - adjustmentForBubbleEdges);
        // The arrow's left edge starts at the anchor's horizontal midpoint, and its top sits 15 dp
        // above the anchor's bottom.
        actionBarArrow.showAtLocation(parent, Gravity.NO_GRAVITY, location[0] + this.anchorView.getWidth() / 2, location[1] + this.anchorView.getHeight() - adjustmentForArrow);
    }
}
