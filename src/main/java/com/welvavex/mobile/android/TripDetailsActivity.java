/*
 * Shows one trip's details by hosting a details fragment inside the header-bar screen, and lets
 * the user make that trip the application-wide guide trip or clear it again. onCreate reads the
 * trip, server and product ids from the intent extras, hands them to the fragment and adds it to
 * the container. leftClicked stores the guide trip, turns on its overlay preference and opens the
 * map activity. rightClicked clears the guide trip when it is this trip. updateViews runs on every
 * resume and after clearing; it recomputes isGuideTrip from application state and picks which of
 * the two bar buttons is shown.
 */
package com.welvavex.mobile.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.welvavex.mobile.android.fragment.TripDetailsFragment;
import com.welvavex.outdoors.gpsapp.dao.Trip;

public class TripDetailsActivity extends UtilBarBaseActivity
{
	/**
	 * Stays null until onCreate; the selectedDetails and selectedMap handlers check for null
	 * before forwarding to it.
	 */
	protected TripDetailsFragment detailsFragment = null;
	/**
	 * Cached answer to whether the application's guide trip is this trip; written by updateViews
	 * and leftClicked, read by rightClicked.
	 */
	protected boolean isGuideTrip;
	protected int tripId;
	
	@Override
	protected String getViewTitle()
	{
		return getString(R.string.tool_trip_detail);
	}
	
	@Override
	protected int utilViewLayout()
	{
		return R.layout.trip_details;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        // Has to come before super.onCreate, because the base class sets the content view there
        // and window features must be requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        
        // In the isTNPApp variant the guide button is hidden here, and updateViews keeps it hidden
        // afterwards.
        if(isTNPApp())
        {
        	leftButton.setVisibility(View.INVISIBLE);
        }
        else
        {
        	leftButton.setBackgroundResource(R.drawable.button_uguide);
        }
        rightButton.setCompoundDrawablesWithIntrinsicBounds (0, 0, R.drawable.button_clear, 0);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // getExtras() is used without a null check, so the launching intent must carry extras.
        Bundle b = getIntent().getExtras();

        tripId = b.getInt("tripId");
        
        setMarkerMove(false);
        // The fragment gets its ids before the transaction adds it, so they are set when it is
        // first attached.
        detailsFragment = getDetailsFragment();
        detailsFragment.setTripId(b.getInt("tripId", -1));
        detailsFragment.setServerId(b.getInt("serverId", -1));
        detailsFragment.setProductId(b.getInt("productId", -1));
        // add a fragment
        transaction.add(R.id.fragment_container, detailsFragment, "toolfragment");
        transaction.commit();   
	}
	
	/**
	 * Factory hook that subclasses can override to supply a specialised details fragment.
	 */
	protected TripDetailsFragment getDetailsFragment()
	{
		return new TripDetailsFragment();
	}
	
	@Override
	public void leftClicked(View v)
	{
		// Does nothing until the fragment has a trip loaded.
		Trip trip = detailsFragment.getTrip();
		if(trip == null)
		{
			return;
		}
		// The trip being recorded cannot also be the guide, so matching ids show a toast instead
		// of switching.
		if(getOutdoorsApplication().tripActive() && 
		   trip.getId() == getOutdoorsApplication().getRecordingTrip().getId())
		{
			Toast.makeText(this, R.string.use_active_trip_as_guide_error_msg, Toast.LENGTH_SHORT).show();
		}
		else
		{
			// save the trip 
			detailsFragment.saveLocalCopyOfTrip();
			// set the global guide trip
			getOutdoorsApplication().setGuideTrip(trip);
			isGuideTrip = true;
			// Enables the guide-trip overlay preference so that the map opened below draws the new
			// guide.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(getString(R.string.pref_overlay_guide_trip), true);
			editor.commit();
			
			Intent mainMenuActivity = new Intent(this, getOutdoorsApplication().getMapActivityClass());
			startActivity(mainMenuActivity);
			finish();
		}
	}
	
	@Override
	public void rightClicked(View v)
	{
		// Clears the global guide only when it is this trip; updateViews then swaps the buttons
		// back.
		if(isGuideTrip)
		{
			getOutdoorsApplication().resetGuideTrip();
		}
		updateViews();
	}
	
	
	public void createMapPack(View v)
	{
		Intent mapPackIntent = new Intent(this, getOutdoorsApplication().getMapPackRegionSelectClass());
		mapPackIntent.putExtra("tripId", tripId);
		startActivity(mapPackIntent);
	}
	
	@Override
	protected void updateViews()
	{
		// Example: guide trip id 7 and tripId 7 make this true, so the left button is hidden and
		// the right (clear) button is shown. A null guide trip makes it false.
		isGuideTrip = (getOutdoorsApplication().guideTrip() != null &&
						getOutdoorsApplication().guideTrip().getId() == tripId);
		if(isGuideTrip)
		{
			leftButton.setVisibility(View.INVISIBLE);
			rightButton.setVisibility(View.VISIBLE);
		}
		else
		{
			leftButton.setVisibility(isTNPApp() ? View.INVISIBLE : View.VISIBLE);
			rightButton.setVisibility(View.INVISIBLE);
		}
	}
	
	public void selectedDetails(View v)
	{
		if(detailsFragment != null)
		{
			detailsFragment.selectedDetails(v);
		}
	}
	public void selectedMap(View v)
	{
		if(detailsFragment != null)
		{
			detailsFragment.selectedMap(v);
		}
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		// Re-evaluated on each resume, because the guide trip is application state that can change
		// while this screen is in the background.
		updateViews();
	}
}
