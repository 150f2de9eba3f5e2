/*
 * Orders PrivateMessage objects by descending date, returning -1 when the first date is greater, 1
 * when smaller and 0 when equal.
 */
package com.welvavex.outdoors.gpsapp.util;

import com.welvavex.mobile.network.restapi.PrivateMessage;
import com.welvavex.mobile.util.Comparator;

public class MessageDateComparator implements Comparator {

	@Override
	public int compareTo(Object obj1, Object obj2) {
		int delta = (((PrivateMessage)obj1).getDate()) - ((PrivateMessage)obj2).getDate();
        if (delta == 0) 
        	return 0;
        
		return delta > 0 ? -1 : 1;		
	}

}
