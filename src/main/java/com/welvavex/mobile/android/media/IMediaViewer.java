package com.welvavex.mobile.android.media;

import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;

/**
 * A screen that can show the media of a point of interest.
 */
public interface IMediaViewer {
	void viewMedia(PointOfInterest poi, int mode);
}
