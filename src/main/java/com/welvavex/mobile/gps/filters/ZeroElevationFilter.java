/*
 * Replaces an exactly zero altitude on each fix with the last nonzero altitude seen, changing the
 * passed fix in place; before any nonzero value arrives, zero stays.
 */
package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.gps.GpsFixData;

public class ZeroElevationFilter implements GpsFixFilter {

    private float lastAltitude;
    
    public ZeroElevationFilter() { 
      initialize();
    }
    
	@Override
	public GpsFixData getFilteredFix(GpsFixData data) { 
	  float alt = data.getAltitude();
	  if (alt == 0){
		//use the last altitude 
	    data.setAltitude(lastAltitude);
	  }else{
		//we have altitude update the last altitude
		lastAltitude = alt; 
	  }
	  
	  return data; 
    }

	@Override
	public void reset() {
	    initialize();
	}
	
	private void initialize(){
	  lastAltitude = 0;
	}
}
