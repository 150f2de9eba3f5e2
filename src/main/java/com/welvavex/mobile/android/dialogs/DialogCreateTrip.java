/*
 * Collects the settings for a new trip in a dialog activity: a name prefilled with a trip label
 * and today's date, an activity type restored from preferences, an optional weight for calorie
 * counting and, when teams are enabled, a team. onCreate fills the views and links the activity
 * spinner to the calories checkbox and weight field; setupOrUpdateTeamSpinner then fills the team
 * list. rightClicked validates the name, saves the auto-create preferences and the weight, and
 * finishes with result code 2. The left button keeps the behaviour inherited from DialogActivity.
 */
package com.welvavex.mobile.android.dialogs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.outdoors.gpsapp.dao.Team;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.util.ActivityFactors;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dialog for entering trip name.
 */
public class DialogCreateTrip extends DialogActivity {
    
    /**
     * Gives the weight unit for the hint and the user's unit system for converting the entered
     * weight.
     */
    private UnitFormatter unitFormater;
    private CheckBox caloriesCheckbox;
    private EditText weightEditText;
    private Spinner activitySpinner;
    private Spinner teamSelectSpinner;
    private View nameLayout;
    /**
     * Read by spinner position, so position i of the activity name array maps to activityIds[i];
     * the two resource arrays must be in the same order.
     */
    private int[] activityIds;
    /**
     * Filled only when teams are enabled. Team spinner position p maps to teams.get(p - 1),
     * because position 0 is the private projects entry.
     */
    private ArrayList<Team> teams;

    @Override
    protected String getViewTitle() {
        return getString(R.string.create_trip);
    }

    @Override
    protected int utilViewLayout() {
        return R.layout.dialog_trip_create;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The view lookups below need the layout in place, so they run after super.onCreate.
        super.onCreate(savedInstanceState);
        unitFormater = new UnitFormatter();
        nameLayout = findViewById(R.id.name_entry);
        TextView nameLabel = (TextView) nameLayout.findViewById(R.id.label_view);
        nameLabel.setText(R.string.name);

        String defaultTripNameTemplate = getString(R.string.trip);

		String dateString; 
        // TerrainNavigatorMobile uses a fixed two-digit month-day-year pattern; other applications
        // use the locale's short date format.
        if("TerrainNavigatorMobile".equalsIgnoreCase(ConfigurationManager.applicationName.get())){
        	SimpleDateFormat format2 = new SimpleDateFormat("MM-dd-yy");
        	dateString = format2.format(Calendar.getInstance().getTime());
        }
		else{
			DateFormat format = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
			dateString = format.format(Calendar.getInstance().getTime());
		 }
        TextView editText = (TextView) nameLayout.findViewById(R.id.entry_view);

        String trip = defaultTripNameTemplate + " " + dateString ;
        editText.setText(trip);
        
		// the calories checkbox exists only in some layouts
		if ((caloriesCheckbox = ((CheckBox) findViewById(R.id.checkbox_calories))) != null) {
			// register the edittext for weight
			weightEditText = (EditText)findViewById(R.id.edittext_weight);
			// The hint ends with the user's weight unit in brackets, because the typed value is
			// taken in that unit.
			weightEditText.setHint(getString(R.string.enter_weight_hint) + " (" + unitFormater.getWeightUnits() + ")");
		}
        
        ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(this, R.array.activity_name, R.layout.item_spinner);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        activitySpinner = (Spinner) findViewById(R.id.type_spinner);
        activitySpinner.setAdapter(adapter1);
        
        activityIds = getResources().getIntArray(R.array.activity_id);
        SharedPreferences autoCreatePreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Used when the preference has never been saved.
        int DEFAULT_ACTIVITY_ID = 3;
        int storedActivityId = autoCreatePreferences.getInt("auto_create_activityId", DEFAULT_ACTIVITY_ID);
        
        // select the activity stored in the preferences
        for(int i = 0; i < activityIds.length; i++){
            // If nothing matches, the spinner keeps its first entry. If the ids hold duplicates,
            // the last match wins.
            if (activityIds[i] == storedActivityId) {
            	activitySpinner.setSelection(i);
            }
        }
        
		if (caloriesCheckbox != null) {
			// Installed only when the layout has the calories checkbox, since the listener exists
			// only to show or hide it.
			activitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		
				@Override // uses the activityIds[] array to lookup and show the checkbox
				public void onItemSelected(AdapterView<?> parent,
					View view, int pos, long id) {

					// Guards against a name array longer than the id array.
					if ((pos >= 0) && (pos < activityIds.length)) {
						if (caloriesCheckbox != null) {
							int activityId = activityIds[pos]; 
							// The checkbox is offered only for activities with a positive calorie
							// factor and a zero calories-per-distance value.
							if ((ActivityFactors.getCalorieFactorByActivityId(activityId) > 0 && 
								 ActivityFactors.getCaloriePerDistance(activityId) == 0)) {
								caloriesCheckbox.setVisibility(View.VISIBLE);
								// Each qualifying selection replaces the previous listener. The
								// check state alone drives the weight field's visibility.
								caloriesCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
									@Override
									public void onCheckedChanged(
										CompoundButton buttonView,
										boolean isChecked) {
										if (isChecked) {
											weightEditText.setVisibility(View.VISIBLE);
										} else {
											weightEditText.setVisibility(View.GONE);
										}
									}
	
								});
							} else {
								// Unchecking fires any listener set earlier and hides the weight
								// field. Example: with the box checked, switching to a
								// non-qualifying activity hides both the box and the weight field.
								caloriesCheckbox.setChecked(false);
								caloriesCheckbox.setVisibility(View.GONE);
							}
						}
					}
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
        
        setupOrUpdateTeamSpinner();

    }
    
    /**
     * Configure the spinner for teams
     */
    private void setupOrUpdateTeamSpinner() {
    	// the team spinner is shown only when teams are enabled in the preferences
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    	// Looked up once and kept, so later calls reuse the same spinner.
    	if(teamSelectSpinner==null) {
    		teamSelectSpinner = ((Spinner) findViewById(R.id.team_spinner));
    	}

        // Teams stay hidden unless teams_enable has been saved as true.
        if (defaultSharedPreferences.getBoolean("teams_enable", false)) {
            teams = ((SQLiteTripManager) TripManager.getInstance()).getTeamsForUser(ConfigurationManager.userId.get());
    	  
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.item_spinner);
            String privateProjectsLabel = getString(R.string.my_private_projects); 
        	// The first entry is the user's private projects, so team i in the list appears at
        	// spinner position i + 1.
        	spinnerArrayAdapter.add(privateProjectsLabel +" ("+ ConfigurationManager.username.get() +")");
            for (Team group : teams) {
                spinnerArrayAdapter.add(group.getName());
            }
            spinnerArrayAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
            teamSelectSpinner.setAdapter(spinnerArrayAdapter);
            teamSelectSpinner.setSelection(0);
            teamSelectSpinner.setVisibility(View.VISIBLE);
            View addTeamLable = findViewById(R.id.add_team_label);
            addTeamLable.setVisibility(View.VISIBLE);
    	} else {
    		teamSelectSpinner.setVisibility(View.GONE);
    		View addTeamLable = findViewById(R.id.add_team_label);
    		addTeamLable.setVisibility(View.GONE);
    	}
    }
    
    @Override
    public void rightClicked(View view) {
        TextView textView = (TextView) findViewById(R.id.entry_view);
        String tripName = textView.getText().toString();
        // A name of only whitespace is rejected with a toast, and the dialog stays open.
        if (tripName.trim().length() == 0) {
            //can't use empty space as the new tripName
            showToast(R.string.enter_valid_trip_name);
        } else {
        	
            // Terrain Navigator: the trip name must be a valid file name
        	boolean isTerrainNavigator = "TerrainNavigatorMobile".equalsIgnoreCase(ConfigurationManager.applicationName.get());
        	if(isTerrainNavigator){
    			// An invalid name shows a toast; returning here keeps the dialog open and saves
    			// nothing.
    			if(!isTripNameValid(tripName)){ 
    	            Toast.makeText(this, "Project name should not contain <, >, :, \", /, \\, *, ?", Toast.LENGTH_LONG).show();
        	        return;
            	}
        	}
        	
            CheckBox autoCheckBox = (CheckBox) findViewById(R.id.auto_create_checkbox);

            //save auto-create related parameter to preference file.
            SharedPreferences autoCreatePreferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = autoCreatePreferences.edit();
            editor.putBoolean("auto_create", autoCheckBox.isChecked());

            //save auto-created trip parameters for easy inializing dialog next time
            int activityId = -1;
            if (activitySpinner.getSelectedItemPosition() >= 0 && activitySpinner.getSelectedItemPosition() < activityIds.length) {
            	activityId = activityIds[activitySpinner.getSelectedItemPosition()];
            }
            editor.putInt("auto_create_activityId", activityId);
            String DEFAULT_TRIP_NAME_TEMPLATE = getString(R.string.trip_auto_template);
            // Stores the auto-create template, not the name the user typed.
            editor.putString("auto_create_tripName", DEFAULT_TRIP_NAME_TEMPLATE);
			// commit writes synchronously, so the preferences are saved before the activity
			// finishes.
			editor.commit();

			// add weight to ConfigurationManager
			if (!isTerrainNavigator && caloriesCheckbox != null && caloriesCheckbox.isChecked()) {
				String stringWeight = weightEditText.getText().toString().trim();
				if (stringWeight.length() > 0) {
					try {
						// This parse only checks that the text is numeric. A bad value throws
						// NumberFormatException, which leaves the stored weight unchanged.
						Double.parseDouble(stringWeight);
						// Converts from the user's unit system to metric before storing.
						String newUserWeight = UnitFormatter.convertWeight(unitFormater.getUserPreferedUnitSystem(), 
								"metric", stringWeight);
						ConfigurationManager.weight.set(newUserWeight);
					} catch (NumberFormatException nfe) {
						// an invalid weight is ignored
					}
				}
			}

            Intent result = new Intent();
            
            result.putExtra("tripName", tripName);
            result.putExtra("activityId", activityId);
            
            // Only TerrainNavigatorMobile returns a team. Position 0 adds no extra; for example,
            // position 2 sends the server id of teams.get(1).
            if (isTerrainNavigator) {
                // the first spinner entry is the private projects entry, not a team
                int teamOffset = 1;
                int selectedPosition = teamSelectSpinner.getSelectedItemPosition();
                if(selectedPosition >= teamOffset && teams != null) {
                	result.putExtra("teamServerId", teams.get(selectedPosition-teamOffset).getServerId());
                }
            }

            // Code 2 is the same result that positiveButtonClicked in DialogActivity sets.
            setResult(2, result);
            finish();
        }
    }

	// The trip name is valid if it does not contain any of the characters '/', '\', ':', '*', '?', '"', '<', '>', '|'
	// and does not start or end with a dot or a space
	private boolean isTripNameValid(String tripName) {
		boolean result=true;
		// find() looks for any of three alternatives: a leading dot or space, a forbidden
		// character anywhere, or a trailing dot or space. Examples: ".trip", "trip " and "a:b"
		// fail; "my trip" passes.
		String regExInvalidChar = "^[. ]|[/\\\\:*?\"<>|]|[. ]$";
        Pattern pattern = Pattern.compile(regExInvalidChar);
        Matcher matcher = pattern.matcher(tripName);
        result = !matcher.find();
		Debug.debugWrite("-----------------isTripNameValid returns " + Boolean.toString(result) );
        return result;
	}
}
