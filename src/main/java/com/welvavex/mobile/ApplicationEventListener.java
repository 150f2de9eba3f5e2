package com.welvavex.mobile;

/**
 * Implemented by classes that are interested in application events
 */
public interface ApplicationEventListener {
	/**
	 * App starting or resuming
	 */
	public static final int START_APP = 1;
	/**
	 * App destroying
	 */
	public static final int DESTROY_APP = 2;
	/**
	 * App paused
	 */
	public static final int PAUSE_APP = 3;
	
	/**
	 * Called to notify the listener of an application event  
	 * @param event type of application event
	 */
	public void appEvent(int event);
}
