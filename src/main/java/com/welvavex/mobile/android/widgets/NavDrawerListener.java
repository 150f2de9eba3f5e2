package com.welvavex.mobile.android.widgets;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

/**
 * <p>
 * Base class for handling clicks on the navigation drawer elements.
 * </p>
 */
public abstract class NavDrawerListener implements AdapterView.OnItemClickListener {
    /**
     * Kept for subclasses, which supply onItemClick.
     */
    protected Activity activity;
    protected View rootView;
    
    public NavDrawerListener(Activity a, View rootView) {
        activity = a;
        this.rootView = rootView;
    }
    
}
