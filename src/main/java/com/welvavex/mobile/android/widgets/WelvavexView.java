package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.welvavex.mobile.android.OutdoorsBaseActivity;

/* This is a wrapper for views that can be nested inside of an activity */
public abstract class WelvavexView extends LinearLayout {

    protected OutdoorsBaseActivity mActivity;
    /**
     * Volatile because the postWhenReady thread polls this flag while the UI thread writes it.
     */
    protected volatile boolean viewVisible = false;
    /** Set once the view leaves its window, so a pending postWhenReady thread can end. */
    private volatile boolean detached = false;

    public WelvavexView(Context context) {
        super(context);
        init(context);
    }
    public WelvavexView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The context must be an OutdoorsBaseActivity or the cast throws; a getLayout of -1 inflates
     * nothing.
     */
    private void init(final Context context) {
        mActivity = (OutdoorsBaseActivity)context;
        if(getLayout() != -1) {
        	((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(getLayout(), this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        detached = true;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Only VISIBLE counts as ready; INVISIBLE and GONE both clear the flag.
        if(LinearLayout.VISIBLE == visibility) {
            viewVisible = true;
        } else {
            viewVisible = false;
        }
    }
    
    /**
     * Helper for getting strings
     * @param id
     */
    protected String getString(int id) {
    	return mActivity.getString(id);
    }
    
    /**
     * This is a helper for wrapping the post method in a thread that 
     * waits for the view to be visible, which may not be the case immediately
     * upon view creation
     * @param aFunction
     */
    protected void postWhenReady(final Runnable aFunction) {
    	(new Thread() { 
    		@Override 
    		public void run() { 
    			// Polls every 50 ms and ignores interrupts, so posting happens only once the
    			// window is visible; gives up if the view is detached or the activity finishes.
    			while(!viewVisible && !detached && !mActivity.isFinishing())
    			{
    				try {
    					Thread.sleep(50);
    				} catch (InterruptedException e) {    				}
    			}
    			if(!viewVisible) {
    				return;
    			}
    			post(aFunction); 
    		}
    	}).start();
    }

		/**
		 * This is the function which will provide the layout resource id,
		 * or -1 for none
		 */
	protected abstract int getLayout();
}
