/*
 * Holds one shared UserProfileManager installed through setInstance, null until then; subclasses
 * check whether a user exists and store sync dates.
 */
package com.welvavex.outdoors.gpsapp.init;

public abstract class UserProfileManager {
	private static UserProfileManager instance;

	public static void setInstance(UserProfileManager instance) {
		UserProfileManager.instance = instance;
	}

	public static UserProfileManager getInstance() {
		return instance;
	}
	
	
	public abstract boolean exists(long userId);
	public abstract void saveUserInfo(String userName, int lastUpdateDate);
	public abstract int getSyncedDate(long userId);
}
