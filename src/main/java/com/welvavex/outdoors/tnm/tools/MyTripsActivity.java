/*
 * Hosts the trip list in a fragment and lets the user filter it by all projects, their own private
 * projects or one team, and sort it through a dialog. The three filter fields are set from the
 * team spinner before the fragment is built, and they are then handed to it as arguments. After
 * that, each spinner change pushes them to the fragment directly. On resume a trip sync starts
 * when none is running, the network is up and demo mode is off. The sync callbacks and a
 * "BROADCAST_TRIP_UPDATED" receiver refresh the list and rebuild the spinner.
 */
package com.welvavex.outdoors.tnm.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.FragmentTransaction;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.dialogs.DialogTripSort;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.backpacker.android.ToolBaseActivity;
import com.welvavex.outdoors.gpsapp.dao.Team;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.tnm.android.fragments.MyTripListTNPFragment;
import com.welvavex.outdoors.tnm.utils.Utils;

import java.util.ArrayList;

public class MyTripsActivity extends ToolBaseActivity {

  private Spinner teamSelectSpinner;
  protected MyTripListTNPFragment myTripsList;
  private RotateAnimation rotateAnimation;
  private BroadcastReceiver tripUploadCompleteListener;
  private ArrayList<Team> teams;
  
  //Which trips should we show in myTripsList
  private int filteringTeamServerId;
  private boolean showOnlyMyTrips;
  private boolean showAll;
  
  @Override
  protected String getViewTitle() {
    return getString(R.string.trips);
  }

  @Override
  protected String getToolName() {
    return getString(R.string.trips);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);

    leftButton.setImageResource(com.welvavex.outdoors.tnm.android.R.drawable.button_sort);
    
    // Spins the icon counter-clockwise about its centre, one full turn every 1500 ms, restarting
    // forever.
    rotateAnimation = new RotateAnimation(0, -360, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    rotateAnimation.setRepeatMode(Animation.RESTART);
    rotateAnimation.setRepeatCount(Animation.INFINITE);
    rotateAnimation.setDuration(1500);
    
    rightButton.setBackgroundResource(com.welvavex.outdoors.tnm.android.R.drawable.button_sync);
    rightButton.setVisibility(View.INVISIBLE);
   
    // This must run before the bundle below is built, because it sets the filter fields the bundle
    // copies; otherwise the fragment would get 0, false, false.
    setupOrUpdateTeamSpinner();

    // Pass the current filter selection to the trip list
    myTripsList = new MyTripListTNPFragment();
    {
      Bundle bundle = new Bundle();
      bundle.putInt("filteringTeamServerId", filteringTeamServerId);
      bundle.putBoolean("showAll", showAll);
      bundle.putBoolean("showOnlyMyTrips", showOnlyMyTrips);
      myTripsList.setArguments(bundle);
    }
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    ft.replace(com.welvavex.outdoors.tnm.android.R.id.fragment_container, myTripsList);
    ft.commit();
    
    // Registered here and unregistered in onDestroy, so the list is refreshed on each trip-update
    // broadcast for as long as the activity lives.
    tripUploadCompleteListener = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        myTripsList.refreshTripList();     
      }
    };
    registerReceiver(tripUploadCompleteListener, new IntentFilter("BROADCAST_TRIP_UPDATED"));
  }
  
  @Override
  public void onResume() {
    super.onResume();
    // A sync is started only when none is running and no trip is being saved; otherwise the
    // fragment just redraws its current sync status.
    if (!AndroidOnlineTripManager.getInstance().isSyncing() && !AndroidOnlineTripManager.getInstance().isSavingTrip()) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      // Without a network connection, or in demo mode, no sync is attempted and only the status
      // text is updated.
      if (Utils.isNetworkConnAvailable(this) && !prefs.getBoolean("DEMO_MODE", false))
        startSyncingTrips(false);
      else if (myTripsList != null)
        myTripsList.updateSyncStatusString();
    } else if (myTripsList != null)
      myTripsList.updateSyncStatusString();
  }
  
  @Override
  public void onDestroy(){
    super.onDestroy();
    myTripsList.closeCursor();
    if (tripUploadCompleteListener != null)
      unregisterReceiver(tripUploadCompleteListener);
  }
  
  @Override
  public void onPause() {
    super.onPause();
    // Progress and status are cleared while paused; onResume restores them either through a new
    // sync or through updateSyncStatusString.
    if (myTripsList != null) {
      myTripsList.showSyncProgress(false);
      myTripsList.setSyncStatus(null);
    }
  }
  
  /**
   * Runs from onCreate and again after every finished sync, so teams received by a sync show up.
   * Spinner index 0 is all projects, 1 is the user's private projects, and 2 onward map to
   * teams[idx - 2].
   */
  private void setupOrUpdateTeamSpinner() {
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    if (teamSelectSpinner == null) {
      teamSelectSpinner = (Spinner)findViewById(com.welvavex.outdoors.tnm.android.R.id.team_select_spinner);
    }
    if (prefs.getBoolean("teams_enable", false)) {
      teams = ((SQLiteTripManager)TripManager.getInstance()).getTeamsForUser(ConfigurationManager.userId.get());
      ArrayAdapter<String> teamArrayAdapter = new ArrayAdapter<String>(this, com.welvavex.outdoors.tnm.android.R.layout.item_spinner);
      teamArrayAdapter.add(getString(com.welvavex.mobile.android.R.string.all_projects));
      teamArrayAdapter.add(getString(R.string.my_private_projects) + " (" + ConfigurationManager.username.get() + ")");
      for (Team team:teams)
        teamArrayAdapter.add(team.getName());
      teamArrayAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
      teamSelectSpinner.setAdapter(teamArrayAdapter);
      
      int idx = prefs.getInt("last_selected_trip_filter_spinner_idx", 0);
      
      // The id of the last chosen team, or -1 if none was ever stored; it lets a selection survive
      // the team list changing order or length.
      int lastTeamId = prefs.getInt("spinner_trip_filter_last_selected_team_id", -1);
      // The stored index is out of range or now points at another team, so try to find the last
      // used team by its id
      if (idx >= teamSelectSpinner.getCount() || (idx > 1 && teams.get(idx-2).getServerId() != lastTeamId)) {
        // Example: teams were [A(7), B(9)] with idx 3 and last id 9; the list is now [B(9)], so
        // count 3 makes idx 3 out of range, the search finds B at i 0, and idx becomes 2 and is
        // stored.
        idx = 0;
        if (lastTeamId != -1) {
          for (int i=0; i<teams.size(); i++) {
            if (teams.get(i).getServerId() == lastTeamId) {
              idx = i + 2;
              break;
            }
          }
        }
        prefs.edit().putInt("last_selected_trip_filter_spinner_idx", idx).apply();
      }
      // The fields are set directly because the selection listener is only attached below.
      setTripListFilters(idx);
      teamSelectSpinner.setSelection(idx);
      teamSelectSpinner.setVisibility(View.VISIBLE);
      teamSelectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          // A user choice updates the fields, pushes them to the fragment, reloads it and stores
          // the index; a team choice also stores its server id via setTripListFilters.
          setTripListFilters(position);
          myTripsList.setTripListFilter(filteringTeamServerId, showAll, showOnlyMyTrips);
          myTripsList.refreshTripList();
          prefs.edit().putInt("last_selected_trip_filter_spinner_idx", position).apply();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
          
        }        
      });
    } else {
      // With teams disabled, -1 falls to the default branch, which shows only the user's own
      // trips, and the spinner is removed from the layout.
      setTripListFilters(-1);
      teamSelectSpinner.setVisibility(View.GONE);
    }
  }
  
  @Override
  public void leftClicked(View view) {  
    // On the positive button the sort choice is read back from preferences: field 0 sorts by name
    // and any other value by timestamp. The defaults (1, false) give newest first.
    DialogTripSort dialog = new DialogTripSort(this, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
          SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyTripsActivity.this);
          int sortType = prefs.getInt("trip_sort_field", 1);
          boolean sortAsc = prefs.getBoolean("trip_sort_asc", false);
          
          myTripsList.setSortField(sortType == 0 ? "name" : "timestamp");
          myTripsList.setSortAsc(sortAsc);
          myTripsList.refreshTripListSort();
        }
      }
    });
    dialog.show();
  }
  
  @Override
  public void rightClicked(View view) {
    // Syncing is only started while the list fragment is attached.
    if (myTripsList.isAdded()) {
      startSyncingTrips(true);
    }
  }
  
  @Override
  public void jumpClicked(View view) {
    super.jumpClicked(view);
  }
  
  private void setTripListFilters(int filteringTeamServerId, boolean showAll, boolean showOnlyMyTrips) {
    this.filteringTeamServerId = filteringTeamServerId;
    this.showAll = showAll;
    this.showOnlyMyTrips = showOnlyMyTrips;
  }
  
  /**
   * Maps a spinner index to the three filters: 0 shows all, 1 shows only the user's trips, 2 or
   * more shows one team, and anything negative shows only the user's trips.
   */
  private void setTripListFilters(int idx) {
    if (idx == 0) {
      setTripListFilters(-1, true, false);
    } else if (idx == 1) {
      setTripListFilters(-1, false, true);
    } else if (idx > 1) {
      int teamId = teams.get(idx-2).getServerId();
      setTripListFilters(teamId, false, false);
      // The team's server id is stored so that setupOrUpdateTeamSpinner can find the team again if
      // its index shifts.
      PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("spinner_trip_filter_last_selected_team_id", teamId).apply();
    } else {
      // default to "My Projects"
      setTripListFilters(-1, false, true);
    }
  }
  
  public void selectedMine(View v) {
    // Puts the same fragment instance back into the container only if it was taken out.
    if (!myTripsList.isAdded()) {
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      ft.replace(com.welvavex.outdoors.tnm.android.R.id.fragment_container, myTripsList);
      ft.commit();
    }
  }
  
  public void selectedOther(View v) {
  }
  
  @Override
  protected int toolViewLayout() {
    return com.welvavex.outdoors.tnm.android.R.layout.my_trips_activity;
  }

  @Override
  protected void tripSyncStarted() {
    // The progress indicator and "syncing" text are shown only when the fragment is attached to
    // receive them.
    if (myTripsList.isAdded()) {
      myTripsList.showSyncProgress(true);
      myTripsList.setSyncStatus(getString(com.welvavex.mobile.android.R.string.syncing));
    }
  }

  @Override
  protected void tripSyncFinished(Object result, String message) {
    // After a sync the status, the list and the team spinner are all refreshed, because the sync
    // may have changed the set of teams.
    if (myTripsList.isAdded()) {
      myTripsList.updateSyncStatusString();
      myTripsList.refreshTripList();
      setupOrUpdateTeamSpinner();
    }
  }
}
