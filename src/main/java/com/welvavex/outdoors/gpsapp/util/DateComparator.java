/*
 * Orders Trip objects by descending time stamp, returning -1 when the first is later, 1 when
 * earlier and 0 when equal.
 */
package com.welvavex.outdoors.gpsapp.util;

import com.welvavex.mobile.util.Comparator;
import com.welvavex.outdoors.gpsapp.dao.Trip;

public class DateComparator implements Comparator {

	@Override
	public int compareTo(Object obj1, Object obj2) {
		long delta = (((Trip)obj1).getTimeStamp()) - ((Trip)obj2).getTimeStamp();
        if (delta == 0) 
        	return 0;
        
		return delta > 0 ? -1 : 1;		
	}

}
