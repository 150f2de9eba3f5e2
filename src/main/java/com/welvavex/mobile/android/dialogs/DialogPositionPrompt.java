package com.welvavex.mobile.android.dialogs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.widgets.PositionEntryView;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationListener;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;
import com.welvavex.outdoors.gpsapp.dao.Trip;

/**
 * Dialog Activity that prompts the user for position information.
 * Also used as an Activity, if launched with an Intent the launch call will be
 * made via startActivityForResult. You'll receive resultCode 2 (dialog, OK clicked).
 *
 * If EXTRA_BOOL_LOCATION_PROVIDED is given and true, a position should be provided.
 * @see EXTRA_LAT and EXTRA_LONG to define the dialog's initial coordinates.
 * @see EXTRA_NAME and EXTRA_DESCRIPTION to specify an initial label for the point. If the
 * name is non-null, the point will be assumed to be an existing point being edited.
 * @see EXTRA_POI_ID to specify the POI's ID, if editing an existing point
 * @see EXTRA_MODE to indicate GPS mode of provided coordinates
 * @see EXTRA_ACCURACY for the accuracy of the provided coordinates
 */
public class DialogPositionPrompt extends DialogActivity {
	/**
	 * Extra key for name of point
	 */
	public static final String EXTRA_NAME = "extra_name";

	/**
	 * Extra key for latitude
	 */
	public static final String EXTRA_LAT = "extra_lat";

	/**
	 * Extra key for longitude
	 */
	public static final String EXTRA_LONG = "extra_long";

	/**
	 * Extra key for altitude
	 */
	public static final String EXTRA_ALT = "extra_alt";

	/**
	 * Extra key for accuracy of provided position
	 */
	public static final String EXTRA_ACCURACY = "extra_accuracy";

	/**
	 * Extra key indicating that prompt is for new point
	 */
	public static final String EXTRA_IS_NEW_POINT = "extra_is_new_point";

	/**
	 * Extra key indicating collected media
	 */
	public static final String EXTRA_HAS_MEDIA = "extra_has_media";

	/**
	 * Extra key for description of point
	 */
	public static final String EXTRA_DESCRIPTION = "extra_desc";

	/**
	 * Extra key for GPS mode of provided position
	 */
	public static final String EXTRA_MODE = "extra_mode";
	
	/**
	 * Extra key for passing in the latitude/longitude or not
	 */
	public static final String EXTRA_BOOL_LOCATION_PROVIDED = "extra_bool_location_provided";
	
	/**
	 * Extra key for type of POI
	 */
	public static final String EXTRA_TYPE = "extra_type";
	
	/**
	 * Extra key for ID of POI
	 */
	public static final String EXTRA_POI_ID = "extra_poi_id";
	
	/**
	 * Stays -1 for a new point; EXTRA_POI_ID is read only when EXTRA_NAME is present, and getInt
	 * gives 0 if the id key is absent.
	 */
	protected int poiId = -1;
	protected String poiName, poiDesc;

	/**
	 * May stay null until a fix arrives; it is replaced only when positionEntry.updatePosition
	 * accepts the new fix.
	 */
	private GpsFixData localcurrentWaypointPosition;

	/** Edit view for the waypoint's name */
	protected TextView nameView;
	
	/** Edit view for the waypoint's description */
	protected TextView descView;

	/** Editable position entry view */
	protected PositionEntryView positionEntry;

	private boolean isNewPoint = false;
	
	private LocationListener locationListener;

	private boolean locationProvided = false;

	@Override
	protected String getViewTitle() {
		return getString(R.string.edit_waypoint);
	}

	@Override
	protected int utilViewLayout() {
		return R.layout.dialog_waypoint;
	}
	
	@Override
	protected void setupButtons(){
		if (isNewPoint)
			setRightText(R.string.mark);
		else 
			setRightText(R.string.save);
		
		setLeftText(R.string.cancel);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// -- keep the soft keyboard hidden when the dialog opens
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// Without extras there is nothing to show, so the activity closes, and the return keeps
		// the views from being used.
		if (extras == null) {
			OutdoorsApplication.notifyDeveloperIssue(
					"DialogPositionPrompt", "extras is null!", true);

			finish();
			return;
		}

		// initViews must come first because extractExtras calls positionEntry. The first update
		// fills in the generated name, and the second applies whatever the extras supplied.
		initViews();
		setupOrUpdateViews();
		extractExtras(extras);
		setupOrUpdateViews();
	}

	/**
	 * Accuracy arrives in extras scaled by 1/1000 of the stored int, so 2.5 becomes 2500 here and
	 * createReturnIntent turns it back into 2.5. The cast truncates, so 2.5004 also gives 2500.
	 */
	protected void extractExtras(Bundle extras) {
		isNewPoint = extras.getBoolean(EXTRA_IS_NEW_POINT, false);
		
		// -- attempt to get GpsFixData passed to us in the intent
		locationProvided = extras.getBoolean(EXTRA_BOOL_LOCATION_PROVIDED, false);
		//if a custom point is longpressed, it gets passed in here
		if(locationProvided){
			//make location editable
			positionEntry.setEditOn(locationProvided);
			// getDouble returns 0.0 for a missing EXTRA_LAT or EXTRA_LONG.
			localcurrentWaypointPosition = GpsFixData.create(extras.getDouble(EXTRA_LAT), extras.getDouble(EXTRA_LONG), System.currentTimeMillis());
			if(extras.containsKey(EXTRA_MODE)){
				localcurrentWaypointPosition.setMode(extras.getInt(EXTRA_MODE));
			}
	
			if(extras.containsKey(EXTRA_ACCURACY))
				localcurrentWaypointPosition.setAccuracy((int)(extras.getDouble(EXTRA_ACCURACY) * 1000)); 
		}
		else{//make a new point and get current location
			//or get a recent good fix position
			localcurrentWaypointPosition = tryGettingRecentGoodFix();
			// If there is no usable recent fix, the position is filled in later by the single-shot
			// callback.
			if(localcurrentWaypointPosition == null){
				requestSingleShotLocation();
			}
		}

		// A non-null name marks an existing point being edited.
		if (extras.getString(EXTRA_NAME) != null) {
			poiName = extras.getString(EXTRA_NAME);
			poiDesc = extras.getString(EXTRA_DESCRIPTION);
			poiId = extras.getInt(EXTRA_POI_ID);
		}
	}

	/**
	 * Returns null unless a trip is active and its last good fix is at most 5000 ms old with
	 * accuracy at most 5000. A fix without accuracy is rejected.
	 */
	private GpsFixData tryGettingRecentGoodFix() {
		GpsFixData currentPosition = null;

		// did the user start this trip?
		boolean activeTrip = getOutdoorsApplication().tripActive();
		if (activeTrip) {
			currentPosition = LocationManager.getActiveLocationManager().getLastGoodPosition();
			// is the age and quality within limits?
			if(currentPosition != null && (System.currentTimeMillis() - currentPosition.getSystemTimestamp() > 5000
					|| !checkAccuracy(currentPosition, 5000))) {
				currentPosition = null;
			}
		}
		return currentPosition;
	}

	private void requestSingleShotLocation() {
		// The fix arrives through this Handler. The field is set only if the entry view accepts
		// the fix, so the two cannot disagree.
		WelvavexBaseApplication.requestSingleShotLocation(new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				GpsFixData message = (GpsFixData) msg.obj;
				if(positionEntry.updatePosition(message))
					localcurrentWaypointPosition = message;
				return true;
			}
		}), this);
	}
	
	/**
	 * For TNP apps without a provided location, the current position is echoed live and 1 is
	 * returned. The null check registers the listener only once. Every other path drops any live
	 * listener and leaves only the hide-accuracy behaviour.
	 */
	@Override
	protected int defaultTrackMode() {
		if(!locationProvided && isTNPApp()){
			if (locationListener == null) {
				positionEntry.setManualLocationEditingListener(new PositionEntryView.ManualLocationEditingListener() {
					@Override
					public void onStartEditingManually() {
						// On the first manual edit the live updates stop. The guard makes later
						// edits do nothing here.
						if (locationListener != null) {
							// no longer echo the current location to the view
							LocationManager.removeListener(locationListener);
							locationListener = null;
							
							// hide accuracy, as it no longer makes sense.
							positionEntry.hideModeAndAccuracy();
							
							// The fix is rebuilt from latitude and longitude only, with the
							// current time and MANUAL mode, so no accuracy or altitude from GPS is
							// carried over.
							if (localcurrentWaypointPosition != null) {
								// Clear various data about the old location, as it is no longer applicable.
								localcurrentWaypointPosition = GpsFixData.create(localcurrentWaypointPosition.getLatitude(),
										localcurrentWaypointPosition.getLongitude(), 
										System.currentTimeMillis());
								localcurrentWaypointPosition.setMode(PrecisionLocation.Mode.MANUAL.getIntValue());
							}
							positionEntry.updatePosition(localcurrentWaypointPosition);
						}
					}
				});
				locationListener = new LocationListener() {
					@Override
					public void positionChanged(final GpsFixData argLocation) {
						// View updates and writes to the field are posted to the UI thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Gives every fix a mode, so createReturnIntent can report mode
								// and accuracy for it.
								if(!argLocation.isModeAvailable())
									argLocation.setMode(PrecisionLocation.Mode.UNKNOWN.getIntValue());
								if(positionEntry.updatePosition(argLocation))
									localcurrentWaypointPosition = argLocation;
								
							}
						});
					}
					
					@Override
					public void gpsStatusChange(int status, long elapsedTime) {
					}
				};
				LocationManager.addListener(locationListener);
			}

			return 1;
		}
		
		if (locationListener != null) {
			LocationManager.removeListener(locationListener);
			locationListener = null;
		}
		if(positionEntry != null){
			positionEntry.setManualLocationEditingListener(new PositionEntryView.ManualLocationEditingListener() {
				@Override
				public void onStartEditingManually() {
					positionEntry.hideModeAndAccuracy();
				}
			});
		}
		
		return super.defaultTrackMode();
	}

	/**
	 * Fails when the fix has no accuracy. The limit is inclusive, so 5000 passes against 5000.
	 */
	private boolean checkAccuracy(GpsFixData currentPosition, double qualityRequestedMeters) {
		return currentPosition.hasLatLonAccuracy() && 
			currentPosition.getLatLonAccuracy() <= qualityRequestedMeters;
	}

	private boolean checkAccuracy(GpsFixData currentPosition) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		String qualityThresh = sharedPreferences.getString("accuracy_threshold", null);
		if(qualityThresh != null) {
			double qualityRequestedMeters = Double.parseDouble(qualityThresh) * 1000.0;

			return checkAccuracy(currentPosition, qualityRequestedMeters);
		}
		else
			return true;
	}
	
	protected void initViews() {
		View nameEntryView = findViewById(R.id.name_entry);
		((TextView) nameEntryView.findViewById(R.id.label_view))
			.setText(R.string.name);
		nameView = (TextView) nameEntryView.findViewById(R.id.entry_view);

		View descEntryView = findViewById(R.id.desc_entry);
		((TextView) descEntryView.findViewById(R.id.label_view))
			.setText(R.string.description);
		descView = (TextView) descEntryView.findViewById(R.id.entry_view);

		positionEntry = (PositionEntryView) findViewById(R.id.position_entry);
	}

	protected void setupOrUpdateViews() {
		positionEntry.updatePosition(localcurrentWaypointPosition);

		// if we aren't given a POI, then we defacto generate the name
		// -- otherwise we're editing an existing POI
		if(poiName == null) {
			// With prefix "X" the name reads "X - <poi> N"; with an empty prefix it reads "<poi>
			// N".
			String prfx = ConfigurationManager.objectPrefix.get();
			String autoname = prfx + (prfx.length() > 0 ? " - " : "") + getString(R.string.poi) + " ";

			Trip cTrip = getOutdoorsApplication().getRecordingTrip();
			if (cTrip != null) {
				// The next point id is read under the trip's read lock, and finally always
				// releases it.
				int vLock = cTrip.readLock();
				try {
					autoname += cTrip.getNextPointId(1);
				}
				finally {
					cTrip.readUnlock(vLock);
				}
			}
			else {
				// With no recording trip, numbering starts at 1.
				autoname += "1";
			}

			// Append platform to the waypoint name.
			if (ConfigurationManager.serverUrl.get().indexOf("vdev") != -1)
				autoname += " Android";

			nameView.setText(autoname);
		}
		else {
			nameView.setText(poiName);
			descView.setText(poiDesc);
		}
	}

	@Override
	protected void onDestroy() {
		if (locationListener != null) {
			LocationManager.removeListener(locationListener);
			locationListener = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		// These keys must match those read in onRestoreInstanceState.
		state.putString("name", nameView.getText().toString());
		state.putString("desc", descView.getText().toString());
		state.putInt("id", poiId);

		super.onSaveInstanceState(state);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);

		poiId = state.getInt("id");

		// The restored text becomes poiName, so a later setupOrUpdateViews shows it and does not
		// generate a new name.
		poiName = state.getString("name");
		if(poiName != null)
			nameView.setText(poiName);

		poiDesc = state.getString("desc");
		if(poiDesc != null)
			descView.setText(poiDesc);
		
		setLeftText(R.string.cancel);
	}

	protected Intent createReturnIntent() throws WelvavexException {
		GeodeticCoordinate geoPosition = positionEntry.getPosition();
		// Returns null when the entry view has no position, and rightClicked then treats that as a
		// cancel.
		if (geoPosition != null) {
			Intent waypoint = new Intent();
			waypoint.putExtra(EXTRA_NAME, nameView.getText().toString());
			waypoint.putExtra(EXTRA_DESCRIPTION, descView.getText().toString());

			waypoint.putExtra(EXTRA_LAT, geoPosition.getLatitude());
			waypoint.putExtra(EXTRA_LONG, geoPosition.getLongitude());
			// Altitude is sent only when the held fix reports one, so a manual position has none.
			if(localcurrentWaypointPosition != null && localcurrentWaypointPosition.isAltitudeAvailable())
				waypoint.putExtra(EXTRA_ALT, geoPosition.getAltitude());

			if(localcurrentWaypointPosition != null && localcurrentWaypointPosition.isModeAvailable()){
				waypoint.putExtra(EXTRA_MODE, localcurrentWaypointPosition.getMode());
				double accuracy = (double)localcurrentWaypointPosition.getLatLonAccuracy();
				// Undoes the scaling from extractExtras, so 2500 becomes 2.5.
				accuracy = accuracy/(double)1000;
				waypoint.putExtra(EXTRA_ACCURACY, accuracy); 
			}

			// Always included; it is -1 for a new point that was never restored.
			waypoint.putExtra(EXTRA_POI_ID, poiId);
			return waypoint;
		}
		else
			return null;
	}

	@Override
	public void rightClicked(View v){
		try {
			Intent returningResults = createReturnIntent();

			if (returningResults != null) {
				// Result code 2 signals OK. The trip serial is bumped only on success.
				setResult(2, returningResults);
				PointOfInterest.incrementSerialInTrip();
				finish();
			} else {
				// Cancel newly created point.
				leftClicked(v);
			}
		}
		catch (WelvavexException e) {
			// A WelvavexException from reading the position leaves the dialog open with a toast.
			showToast(e.getMessage());
		}
	}

}
