/*
 * Shows seven trip statistic slots, each bound to a TripField that the user picks and that is
 * saved per activity in the default shared preferences. onActivityCreated fills the slots from
 * stored or default fields and hooks FieldsUpdater so its periodic updates refresh the slots on
 * the UI thread. The first TextView of each slot holds the chosen field's id as its view id:
 * updateStats reads it back, and setChoice writes all seven ids to preferences. onResume and
 * onPause start and stop the compass and a location listener, which is registered unless a trip is
 * active and recording.
 */
package com.welvavex.mobile.android.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.gps.AndroidLocationManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationListener;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.util.TextUtil;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.TripField;
import com.welvavex.outdoors.gpsapp.TripFieldManager;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;
import com.welvavex.outdoors.gpsapp.tracking.FieldsUpdater;

import java.util.Vector;

public class ComputerFragment extends OutdoorsFragment {

	private AlertDialog alertDialog;
	/**
	 * Key prefix for the stored layout; the activity id is appended, so activity 3 uses
	 * "stats_fields_3".
	 */
	protected final String fieldsStoragePref = "stats_fields_";
	/**
	 * Slot last tapped. showChoices returns null while it is unset, and updateStat(TripField)
	 * writes into it.
	 */
	protected LinearLayout clickedStat;
	/**
	 * Rebuilt by each showChoices in the order of TripFieldManager.getFields(), so setChoice can
	 * turn a dialog position back into a field.
	 */
	private ArrayAdapter<TripField> selectableFields;
	private LocationListener locationListener;
	private FieldsUpdater fieldsUpdater;
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		
		return inflater.inflate( R.layout.computer_fragment , container, false);
	}

	@Override
	public void onDestroyView() {
		// Remove the task from call FieldsUpdater.
		fieldsUpdater.setOnFieldsPeriodicUpdateFinishTask(null);
		
		super.onDestroyView();
	}
	
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		// setupViews looks slots up through getActivity().findViewById, so it needs the inflated
		// layout and runs here rather than in onCreateView.
		super.onActivityCreated(savedInstanceState);

        // Add views
        setupViews();

        // Get instance of FieldsUpdater
        fieldsUpdater = FieldsUpdater.getInstance();
        	
        // Set the task to update UI when FieldsUpdater updates fields periodically.
        fieldsUpdater.setOnFieldsPeriodicUpdateFinishTask(new Runnable()
    	{
    		@Override
    		public void run()
    		{
    		    // The periodic task can fire after the fragment is detached; getActivity() is then
    		    // null and the refresh is skipped.
    		    final FragmentActivity activity = getActivity();
    			if (activity != null){
                    activity.runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            // Refresh the view
                            updateStats();
                            // updateStats only posts to the handler, while updateViews is the
                            // base-class refresh hook.
                            updateViews();
                        }
                    });
                }
    		}
    	});

        // create a location listener to be registered for when this application is not recording activities
        locationListener = new LocationListener() {
			@Override
			public void positionChanged(GpsFixData location) {
                // update the fields using the new GpsFixData if necessary.
                fieldsUpdater.updateLocation(location);			
			}

			@Override
			public void gpsStatusChange(int satellites, long timestamp) {
			}		
        };
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// get the latest metrics
		ActivityRecorder ar = getOutdoorsApplication().getActivityRecorder();
		// Recomputes the recorder's metrics so the slots show current values when the fragment
		// becomes visible.
		if(ar != null){
            ar.updateMetrics();
        }
		
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// remove our location listener
		removeLocationListener();
		
		// disable the compass
		LocationManager lm = com.welvavex.mobile.gps.LocationManager.getActiveLocationManager();
		// The cast assumes the active manager is an AndroidLocationManager.
		if (lm != null)
			((AndroidLocationManager)lm).stopCompass(getActivity());
		
		ActivityRecorder ar = getOutdoorsApplication().getActivityRecorder();
		if(ar != null){
            ar.setRecordingListener(null);
        }
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// enable the compass
		LocationManager lm = com.welvavex.mobile.gps.LocationManager.getActiveLocationManager();
		if (lm != null)
		{
			((AndroidLocationManager)lm).startCompass(getActivity());
		}
		
		// The listener state follows the recording state at each resume, so the same listener is
		// not both fed by recording and registered here.
		if( getOutdoorsApplication().tripActive() && getOutdoorsApplication().isRecording() )
		{
			removeLocationListener();
		}
		else {
			addLocationListener();
		}
		
		// Slots are re-read from their label ids and the base views are refreshed on every resume.
		updateStats();
		updateViews();
	}
	
	@Override
	public void createdTrip() {
		super.createdTrip();
		updateStats();
		updateViews();
	}
	
	@Override
	public void onTrackingStarted() {
		super.onTrackingStarted();
		// The tracking hooks refresh only the base views, not the stat slots.
		updateViews();
	}
	
	@Override
	public void onTrackingPaused() {
		super.onTrackingPaused();
		updateViews();
	}
	
	@Override
	public void onTrackingStopped() {
		super.onTrackingStopped();
		updateViews();
	}
	


    /*
     * Removes the location listener from the LocationManager
     */
	private void removeLocationListener()
	{
		// only if it has been created
		if(locationListener != null){
			LocationManager.removeListener(locationListener);
		}
	}

    /*
     * Adds the location listener to the LocationManager
     */
	private void addLocationListener()
	{
		// only if it has been created
		if(locationListener != null){
			// The null check matters because the listener only exists after onActivityCreated.
			LocationManager.addListener(locationListener);
		}
	}

	protected void setupViews() {
		Vector<LinearLayout> stats = getStatLayouts();
		Vector<TripField>    fields = getStoredFields();

		
		// Slot i takes the i-th stored field; with 5 stored fields, slots 0 to 4 are filled and
		// slots 5 and 6 are shown empty with "----".
		for (int i = 0; i < stats.size(); i++)
		{	
			final LinearLayout stat = stats.elementAt(i);

			stat.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					clickedStat = stat;
					// clickedStat was set on the line before, so showChoices does not return null
					// here.
					showChoices().show();
				}
			});
			
			if (fields.size() > i) 
				updateStat(stat, fields.elementAt(i));
			else 
				updateStat(stat, null);
		}

	}

	protected Vector<LinearLayout> getStatLayouts() {
		LinearLayout first = (LinearLayout)getActivity().findViewById(R.id.TripViewStatsFirstRow);
		
		LinearLayout secondLeft  = (LinearLayout)getActivity().findViewById(R.id.TripViewStatsSecondRowLeft);
		LinearLayout secondRight = (LinearLayout)getActivity().findViewById(R.id.TripViewStatsSecondRowRight);

		LinearLayout thirdLeft   = (LinearLayout)getActivity().findViewById(R.id.TripViewStatsThirdRowLeft);
		LinearLayout thirdRight  = (LinearLayout)getActivity().findViewById(R.id.TripViewStatsThirdRowRight);

		LinearLayout fourthLeft  = (LinearLayout)getActivity().findViewById(R.id.TripViewStatsFourthRowLeft);
		LinearLayout fourthRight = (LinearLayout)getActivity().findViewById(R.id.TripViewStatsFourthRowRight);
		
		Vector<LinearLayout> stats = new Vector<LinearLayout>();
		// This order fixes each slot's position: the first row, then the left and right slots of
		// rows two to four. Stored ids are read and written in the same order.
		stats.add(first);
		
		stats.add(secondLeft);
		stats.add(secondRight);
		
		stats.add(thirdLeft);
		stats.add(thirdRight);
		
		stats.add(fourthLeft);
		stats.add(fourthRight);

		return stats;
	}
	
	/**
	 * Created when the fragment is constructed; posted runnables run on that thread's looper.
	 */
	final Handler statsUpdateHandler = new Handler();
	
	final Runnable updateStats = new Runnable()
	{
		@Override
		public void run()
		{
			// getStatLayouts needs the activity, so nothing is done while detached.
			if( getActivity() == null )
				return;
			Vector<LinearLayout> stats = getStatLayouts();

			for (int i = 0; i < stats.size(); i++)
			{
				LinearLayout stat = stats.elementAt(i);
				// The field id comes back from the label's view id, which updateStat set.
				TripField field = TripFieldManager.getFieldById(((TextView)stat.getChildAt(0)).getId());
				updateStat(stat, field);
			}
		}
	};
	
	public void updateStats()
	{ 
		statsUpdateHandler.post(updateStats);
	}

	protected void updateStat(TripField field) {
		updateStat(clickedStat, field);
	}
	
	/**
	 * Each slot is a label TextView at child 0 and a ViewGroup at child 1 holding the value and
	 * units TextViews.
	 */
	private void updateStat(LinearLayout statLayout, TripField field) {
		
		if (field == null) {
			((TextView)statLayout.getChildAt(0)).setId(0);
			((TextView)statLayout.getChildAt(0)).setText("");

			ViewGroup value = (ViewGroup)statLayout.getChildAt(1); // value and units
			((TextView)value.getChildAt(0)).setText("----");
			((TextView)value.getChildAt(1)).setText("");
			return;
		}

		// field label
		String fieldLabel = field.getName().length() > 10 ? field.getShortName() : field.getName();
		((TextView)statLayout.getChildAt(0)).setId(field.getId());
		((TextView)statLayout.getChildAt(0)).setText(fieldLabel);
		
		ViewGroup value = (ViewGroup)statLayout.getChildAt(1); // value and units
		((TextView)value.getChildAt(0)).setText(field.getValue());
		((TextView)value.getChildAt(1)).setText(field.getUnitLabel());
		
		if (field.getId() == TripFieldManager.LOCATION_ID) {
			if (statLayout.getId() == R.id.TripViewStatsFirstRow) {
				((TextView)value.getChildAt(0)).setTextSize(17);
				((TextView)value.getChildAt(0)).setText(field.getValue().replace('\n', ' '));
			}
			else {
				// small geartext
				((TextView)value.getChildAt(0)).setTextSize(15);
				((TextView)value.getChildAt(0)).setMaxLines(2);
				((TextView)value.getChildAt(0)).setPadding(0, 5, 0, 0);
			}
		}
		else if (field.getId() == TripFieldManager.MODE_ID) {
			if (statLayout.getId() == R.id.TripViewStatsFirstRow) 
				((TextView)value.getChildAt(0)).setTextSize(19);
			else {
				// small time text
				((TextView)value.getChildAt(0)).setTextSize(17);
                ((TextView)value.getChildAt(0)).setMaxLines(1);
			}
		}
		else {
			// Fields other than location and mode take their look from styles, with a larger one
			// for the first row.
			if (statLayout.getId() == R.id.TripViewStatsFirstRow)
				((TextView)value.getChildAt(0)).setTextAppearance(getActivity(), R.style.StatsMainTextStyle);
			else {
				((TextView)value.getChildAt(0)).setTextAppearance(getActivity(), R.style.StatsSecondaryTextStyle);
				((TextView)value.getChildAt(0)).setMaxLines(1);
			}
		}
	}

	protected Vector<TripField> getStoredFields() {
		String stored = "";
		Vector<TripField> storedFields;
		int activityId = getOutdoorsApplication().getCurrentActivity().getId();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The key includes the activity id, so each activity keeps its own slot layout.
		stored = prefs.getString(fieldsStoragePref+activityId, "");
		
		if (!stored.equals(""))
		{
			storedFields = new Vector<TripField>();

			for (String id : TextUtil.split(stored, ","))
			{
				// Pieces that fail to parse, such as an empty one, are skipped; "4,7,0," gives ids
				// 4, 7 and 0.
				try { storedFields.add(TripFieldManager.getFieldById(Integer.parseInt(id))); }
				catch (NumberFormatException e) {}
			}
		}
		else storedFields = ActivityManager.getDefaultFields(activityId);
		return storedFields;
	}
	
	public AlertDialog showChoices() {
		if (clickedStat == null) return null;
		// A dialog that is already showing is returned again, so repeated taps do not stack
		// dialogs.
		if (alertDialog != null && alertDialog.isShowing()) return alertDialog;

		View currentStat = clickedStat.getChildAt(0);
		int currentStatId = currentStat != null ? currentStat.getId() : -1;

		int idx = -1;

		Vector<TripField> fields = TripFieldManager.getFields();
		
		selectableFields = new ArrayAdapter<TripField>(getActivity(), android.R.layout.select_dialog_singlechoice);
		
		for(int i = 0; i < fields.size(); i++)
		{
			TripField field = fields.elementAt(i);
			// idx becomes the position the matching field will take in the adapter; it stays -1 if
			// the slot is empty or its id is not among the fields.
			if (field.getId() == currentStatId)
				idx = selectableFields.getCount();
			
			selectableFields.add(field);
		}
		
		String title;
		
		// Offers to switch when the slot already shows a listed field, and to choose otherwise.
		if (idx != -1)	title = getString(R.string.switch_stat);
		else			title = getString(R.string.choose_stat);
		
		alertDialog = new AlertDialog.Builder(getActivity())
		.setTitle(title)
		.setSingleChoiceItems(selectableFields, idx, 
			new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int idx) {
					setChoice(idx);
					dialog.dismiss();
					// Clearing the reference lets the next showChoices build a fresh dialog.
					alertDialog = null;
				}
			}
		)
		.create();	
		
		return alertDialog;
	}

	protected void setChoice(int idx) {
		TripField field = selectableFields.getItem(idx);
		
		updateStat(field);
		
		if(field.getId() == TripFieldManager.CALORIES_ID)
		{
			// The calories field is still set; a toast notes that the weight is still at its
			// default value.
			if(ConfigurationManager.weight.get() == ConfigurationManager.weight.getDefaultValue())
			{
				mActivity.showToast(R.string.calories_weight_required);
			}
		}

		// now persist into preferences
		Vector<LinearLayout> stats = getStatLayouts();

		int activityId = getOutdoorsApplication().getCurrentActivity().getId();

		String storage = "";
		// The whole string is rebuilt from all seven label ids; for example "4,7,0,0,0,0,0," with
		// a trailing comma that getStoredFields skips.
		for (int i = 0; i < stats.size(); i++) {
			LinearLayout stat = stats.elementAt(i);
			int id = stat.getChildAt(0).getId();
			storage += id +",";
		}
		
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
		editor.putString(fieldsStoragePref+activityId, storage);
		// commit writes synchronously before returning.
		editor.commit();
	}
}
