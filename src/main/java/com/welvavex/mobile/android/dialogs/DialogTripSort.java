/*
 * Shows a trip-sort dialog with a spinner for the sort field and a toggle for ascending order.
 * Both start from default shared preferences. The OK button stores the spinner position and toggle
 * state, dismisses, and then calls the caller's listener with BUTTON_POSITIVE.
 */
package com.welvavex.mobile.android.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.welvavex.mobile.android.R;

public class DialogTripSort extends AlertDialog {

	protected View view;

	public DialogTripSort(Context context, final DialogInterface.OnClickListener listener) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.dialog_trip_sort, null);
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Without stored values, the second option (position 1) is selected and the order toggle
		// starts unchecked, i.e. not ascending.
		final int selSortIndex = sharedPreferences.getInt("trip_sort_field", 1);
		final boolean asc = sharedPreferences.getBoolean("trip_sort_asc", false);
		
		final Spinner sortSpinner = setupSpinner(R.id.sortSpinner, R.array.trip_sort_options);
		sortSpinner.setSelection(selSortIndex);
		
		Button okButton = (Button) view.findViewById(R.id.ok_button);
		final ToggleButton orderToggle = (ToggleButton) view.findViewById(R.id.orderToggle);
		orderToggle.setChecked(asc);
		
		final Spinner fSortSpinner = sortSpinner;
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putInt("trip_sort_field", fSortSpinner.getSelectedItemPosition());
				editor.putBoolean("trip_sort_asc", orderToggle.isChecked());
				// commit writes synchronously, so the listener called below sees the new sort
				// settings.
				editor.commit();
				
				DialogTripSort.this.dismiss();
				listener.onClick(DialogTripSort.this, BUTTON_POSITIVE);
			}
		});
		
		setView(view);
	}
	
	/**
	 * Same as a plain spinner setup, except that the app's own item_spinner layouts are used for
	 * the item and the dropdown.
	 */
	protected Spinner setupSpinner(int viewId, final int arrayId) {
		Spinner spinner = (Spinner) view.findViewById(viewId);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				getContext(), arrayId, R.layout.item_spinner);
		adapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
		spinner.setAdapter(adapter);
		
		return spinner;
	}
	
}
