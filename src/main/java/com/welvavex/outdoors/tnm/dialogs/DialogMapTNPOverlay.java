/*
 * Adds a team picker to the map overlay dialog. The spinner lists a "none" entry followed by the
 * user's teams from the SQLite trip manager, and it preselects the team TeamTrackingService is
 * tracking. Choosing an entry stores that team's id, or -1 for none, under "team_tracking_id" in
 * the preferences and asks TeamTrackingService to refresh its current team. Choosing a real team
 * also starts location fetching. If anything throws, the preference goes back to -1, the spinner
 * returns to "none" and an error toast appears.
 */
package com.welvavex.outdoors.tnm.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.dialogs.DialogMapOverlay;
import com.welvavex.mobile.android.locations.TeamTrackingService;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.dao.Team;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.tnm.android.R;

import java.util.ArrayList;

public class DialogMapTNPOverlay extends DialogMapOverlay {
	
	/**
	 * Holds the teams in spinner order, shifted by one because of the "none" entry, so position p
	 * maps to teams.get(p-1).
	 */
	protected ArrayList<Team> teams;
	protected Spinner teamSelectSpinner;	

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		teamSelectSpinner = (Spinner)findViewById(R.id.teamSelectSpinner);
		final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.item_spinner);
		// This cast requires TripManager.getInstance() to be a SQLiteTripManager.
		teams = ((SQLiteTripManager) TripManager.getInstance()).getTeamsForUser(ConfigurationManager.userId
				.get());
		spinnerArrayAdapter.add(getString(com.welvavex.mobile.backpackerlib.R.string.none));
		// i starts at 1 because position 0 is "none". For example, with teams A and B where B is
		// tracked, currentSelection ends as 2.
		int i = 1;
		int currentSelection = 0;
		for (Team team : teams) {
			spinnerArrayAdapter.add(team.getName());
			if (TeamTrackingService.getCurrentlyTrackingTeam() != null) {
				if (TeamTrackingService.getCurrentlyTrackingTeam().getId() == team.getId()) {
					currentSelection = i;
				}
			}
			i++;
		}
		spinnerArrayAdapter
				.setDropDownViewResource(com.welvavex.mobile.backpackerlib.R.layout.item_spinner_dropdown);
		teamSelectSpinner.setAdapter(spinnerArrayAdapter);
		teamSelectSpinner.setSelection(currentSelection);
		teamSelectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// the first entry means no team is tracked
					if (position == 0) {
						prefs.edit().putInt("team_tracking_id", -1).commit();
						TeamTrackingService.updateCurrentlyTrackingTeam();
					}
					else
					{
						// For example, spinner position 1 maps to teams.get(0), the user's first
						// team.
						Team currentTeam = teams.get(position-1);
						prefs.edit().putInt("team_tracking_id", currentTeam.getId()).commit();
						TeamTrackingService.updateCurrentlyTrackingTeam();
						TeamTrackingService.startGetLocations();
					} 
				} catch (Exception e) {
					prefs.edit().putInt("team_tracking_id", -1).commit();
					TeamTrackingService.updateCurrentlyTrackingTeam();
					teamSelectSpinner.setSelection(0);
					Toast.makeText(DialogMapTNPOverlay.this, com.welvavex.mobile.android.R.string.error_retrieving_team_info, Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				
			}
		});
	}
}
