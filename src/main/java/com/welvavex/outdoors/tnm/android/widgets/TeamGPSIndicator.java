/*
 * Extends the GPS indicator so its logo shows whether team tracking is sending location updates.
 * The logo view is found once inflation finishes. The team state is checked again on every GPS
 * level change, and the logo switches between the team image and the plain image.
 */
package com.welvavex.outdoors.tnm.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.welvavex.mobile.android.locations.TeamTrackingService;
import com.welvavex.mobile.android.widgets.GPSIndicator;
import com.welvavex.outdoors.tnm.android.R;

public class TeamGPSIndicator extends GPSIndicator{
	
	ImageView gpsLogo;
	Context context;
	
	public TeamGPSIndicator(Context context) {
		super(context);
		this.context = context;
	}

	public TeamGPSIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// gpsLogo is set only here, so updateTeamStatus, including the call made from setGpsLevel,
		// needs inflation to be finished first.
		gpsLogo = (ImageView)findViewById(R.id.gps_logo);
	}
	
	@Override
	public void setGpsLevel(int newLevel) {
		super.setGpsLevel(newLevel);
		
		updateTeamStatus();
	}
	
	public void updateTeamStatus() {
		if (TeamTrackingService.isSendingLocationUpdates()) {
			gpsLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.gps_logo_team));
		} else {
			gpsLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.gps_logo));
		}
	}

}
