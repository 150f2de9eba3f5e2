/*
 * Throws OutOfMemoryError early when the configured low-memory flag is on and, after requesting
 * garbage collection, free heap is at most 200000 bytes.
 */
package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;

public class Util {
	public static final int LOW_MEMORY_BUFFER = 200000;
	
	public static void checkForLowMemory() throws OutOfMemoryError
	{
		if(ConfigurationManager.Bugs.lowMemory.get())
		{
			System.gc();
			if (Runtime.getRuntime().freeMemory() <= LOW_MEMORY_BUFFER)
			{
			    	Debug.debugWrite("out of mem error");
				throw new OutOfMemoryError();
			}
		}
	}
}
