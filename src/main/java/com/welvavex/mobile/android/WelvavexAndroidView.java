/*
 * Screen content built as a LinearLayout that handles its own dialogs and passes dialog, toast and
 * progress requests on to its hosting activity. showDialog(int) asks onCreateDialog for a dialog,
 * shows it and remembers it, and dismissDialog or removeDialog later close that remembered dialog.
 * Subclasses override onCreateDialog and the lifecycle hooks as needed.
 */
package com.welvavex.mobile.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Screen content hosted as a view, with no-op lifecycle hooks for subclasses. The context must be
 * an Activity, and a WelvavexBaseActivity for the showDialog(String, String), showToast and
 * showProgressDialog helpers, or the casts throw.
 */
public abstract class WelvavexAndroidView extends LinearLayout {

    /**
     * Only the most recently shown dialog is held here; showing another replaces this reference
     * without dismissing the earlier one.
     */
    private Dialog lastDialog;
    public void onPause(){}
    public void onResume(){}
    public void onDestroy(){}

    public WelvavexAndroidView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WelvavexAndroidView(Context context) {
        super(context);

    }

    protected final Activity getBaseActivity() {
        return (Activity)getContext();
    }
    
    /**
     * When onCreateDialog returns null nothing is shown and the remembered dialog stays unchanged.
     */
    protected void showDialog(int idToShow) {
        final Dialog dialogToShow = onCreateDialog(idToShow);
        if (dialogToShow != null) {
            lastDialog = dialogToShow;
            dialogToShow.setOwnerActivity(getBaseActivity());
            dialogToShow.show();
        }
    }

    
    /**
     * The id is not consulted: this closes whichever dialog showDialog(int) stored last and clears
     * it, so a second call does nothing.
     */
    protected void dismissDialog(int idToShow) {
        if (lastDialog != null) {
            lastDialog.dismiss();
            lastDialog = null;
        }
    }

    /**
     * Does exactly what dismissDialog does.
     */
    protected void removeDialog(int idToShow) {
        if (lastDialog != null) {
            lastDialog.dismiss();
            lastDialog = null;
        }
    }

    /**
     * Returns null by default, so showDialog(int) shows nothing until a subclass overrides this.
     */
    protected Dialog onCreateDialog(int dialogId) {
        return null;
    }

    /**
     * The cast throws if the view with this id is not a Button, and a missing view causes a
     * NullPointerException; each click starts activity c from the hosting activity.
     */
    protected void setupMenuButton(int id, final Class<?> c) {
        Button helpBtn = (Button) (findViewById(id));
        helpBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mainScreenMenuIntent = new Intent(getBaseActivity(),
                        c);
                getBaseActivity().startActivity(mainScreenMenuIntent);
            }
        });
    }

    public String getString(int id) {
        return getContext().getString(id);
    }

    protected void showDialog(String title, String message) {
            ((WelvavexBaseActivity)getBaseActivity()).showDialog(title, message);
    }

    protected void showDialog(int id, int message) {
            ((WelvavexBaseActivity)getBaseActivity()).showDialog(id, message);
    }

    protected void showToast(final int message) {
            ((WelvavexBaseActivity)getBaseActivity()).showToast(message);
    }

    protected void showToast(final String message) {
            ((WelvavexBaseActivity)getBaseActivity()).showToast(message);
    }

    protected void showProgressDialog(final String message) {
            ((WelvavexBaseActivity)getBaseActivity()).showProgressDialog(message);
    }
}
