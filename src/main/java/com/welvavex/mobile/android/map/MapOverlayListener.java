/*
 * Callback telling listeners that map follow-me mode has been switched on or off.
 */
package com.welvavex.mobile.android.map;

public interface MapOverlayListener
{
	void onFollowMeModeChanged(boolean isModeFollowMe);
}
