/*
 * A LinearLayout that shows a GPS fix in the configured coordinate format and reads back a
 * position the user types in. After inflation, fetchViews sets up the grid zone filter, the USNG
 * spacing watcher and the format spinner. Both a spinner selection and updatePosition call
 * updateViews, which picks the UTM, USNG/MGRS or degree layout from positionFormat and fills it
 * through GeodeticUtil.formatGeodeticCoordinate. getPosition returns the stored fix, or parses the
 * visible fields once editOn is set. setManualLocationEditingListener can only reach the degree
 * fields that updateViews(int) has already cached, so it depends on call order.
 */
package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.Datum;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.geodetic.IllegalCoordinateFormatException;
import com.welvavex.mobile.geodetic.UTMCoordinate;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * View used to display coordinate data.
 */
public class PositionEntryView extends LinearLayout {

    /**
     * Last fix passed to updatePosition. It is null until then, and every fill method skips
     * writing fields while it is null.
     */
    private GpsFixData position;

    /**
     * Format id read from configuration at construction and read again after each spinner
     * selection. It decides both which layout updateViews shows and how getPosition parses input.
     */
    private int positionFormat = (int) ConfigurationManager.locationFormat.get();

    /**
     * Datum used to format displayed coordinates and to interpret typed ones. A spinner selection
     * replaces it when changeLocationFormat returns a datum.
     */
    private Datum datum = Datum.fromName(ConfigurationManager.datum.get());

    private Context mContext;



    /**
     * Shared touch listener. It is null until a non-null editing listener is set and is reset to
     * null when the editing listener is removed, so updateViews(int) then attaches null to the
     * degree fields.
     */
    private View.OnTouchListener locationEditTextTouchListener;
    /**
     * When true, getPosition parses the typed fields instead of returning the fix. It is set by
     * setEditOn or by an ACTION_UP on any field that carries the touch listener.
     */
    private boolean editOn = false;

    private SharedPreferences sharedPrefs;
    private EditText usngTextEdit;
    private EditText gridZoneTextEdit;
    private EditText eastingTextEdit;
    private EditText northingTextEdit;
    /**
     * Direction buttons and degree fields are cached lazily by setupDirButton and
     * updateViews(int). They stay null until a degree layout has been shown.
     */
    private ToggleButton dirButtonLon, dirButtonLat;
    private EditText minTextEditLon, secTextEditLon, degTextEditLon;
    private EditText minTextEditLat, secTextEditLat, degTextEditLat;
    private TextView timeToFixTextView;
    private final Handler customHandler = new Handler();
    private long startTime = 0L;

    /**
     * Kept in a field so that fetchViews adds the watcher to the USNG field only once, even if it
     * runs again.
     */
    private TextWatcher usngTextSeparator;

    private Runnable updateTimerThread = new Runnable() {

        public void run() {
            // show the time elapsed since startTime
            if (timeToFixTextView != null) {
                long timeInMilliseconds = SystemClock.elapsedRealtime()
                        - startTime;
                // formatElapsedTime takes seconds, so 75000 ms becomes 75 and displays as 01:15.
                timeToFixTextView.setText(DateUtils.formatElapsedTime(timeInMilliseconds / 1000));
            }

        }

    };

    public PositionEntryView(Context context) {
        super(context);
        this.mContext = context;
        // The preferences file is named after the simple class name and is private to the app.
        this.sharedPrefs = context.getSharedPreferences(PositionEntryView.class.getSimpleName(), Context.MODE_PRIVATE);
    }
    public PositionEntryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        this.sharedPrefs = context.getSharedPreferences(PositionEntryView.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child views exist only after inflation, so they are looked up here rather than in the
        // constructors.
        fetchViews();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops any pending timer runnable before the view leaves the window.
        customHandler.removeCallbacks(updateTimerThread);
        super.onDetachedFromWindow();
    }

    /*****************************
     * position handling
     *****************************/

    public void setEditOn(boolean editOn) {
        this.editOn = editOn;
    }

    /**
     * Stores the fix and redraws it in the current format. Always returns true.
     */
    public boolean updatePosition(GpsFixData position) {
        this.position = position;

        updateViews();
        return true;
    }

    /**
     * Hides the accuracy and mode rows, but the next updateViews runs updateModeAndAccuracy, which
     * may show them again.
     */
    public void hideModeAndAccuracy() {
        View accuracyLayout = findViewById(R.id.layout_accuracy);
        if (accuracyLayout.getVisibility() == View.VISIBLE)
            accuracyLayout.setVisibility(View.GONE);

        View modeLayout = findViewById(R.id.layout_mode);
        if (modeLayout.getVisibility() == View.VISIBLE) {
            modeLayout.setVisibility(View.GONE);
        }
    }



    /*****************************
     * update views
     *****************************/

    private void updateViews() {
	// Both UTM variants share one three-field layout. They differ only in the zone label and in
	// how the zone field is formatted.
	if (positionFormat == GeodeticCoordinate.LOCATION_FORMAT_UTM || positionFormat == GeodeticCoordinate.LOCATION_FORMAT_UTM_N_S) {

	    // UTM-MGRS or UTM-Non-MGRS
	    findViewById(R.id.layoutUTM).setVisibility(VISIBLE);
	    findViewById(R.id.layoutDMS).setVisibility(GONE);
	    findViewById(R.id.edit_text_usng).setVisibility(GONE);

	    // LOCATION_FORMAT_UTM labels the first field as a grid zone, while the other variant
	    // labels it as zone and hemisphere.
	    if (positionFormat == GeodeticCoordinate.LOCATION_FORMAT_UTM) {
		updateUTMGridZoneViews();
	    } else {
		updateUTMNorthSouthViews();
	    }
	} else if (positionFormat == GeodeticCoordinate.LOCATION_FORMAT_USNG || positionFormat == GeodeticCoordinate.LOCATION_FORMAT_MGRS) {
	    // MGRS or USNG-Non-MGRS
	    findViewById(R.id.layoutUTM).setVisibility(GONE);
	    findViewById(R.id.layoutDMS).setVisibility(GONE);
	    findViewById(R.id.edit_text_usng).setVisibility(VISIBLE);

	    // USNG and MGRS share one free-text field holding the whole coordinate string.
	    updateUSNGForm();
	} else {
	    // any other format
	    findViewById(R.id.layoutUTM).setVisibility(GONE);
	    findViewById(R.id.layoutDMS).setVisibility(VISIBLE);
	    findViewById(R.id.edit_text_usng).setVisibility(GONE);

	    // Index 0 fills the latitude row and index 1 the longitude row, and each reads its own row
	    // of the formatted array.
	    updateViews(0);
	    updateViews(1);
	}

	// Runs for every format, after the coordinate fields are filled.
	updateModeAndAccuracy();


    }

    private void updateModeAndAccuracy() {
	// The mode and accuracy rows appear only when the fix reports both a mode and a horizontal
	// accuracy.
	if (position == null || !position.isModeAvailable() || !position.hasLatLonAccuracy()) {
	    findViewById(R.id.layout_mode).setVisibility(GONE);
	    findViewById(R.id.layout_accuracy).setVisibility(GONE);
	} else {
	    // An RTX fix shows a logo in place of the mode text.
	    if (position.getMode() == PrecisionLocation.Mode.RTX.getIntValue()) {
		findViewById(R.id.rtx_logo).setVisibility(View.VISIBLE);
		findViewById(R.id.mode_value).setVisibility(GONE);
	    } else {
		findViewById(R.id.rtx_logo).setVisibility(GONE);
		TextView modeText = (TextView) findViewById(R.id.mode_value);
		modeText.setText(PrecisionLocation.getModeForValue((int) position.getMode()).toString());
		modeText.setVisibility(View.VISIBLE);
	    }

	    findViewById(R.id.layout_mode).setVisibility(View.VISIBLE);
	    // A standalone GPS fix keeps the mode row but hides the accuracy row.
	    if (position.getMode() == PrecisionLocation.Mode.STANDALONE_GPS.getIntValue()) {
		findViewById(R.id.layout_accuracy).setVisibility(GONE);
	    } else {
		findViewById(R.id.layout_accuracy).setVisibility(View.VISIBLE);
		UnitFormatter unitFormatter = new UnitFormatter();
		// The accuracy is divided by 1000 before formatting, so 2500 is passed as 2.5. The
		// returned value and unit are joined with a space.
		String[] distance = unitFormatter.getDisplayDistanceValueAndUnit((double) position.getLatLonAccuracy()/1000d);
		TextView accuracyText = (TextView) findViewById(R.id.accuracy_value);
		accuracyText.setText(distance[0]+" "+distance[1]);
	    }
	}


    }

    /*****************************
     * return position (edited)
     *****************************/


    /** Get the displayed position, or the manually entered one when editing is on. */
    public GeodeticCoordinate getPosition() throws WelvavexException {
	GeodeticCoordinate position = null;
	// With editing off, the stored fix is returned unchanged, even when it is null.
	if (!editOn) {
	    position = this.position;
	} else if (positionFormat == GeodeticCoordinate.LOCATION_FORMAT_UTM || positionFormat == GeodeticCoordinate.LOCATION_FORMAT_UTM_N_S) {
	    // Passes true only for LOCATION_FORMAT_UTM, which sets the MGRS band letter flag on the
	    // parsed coordinate.
	    position = fetchUTMCoordinate(positionFormat == GeodeticCoordinate.LOCATION_FORMAT_UTM);
	} else if (positionFormat == GeodeticCoordinate.LOCATION_FORMAT_USNG) {
	    try {
		// Empty text throws WelvavexException before parsing. A malformed string only shows a toast
		// and leaves the result null.
		position = GeodeticUtil.parseMgrsString(getStringOrThrow(usngTextEdit), true);
	    } catch (IllegalCoordinateFormatException e) {
		Toast.makeText(mContext, R.string.error_illegal_usng_format, Toast.LENGTH_SHORT).show();
	    }
	} else if (positionFormat == GeodeticCoordinate.LOCATION_FORMAT_MGRS) {
	    try {
		// Same parse as USNG, but with false as the second argument. A malformed string again
		// shows a toast and returns null.
		position = GeodeticUtil.parseMgrsString(getStringOrThrow(usngTextEdit), false);
	    } catch (IllegalCoordinateFormatException e) {
		Toast.makeText(mContext, R.string.error_illegal_usng_format, Toast.LENGTH_SHORT).show();
	    }
	} else {
	    // The latitude is read first with getValue(false), then the longitude with getValue(true).
	    // Either call may throw before the datum shift.
	    position = new GeodeticCoordinate(getValue(false), getValue(true));
            // a manually entered position is converted to WGS84
	    if (datum != Datum.WGS84)
		    position = Datum.geographicLib_shiftDatums(datum, Datum.WGS84, position);

	}
	return position;
    }

    /** Get the position entered in degree format. */
    public double getValue(boolean isLongitude) throws WelvavexException {
	// Both rows use the same child ids, so the row view selects latitude or longitude.
	View layout = findViewById(isLongitude ? R.id.longitude_entry : R.id.latitude_entry);
	ToggleButton toggleButton = (ToggleButton) layout.findViewById(R.id.direction_button);

	// the sign is taken from the direction toggle button
	int sign = 1;

	// A checked button means E or N. An unchecked button makes the result negative.
	boolean isEastOrNorth = toggleButton.isChecked();
	if (!isEastOrNorth) {
	    sign = -1;
	}

	EditText degEditText = (EditText) layout.findViewById(R.id.deg);
	EditText minEditText = (EditText) layout.findViewById(R.id.min);
	EditText secEditText = (EditText) layout.findViewById(R.id.sec);

	// Text that is not a number raises NumberFormatException, not WelvavexException. Format 0 reads
	// only the degree field and ignores any minutes or seconds typed.
	double deg = Double.parseDouble(getStringOrThrow(degEditText));
	// In decimal degrees format, min and sec stay zero.
	double min = 0, sec = 0;

	switch (positionFormat) {
	case GeodeticCoordinate.LOCATION_FORMAT_DMS: // degrees, minutes, seconds
	    min = Double.parseDouble(getStringOrThrow(minEditText));
	    sec = Double.parseDouble(getStringOrThrow(secEditText));
	    break;
	case GeodeticCoordinate.LOCATION_FORMAT_DMM: // degrees, decimal minutes
	    min = Double.parseDouble(getStringOrThrow(minEditText));
	    break;
	}

	// For example, DMS 12° 30' 36" gives 12 + 0.5 + 0.01 = 12.51, and with the button unchecked
	// the result is -12.51.
	double value = deg + min / 60 + sec / 60 / 60;
	value *= sign;

	// Latitude must lie within [-90, 90]. The longitude bound below is checked for both rows, but
	// any latitude that passes this check also passes that one.
	if (!isLongitude && (value < -90 || value > 90)) {
	    throw new WelvavexException(mContext.getString(R.string.error_in_latitude_values));
	}
	if (value < -180 || value > 180) {
	    throw new WelvavexException(mContext.getString(R.string.error_in_longitude_values));
	}

	return value;
    }

    private String getStringOrThrow(EditText editText) throws WelvavexException {
        // Only emptiness is rejected. Whitespace-only text passes here and fails later in parsing.
        String str = editText.getText().toString();
        if (str.length() > 0) {
            return str;
        } else {
            throw new WelvavexException(mContext.getString(R.string.error_MissingParameterException));
        }
    }

    /**
     * Zone, easting and northing are read in that order, and the first empty field throws a
     * missing-parameter exception.
     */
    private GeodeticCoordinate fetchUTMCoordinate(boolean mgrsBandLetter) throws WelvavexException {
	String gridZone = getStringOrThrow(gridZoneTextEdit);
	UTMCoordinate utmPosition = new UTMCoordinate(getStringOrThrow(eastingTextEdit), getStringOrThrow(northingTextEdit),
                gridZone);
	// A one-character zone such as 5 gets past the input filter but is rejected here. 05 or 5T
	// passes the length check and goes on to validateUTM.
	if (gridZone.length() < 2 || !GeodeticUtil.validateUTM(utmPosition)) {
	    throw new WelvavexException(mContext.getString(R.string.error_utm_not_set_correctly));
	}
      //If the position was entered in one of the UTM formats, then tagging it.
        utmPosition.setUseMGRSBandLetter(mgrsBandLetter);
	// The UTM values are read in the view's current datum.
	return GeodeticUtil.geographicLib_utmToGeodetic(utmPosition, datum);
    }



    /*****************************
     * init fetch and update views
     *****************************/

    /** Init the UI elements. */
    private void fetchViews() {
	gridZoneTextEdit = (EditText) findViewById(R.id.grid);
	eastingTextEdit = (EditText) findViewById(R.id.east);
	northingTextEdit = (EditText) findViewById(R.id.north);

	// Rebuilds the text this edit would produce and keeps it only if it is one or two digits plus
	// an optional letter. For example, 33 plus T gives 33T, which is accepted, but a further X
	// gives 33TX, which is refused with a toast. Returning "" drops the insertion, and returning
	// null keeps it. Deletions, where end equals start, are never filtered.
	InputFilter filter = new InputFilter() {

	    public CharSequence filter(CharSequence sequence, int start, int end, Spanned dest, int dstart, int dend) {
		if (end > start) {
		    String destTxt = dest.toString();
		    String resultingTxt = destTxt.substring(0, dstart) + sequence.subSequence(start, end) + destTxt.substring(dend);
		    if (resultingTxt.length() > 0 && !resultingTxt.matches("\\d(\\d)?[a-zA-Z]?")) {
			Toast.makeText(mContext, R.string.error_use_gridzone_format, Toast.LENGTH_SHORT).show();
			return "";
		    }
		}
		return null;
	    }

	};

	gridZoneTextEdit.setFilters(new InputFilter[] { filter });

	if (usngTextSeparator == null) {
	    usngTextEdit = (EditText)findViewById(R.id.edit_text_usng);

	    // Inserts spaces into the USNG text as it is typed: after the zone, after the two-letter
	    // square, and between equal halves of the digits. Because append and replace fire this
	    // watcher again, formated is set before each of them so the nested callback does not
	    // reformat.
	    usngTextSeparator = new TextWatcher() {

		private boolean isDeletion = false;
		private boolean formated = false;
		
		
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		    // A change that removes more characters than it adds counts as a deletion, so the next
		    // afterTextChanged leaves the text alone and inserted spaces can be deleted.
		    isDeletion  = count < before;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		public void afterTextChanged(Editable s) {
		    String usngStr = s.toString();
		    
		    if(isDeletion){
			formated = false;
			isDeletion = false;
			return;
		    }
		    
		    // Matches a zone alone, such as 18S, or a zone followed by a square, such as 18S UJ,
		    // and appends a single space. The class [[a-z][A-Z]] is a union of the two letter
		    // ranges.
		    if(!formated && (usngStr.matches("(\\d{2}[[a-z][A-Z]])") || usngStr.matches("(\\d{2}[[a-z][A-Z]])[ _,-]?([[a-z][A-Z]]{2})"))){
			// two states in the USNG will require add a white space;
			formated = true;
			s.append(" ");
			isDeletion  = false;
			return;
		    }
		    
		    // on third state all digits should be double because we only allow the format with the same amount of digits on UTM easting/northing
		    Pattern p = Pattern.compile("(\\d{2}[[a-z][A-Z]])[ _,-]?([[a-z][A-Z]]{2})[ _,-]?(\\d+([ _,-]?\\d+)?)" , Pattern.CASE_INSENSITIVE);
		    Matcher m = p.matcher(usngStr);
		    if(m.find()){
			// Spaces are removed before the digits are counted, so 12 345 counts as five digits.
			String coordinate = m.group(3).replace(" ", "");
			int len = coordinate.length();
			
			// Only an even digit count is split. An odd count is left as typed until the next
			// digit arrives.
			if(len%2 == 0 && !formated){
			    String zone = m.group(1);
			    String quadrant = m.group(2);
			    
			    // split the digits in two groups an put a white space among
			    String east = coordinate.substring(0, len/2);
			    String north = coordinate.substring(len/2, len);
			    
			    usngStr = zone+" "+quadrant+" "+east+" "+north;
			    formated = true;
			    s.replace(0, s.length(), usngStr);			    
			    isDeletion = false;
			    return;
			}
		    }
		    // Any other outcome clears both flags so the next edit is judged afresh.
		    formated = false;
		    isDeletion = false;
		}
	    };
	    usngTextEdit.addTextChangedListener(usngTextSeparator);
	}



	// The spinner uses two parallel arrays: one holds the names shown, the other the ids parsed as
	// integers at the same index.
	Spinner formatSpinner = (Spinner)findViewById(R.id.format_spinner);
	final String[] locationFormatIds = getResources().getStringArray(R.array.location_format_ids);
	ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.location_format_names, R.layout.item_spinner);
	adapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
	formatSpinner.setAdapter(adapter);
	formatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	    @Override
	    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

		// Look for the location format selected based on selected index
        Datum latLtuiDatum = GeodeticUtil.changeLocationFormat(Integer.parseInt(locationFormatIds[position]));
		positionFormat = (int) ConfigurationManager.locationFormat.get();
		if(latLtuiDatum != null) {
			datum = latLtuiDatum;
            Toast.makeText(getContext(), getResources().getString(R.string.applied_format_requires_datum_shift_msg, GeodeticCoordinate.getFormatNameById(positionFormat), latLtuiDatum.getName()), Toast.LENGTH_LONG).show();
        }
		updateViews();
	    }

	    @Override
	    public void onNothingSelected(AdapterView<?> arg0) {
	    }
	});

	// Preselects the entry whose id equals the configured format. If no id matches, the spinner
	// keeps its default selection.
	int locationFormatIndexSelected = (int) ConfigurationManager.locationFormat.get();
	for (int i = 0; i < locationFormatIds.length; i++) {
		if (locationFormatIndexSelected == Integer.parseInt(locationFormatIds[i])) {
			formatSpinner.setSelection(i);
			break;
		}
	}
    }

    /**
     * A non-null listener installs the touch listener only when none exists, so a second non-null
     * call keeps the first listener bound. Passing null detaches the listeners from every cached
     * field.
     */
    public void setManualLocationEditingListener(final ManualLocationEditingListener l) {
	if (l != null) {
	    if (locationEditTextTouchListener == null) {
		locationEditTextTouchListener = new OnTouchListener() {

		    public boolean onTouch(View v, MotionEvent event) {
			// Only ACTION_UP counts. Returning false lets the EditText still handle the touch for
			// focus and cursor.
			if (event.getAction() == MotionEvent.ACTION_UP) {
			    editOn = true;
			    l.onStartEditingManually();
			}
			return false;
		    }
		};

		if (usngTextEdit != null)
		    usngTextEdit.setOnTouchListener(locationEditTextTouchListener);
		if (gridZoneTextEdit != null)
		    gridZoneTextEdit.setOnTouchListener(locationEditTextTouchListener);
		if (eastingTextEdit != null)
		    eastingTextEdit.setOnTouchListener(locationEditTextTouchListener);
		if (northingTextEdit != null)
		    northingTextEdit.setOnTouchListener(locationEditTextTouchListener);
		// The degree, minute and second fields are cached only by updateViews(int), which also
		// hooks this listener to them when a degree layout is shown later.
		if (degTextEditLat != null)
		    degTextEditLat.setOnTouchListener(locationEditTextTouchListener);
		if (minTextEditLat != null)
		    minTextEditLat.setOnTouchListener(locationEditTextTouchListener);
		if (secTextEditLat != null)
		    secTextEditLat.setOnTouchListener(locationEditTextTouchListener);
		// The direction buttons only notify the listener on click and do not set editOn.
		if (dirButtonLat != null) {
		    dirButtonLat.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
			    l.onStartEditingManually();
			}});
		}
		if (degTextEditLon != null)
		    degTextEditLon.setOnTouchListener(locationEditTextTouchListener);
		if (minTextEditLon != null)
		    minTextEditLon.setOnTouchListener(locationEditTextTouchListener);
		if (secTextEditLon != null)
		    secTextEditLon.setOnTouchListener(locationEditTextTouchListener);
		if (dirButtonLon != null) {
		    dirButtonLon.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
			    l.onStartEditingManually();
			}});
		}
	    }
	} else {
	    if (usngTextEdit != null)
		usngTextEdit.setOnTouchListener(null);
	    if (gridZoneTextEdit != null)
		gridZoneTextEdit.setOnTouchListener(null);
	    if (eastingTextEdit != null)
		eastingTextEdit.setOnTouchListener(null);
	    if (northingTextEdit != null)
		northingTextEdit.setOnTouchListener(null);
	    if (degTextEditLat != null)
		degTextEditLat.setOnTouchListener(null);
	    if (minTextEditLat != null)
		minTextEditLat.setOnTouchListener(null);
	    if (secTextEditLat != null)
		secTextEditLat.setOnTouchListener(null);
	    if (dirButtonLat != null)
		dirButtonLat.setOnClickListener(null);
	    if (degTextEditLon != null)
		degTextEditLon.setOnTouchListener(null);
	    if (minTextEditLon != null)
		minTextEditLon.setOnTouchListener(null);
	    if (secTextEditLon != null)
		secTextEditLon.setOnTouchListener(null);
	    if (dirButtonLon != null)
		dirButtonLon.setOnClickListener(null);

	    // Cleared so that a later non-null call builds a fresh listener and updateViews(int)
	    // attaches null meanwhile.
	    locationEditTextTouchListener = null;
	}
    }

    private void setupDirButton(boolean isLongitude) {
	// Runs until both buttons are cached. Until then, each call relabels its row's button and
	// resets it to checked.
	if (dirButtonLon == null || dirButtonLat == null) {
	    View layout = findViewById(isLongitude ? R.id.longitude_entry : R.id.latitude_entry);

	    ToggleButton toggleButton = (ToggleButton) layout.findViewById(R.id.direction_button);
	    toggleButton.setTextOn(getContext().getString(
		    isLongitude ? R.string.dir_east : R.string.dir_north));
	    toggleButton.setTextOff(getContext().getString(
		    isLongitude ? R.string.dir_west : R.string.dir_south));
	    // Starts as N or E until a formatted coordinate sets the hemisphere.
	    toggleButton.setChecked(true);

	    if (isLongitude) {
		dirButtonLon = toggleButton;
	    } else {
		dirButtonLat = toggleButton;
	    }
	}
    }

    /** Update the views for the position based on isLongitude. */
    private void updateViews(int index) {
        // Index 1 means longitude and also selects that row of the formatted array.
        boolean isLongitude = index == 1;
	setupDirButton(isLongitude);
	String[][] coordinate = null;

	if (position != null) {
	    try {
		// If formatting fails, the error is printed and the fields keep their previous text and
		// direction.
		coordinate = GeodeticUtil.formatGeodeticCoordinate(position, positionFormat, datum, isHighPrecision(position));
	    } catch (WelvavexException e) {
		e.printStackTrace();
	    }
	}

	View layout = findViewById(isLongitude ? R.id.longitude_entry : R.id.latitude_entry);

	EditText degEditText = (EditText) layout.findViewById(R.id.deg);
	EditText minEditText = (EditText) layout.findViewById(R.id.min);
	EditText secEditText = (EditText) layout.findViewById(R.id.sec);

	// Both fields are made visible first, and the switch then hides the ones the format does not
	// use.
	minEditText.setVisibility(View.VISIBLE);
	secEditText.setVisibility(View.VISIBLE);

	if (coordinate != null) {
	    ToggleButton toggleButton = (ToggleButton) layout.findViewById(R.id.direction_button);
	    // Checked when the formatted hemisphere equals E for longitude or N for latitude.
	    toggleButton.setChecked(coordinate[index][0].equals(isLongitude ? "E" : "N"));

	    degEditText.setText(coordinate[index][1]);
	}

	switch (positionFormat) {
	case GeodeticCoordinate.LOCATION_FORMAT_DMS: // degrees, minutes, seconds
	    if (coordinate != null) {
		minEditText.setText(coordinate[index][2]);
		secEditText.setText(coordinate[index][3]);
	    }
	    break;
	case GeodeticCoordinate.LOCATION_FORMAT_DMM: // degrees, decimal minutes
	    if (coordinate != null) {
		minEditText.setText(coordinate[index][2]);
	    }
	    secEditText.setVisibility(View.GONE);
	    break;
	case GeodeticCoordinate.LOCATION_FORMAT_DD: // decimal degrees
	    minEditText.setVisibility(View.GONE);
	    secEditText.setVisibility(View.GONE);
	    break;
	}

	// Fields first shown after setManualLocationEditingListener get its touch listener here.
	degEditText.setOnTouchListener(locationEditTextTouchListener);
	minEditText.setOnTouchListener(locationEditTextTouchListener);
	secEditText.setOnTouchListener(locationEditTextTouchListener);

	// Caches this row's fields until all six are set, after which the cache is no longer touched.
	if (degTextEditLat == null || minTextEditLat == null || secTextEditLat == null || degTextEditLon == null || minTextEditLon == null || secTextEditLon == null) {
	    if (isLongitude) {
		degTextEditLon = degEditText;
		minTextEditLon = minEditText;
		secTextEditLon = secEditText;
	    } else {
		degTextEditLat = degEditText;
		minTextEditLat = minEditText;
		secTextEditLat = secEditText;
	    }
	}
    }

    private void updateUTMGridZoneViews() {

	if (position != null) {
	    try {
		((TextView)findViewById(R.id.label_grid_zone)).setText(R.string.gridzone);


		String[][] coordinate = GeodeticUtil.formatGeodeticCoordinate(position, positionFormat, datum, isHighPrecision(position));


		// In the formatted UTM row, index 2 is the zone, index 1 the easting and index 0 the
		// northing.
		gridZoneTextEdit.setText(coordinate[0][2]);
		eastingTextEdit.setText(coordinate[0][1]);
		northingTextEdit.setText(coordinate[0][0]);

	    } catch (WelvavexException e) {
		e.printStackTrace();
	    }
	}
    }

    private void updateUTMNorthSouthViews() {
	if (position != null) {
	    try {
		((TextView)findViewById(R.id.label_grid_zone)).setText(R.string.zone_hemisphere);


		// The same element order as in updateUTMGridZoneViews, with the zone text formatted for
		// the hemisphere variant.
		String[][] coordinate = GeodeticUtil.formatGeodeticCoordinate(position, positionFormat, datum, isHighPrecision(position));
		gridZoneTextEdit.setText(coordinate[0][2]);
		eastingTextEdit.setText(coordinate[0][1]);
		northingTextEdit.setText(coordinate[0][0]);
	    } catch (WelvavexException e) {
		e.printStackTrace();
	    }
	}
    }

    private void updateUSNGForm() {
	if (position != null) {
	    try {
		String[][] coordinate = GeodeticUtil.formatGeodeticCoordinate(position, positionFormat, datum, isHighPrecision(position));
		// The whole USNG or MGRS string is the first element of the first row.
		usngTextEdit.setText(coordinate[0][0]);

	    } catch (WelvavexException e) {
		e.printStackTrace();
	    }
	} 
    }

    /** Process callbacks from manually editing location fields. */
    public interface ManualLocationEditingListener {
	/** Called when a location field gets an action up. */
	void onStartEditingManually();
    }



    /**
     * A fix counts as high precision when it has a mode that is neither UNKNOWN nor MANUAL. The
     * result is passed to every formatGeodeticCoordinate call.
     */
    private static boolean isHighPrecision(GpsFixData position) {
	return position.isModeAvailable() && position.getMode() != PrecisionLocation.Mode.UNKNOWN.getIntValue() && position.getMode() != PrecisionLocation.Mode.MANUAL.getIntValue();
    }
}
