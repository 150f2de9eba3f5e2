/*
 * Declares the actions a trip editing screen offers to other components: launching dialogs to add
 * media at a point of interest, to edit or delete a trip's tracks, routes and positions, marking a
 * position, and opening the create-trip dialog.
 */
package com.welvavex.mobile.android;

import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;

public interface ITripEditActivity {
    void launchAddMediaDialogPositionPrompt(
            PointOfInterest position, boolean handleUiUpdate);

    void launchDeleteTrackDialog(Trip trip, Track track);

    void launchDeleteRouteDialog(Trip trip, Route route);

    void launchDeletePositionDialog(
            Trip trip, PointOfInterest position);

    void launchEditRouteDialog(Trip trip, Route route);

    void launchEditTrackDialog(Trip trip, Track track);

    void launchEditPositionDialog(Trip trip, PointOfInterest position);

    void markPosition(PointOfInterest p, boolean handleUiUpdate);

    void openCreateTripDialog();
}
