/*
 * Lets the user edit a trip's name, description, summary and directions to the trailhead. If
 * extras are present, it loads the trip by EXTRA_TRIP_ID from the trip manager and fills the
 * fields from it. The positive button returns all four texts, plus the trip id when a trip was
 * loaded, with result code 2 and finishes. When the configured application name is
 * TerrainNavigatorMobile, the name is checked first, and an empty or invalid name shows a toast
 * and keeps the dialog open. Only the name and description survive instance-state saving.
 */
package com.welvavex.mobile.android.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DialogTripEdit extends DialogActivity {
	/**
	 * Extra key for name of edit trip
	 */
	public static final String EXTRA_NAME = "extra_name";

	/**
	 * Extra key for description of edit trip
	 */
	public static final String EXTRA_DESCRIPTION = "extra_description";

	/**
	 * Extra key for summary of edit trip
	 */
	public static final String EXTRA_SUMMARY = "extra_summary";

	/**
	 * Extra key for directions_to_trail_head of edit trip
	 */
	public static final String EXTRA_DIRECTIONS_TO_TRAIL_HEAD = "extra_directions_to_trail_head";

	/**
	 * Extra key for id of edit trip
	 */
	public static final String EXTRA_TRIP_ID = "extra_trip_id";

	/** Edit view for the trip's name */
	protected EditText nameField;

	/** Edit view for the trip's desc */
	protected EditText descriptionField;

	/** Edit view for the trip's summary */
	protected EditText summary;

	/** Edit view for the trip's directions to trail head */
	protected EditText toTrailHead;

	private Trip trip;

	@Override
	protected String getViewTitle() {
		return getString(R.string.edit_trip);
	}

	@Override
	protected int utilViewLayout() {
		return R.layout.dialog_trip_edit;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The cast requires the trip manager instance to be an SQLiteTripManager, otherwise a
			// ClassCastException is thrown here.
			SQLiteTripManager dbMgr = ((SQLiteTripManager) TripManager.getInstance());
			// getInt yields 0 if the key is absent.
			int tripId = extras.getInt(EXTRA_TRIP_ID);
			trip = dbMgr.retrieveTrip(null, tripId, true, false);
		}
		
		nameField = (EditText) findViewById(R.id.TitleEditView);
		descriptionField = (EditText) findViewById(R.id.DescriptionEditView);
		summary = (EditText) findViewById(R.id.SummaryEditView);
		toTrailHead = (EditText) findViewById(R.id.ToTrailHeadEditView);
		// trip stays null when there were no extras or nothing was found; the fields then start
		// empty.
		if (trip != null) {
			nameField.setText(trip.getName());
			descriptionField.setText(trip.getDescription());
			summary.setText(trip.getSummary());
			toTrailHead.setText(trip.getTrailHead());

		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only name and description are written, under these two keys.
		outState.putString("trip-name", nameField.getText().toString());
		outState.putString("trip-desc", descriptionField.getText().toString());

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);

		// A missing key gives null, which leaves the field's current text untouched.
		String name = state.getString("trip-name");
		if (name != null)
			nameField.setText(name);

		String desc = state.getString("trip-desc");
		if (desc != null)
			descriptionField.setText(desc);
	}

	@Override
	protected void positiveButtonClicked() {
		// Calling equalsIgnoreCase on the literal means a null application name gives false and
		// takes the unvalidated branch.
		if ("TerrainNavigatorMobile".equalsIgnoreCase(ConfigurationManager.applicationName.get())) {		
			// The empty check runs before the character check, so an empty name gets this
			// dedicated message.
			if(nameField.getText().length() == 0){
				Toast.makeText(this, "Project name cannot be empty", Toast.LENGTH_LONG).show();
			}else if (isTripNameValid(nameField.getText().toString())) {
				Intent returningResults = new Intent();
				// The result carries a trip id only when an existing trip was loaded.
				if (trip != null)
					returningResults.putExtra(EXTRA_TRIP_ID, trip.getId());
				returningResults.putExtra(EXTRA_NAME, nameField.getText().toString());
				returningResults.putExtra(EXTRA_DESCRIPTION, descriptionField.getText().toString());
				returningResults.putExtra(EXTRA_SUMMARY, summary.getText().toString());
				returningResults.putExtra(EXTRA_DIRECTIONS_TO_TRAIL_HEAD, toTrailHead.getText().toString());
				setResult(2, returningResults);
				finish();
			} else {
				Toast.makeText(this, getString(R.string.invalid_trip_name_notification), Toast.LENGTH_LONG).show();
			}
		} else {
			// Outside that application no validation happens, so an empty name or any characters
			// are returned as typed.
			Intent returningResults = new Intent();
			if (trip != null)
				returningResults.putExtra(EXTRA_TRIP_ID, trip.getId());
			returningResults.putExtra(EXTRA_NAME, nameField.getText().toString());
			returningResults.putExtra(EXTRA_DESCRIPTION, descriptionField.getText().toString());
			returningResults.putExtra(EXTRA_SUMMARY, summary.getText().toString());
			returningResults.putExtra(EXTRA_DIRECTIONS_TO_TRAIL_HEAD, toTrailHead.getText().toString());
			setResult(2, returningResults);
			finish();
		}
	}

	private boolean isTripNameValid(String name) {
		// Rejects any of / \ : * ? " < > |.
		Pattern p = Pattern.compile("[/\\\\:*?\"<>|]");  
		Matcher m = p.matcher(name);

		// find looks for the first match anywhere in the name, so a single forbidden character
		// anywhere fails; for example "Day 1/2" is rejected while "Ridge Loop" passes.
		return !m.find();
	}
}
