/*
 * Shows a search-filter dialog with four spinners for activity, distance, difficulty and
 * trailhead. The constructor inflates the layout first, because both it and setupSpinner look up
 * child views in the shared view field. Each spinner's starting selection is read from default
 * shared preferences. The search button writes the four selected positions back, dismisses the
 * dialog and then calls the caller's listener with BUTTON_POSITIVE. The cancel button only
 * dismisses, so it neither saves anything nor notifies the listener.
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

import com.welvavex.mobile.android.R;
import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.ActivityManager;

import java.util.Vector;

public class DialogSearchFilters extends AlertDialog {

	protected View view;

	public DialogSearchFilters(Context context, final DialogInterface.OnClickListener listener) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.dialog_search_filters, null);
		
		Vector<Activity> activities = ActivityManager.getActivities();
		// One slot more than there are activities, because position 0 holds the all-activities
		// label and position i holds activity i - 1; with 3 activities the array has 4 entries and
		// the loop fills positions 1 to 3.
		String[] activityNames = new String[activities.size() + 1];
		int i = 0;
		activityNames[i++] = getContext().getString(R.string.all_activities);
		while(i <= activities.size()) {
			activityNames[i] = activities.elementAt(i - 1).getName();
			i++;
		}
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Selections are stored as list positions and default to 0, which for the activity spinner
		// is the all-activities entry.
		final int selActivityIndex = sharedPreferences.getInt("search_filters_activity_index", 0);
		final int selDistIndex = sharedPreferences.getInt("search_filters_distance_index", 0);
		final int selDiffIndex = sharedPreferences.getInt("search_filters_difficulty_index", 0);
		final int selPOIIndex = sharedPreferences.getInt("search_filters_trailhead_index", 0);
		
		Spinner activitySpinner = (Spinner) view.findViewById(R.id.activitySpinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_spinner_item, activityNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		activitySpinner.setAdapter(adapter);
		activitySpinner.setSelection(selActivityIndex);
		
		final Spinner distSpinner = setupSpinner(R.id.distSpinner, R.array.select_search_distance);
		distSpinner.setSelection(selDistIndex);
		
		final Spinner diffSpinner = setupSpinner(R.id.difficultySpinner, R.array.select_search_difficulty);
		diffSpinner.setSelection(selDiffIndex);
		
		final Spinner poiSpinner = setupSpinner(R.id.trailHeadSpinner, R.array.select_search_trailhead);
		poiSpinner.setSelection(selPOIIndex);
		
		// A final copy is needed so the anonymous click listener below can capture the spinner.
		final Spinner fActivitySpinner = activitySpinner;
		Button searchButton = (Button) view.findViewById(R.id.search_button);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putInt("search_filters_activity_index", fActivitySpinner.getSelectedItemPosition());
				editor.putInt("search_filters_distance_index", distSpinner.getSelectedItemPosition());
				editor.putInt("search_filters_difficulty_index", diffSpinner.getSelectedItemPosition());
				editor.putInt("search_filters_trailhead_index", poiSpinner.getSelectedItemPosition());
				// commit writes synchronously, so the new values are already stored when the
				// listener runs below and reads them.
				editor.commit();
				
				DialogSearchFilters.this.dismiss();
				listener.onClick(DialogSearchFilters.this, BUTTON_POSITIVE);
			}
		});
		
		Button cancelButton = (Button) view.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				DialogSearchFilters.this.dismiss();
			}
		});
		
		// The layout's own buttons handle clicks, so no AlertDialog buttons are added.
		setView(view);
	}
	
	/**
	 * Fills the spinner with the given string-array resource; this must only be called after view
	 * has been inflated.
	 */
	protected Spinner setupSpinner(int viewId, final int arrayId) {
		Spinner spinner = (Spinner) view.findViewById(viewId);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				getContext(), arrayId, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		
		return spinner;
	}
	
}
