package com.welvavex.mobile.android.map.overlays;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import androidx.fragment.app.DialogFragment;

import com.welvavex.mobile.android.R;

/**
 * DialogFragment subclass that displays a list with one item selectable by the user.
 */
public class SingleChoiceListDialogFragment extends DialogFragment {

		//Names displayed in the list
	    private String[] names;
	    //Provides a hook to be called when the item in the list has been selected by the user
	    private DialogInterface.OnClickListener onItemClicklistener;
	       
	    /**
	     * A public no-argument constructor lets the framework create the fragment itself.
	     */
	    public SingleChoiceListDialogFragment() {
	       super();
	    }

	    public void setNames(String[] names) {
	  	  	this.names = names;
	    }

	    public void setOnItemClicklistener(DialogInterface.OnClickListener onItemClicklistener) {
	      this.onItemClicklistener = onItemClicklistener;
	    }

	    /**
	     * List items appear only when setNames and setOnItemClicklistener were both called before
	     * the dialog is built. Otherwise an empty AlertDialog is returned.
	     */
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // Wrapping the activity in SmallTextStyle makes the list use that style's text.
	        final AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.SmallTextStyle));
	        if (names != null) {
	            if (onItemClicklistener != null) {
	                alert.setItems(names, onItemClicklistener);	                
	            }
	        }
	        return alert.create();
	    }
}
