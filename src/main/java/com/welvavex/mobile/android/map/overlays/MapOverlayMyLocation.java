/*
 * Draws the user's own position on an osmdroid map as a person bitmap plus a direction arrow, and
 * shows a popup with the user's team-tracking details when that icon is tapped. On a tap,
 * onSingleTapUp projects the last fix into the shared myPosOnScreen point, hitTest checks the tap
 * offset against a box around the icon, and onMyIconTouch reuses the same point to place the
 * popup, so the point must be filled before the popup code runs. drawMyLocation turns the arrow by
 * GPS bearing when moving and by compass heading otherwise. Enabling or disabling follow mode is
 * passed on to an optional listener.
 */
package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.view.MotionEvent;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.locations.TeamTrackingService;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.mobile.android.utilities.AndroidCompassHelper;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.outdoors.gpsapp.dao.Team;
import com.welvavex.outdoors.gpsapp.dao.User;
import com.welvavex.util.platlib.NameValue;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * MyLocation overlay that uses a bitmaps for icon of myself and direction arrow
 */
public class MapOverlayMyLocation extends MyLocationNewOverlay {

    private Context mContext;
    /**
     * This coordinates are given in screen pixels.
     */
    private final Point myPosOnScreen = new Point();
    /**
     * Optional receiver of follow-mode changes; while null, no notification is sent.
     */
    private OnFollowMeListener followMeListener;

    public MapOverlayMyLocation(Context context, IMyLocationProvider myLocationProvider,
                             final WelvavexMapView mapView) {
        super(myLocationProvider, mapView);

        this.mContext=context;

        // The cast assumes both drawables are BitmapDrawables; setDirectionArrow stores them as
        // the superclass bitmaps that hitTest and drawMyLocation read.
        Bitmap personBitmap = ((BitmapDrawable) mapView.getContext().getResources().
                getDrawable(R.drawable.my_location)).getBitmap();
        Bitmap directionArrowBitmap = ((BitmapDrawable) mapView.getContext().getResources().
                getDrawable(R.drawable.direction_arrow)).getBitmap();
        setDirectionArrow(personBitmap, directionArrowBitmap);
    }

    /*
    * success(true) or fail(false) to process the event
     */

    @Override
    public boolean onSingleTapUp(MotionEvent event, MapView mapView) {
        // Without a fix there is no location to project, so the tap goes straight to the
        // superclass.
        if (this.getLastFix()==null)
            //no location fix yet
            return super.onSingleTapUp(event, mapView);
        Projection pj = mapView.getProjection();
        int x = (int) event.getX();
        int y = (int) event.getY();
        final Point clickedPoint = new Point(x,y);
        // toPixels writes into the shared myPosOnScreen field, which onMyIconTouch later converts
        // and uses as the popup anchor.
        pj.toPixels(this.getMyLocation(), this.myPosOnScreen);

        // The tap is consumed only when it lands on the icon and a popup was actually shown;
        // otherwise, for example when no team is tracked, the superclass handles it.
        if (hitTest(clickedPoint.x - myPosOnScreen.x, clickedPoint.y - myPosOnScreen.y) && onMyIconTouch()) {
            return true;
        }
        return super.onSingleTapUp(event, mapView);
    }

    /**
     * return true when event was from my icon
     */
    protected boolean hitTest(int relX, int rely) {
        boolean isOnMyIcon = false;

        //center point is middle of icon.
        int my_height = (int)(mPersonBitmap.getHeight()+mDirectionArrowCenterY)/2;
        int my_wid = (int)(mPersonBitmap.getWidth()+mDirectionArrowCenterY)/2;
        // Each half-size adds mDirectionArrowCenterY to the bitmap size before halving, e.g. a
        // 40x40 person bitmap with a center Y of 20 gives a box from -30 to 30 on both axes;
        // Rect.contains includes the left and top edges but not the right and bottom ones.
        Rect hitTestRect = new Rect(-my_wid,-my_height,my_wid,my_height) ;
        isOnMyIcon = hitTestRect.contains(relX, rely);
        return isOnMyIcon;
    }

    private boolean onMyIconTouch() {
        // Without a tracked team there is nothing to show, so false lets the tap fall through.
        Team team = TeamTrackingService.getCurrentlyTrackingTeam();
        if (team == null)
            //not tracking any team.
            return false;

        // Only a member with tracking info whose server id equals the configured user id opens the
        // popup, and the first such match returns.
        for (User user : team.getMembers()) {
            if (user.isTrackingInfoAvailable())
                if (user.getServerId()==ConfigurationManager.userId.get()) {
                    String latlong =  new GeodeticCoordinate(getLastFix().getLatitude(),getLastFix().getLongitude()).formatLocationWithCurrentLocationFormat(false);
                    // Age of the member's last update in milliseconds, e.g. 90000 for an update 90
                    // seconds ago, formatted below and suffixed with " ago".
                    long lastUpdateSinceNow = System.currentTimeMillis() - user.getLastUpdateUTCTimestamp();
                    String lastUpdateSinceNowTxt = DateTime.getDaysHoursMinutesString(lastUpdateSinceNow);
                    NameValue[] nvs = {
                            new NameValue(mContext.getString(R.string.name), ConfigurationManager.username.get()),
                            new NameValue(mContext.getString(R.string.location), latlong),
                            new NameValue(mContext.getString(R.string.last_update), lastUpdateSinceNowTxt + " ago"),
                            new NameValue(mContext.getString(R.string.message), user.getLastKnowMessage()),
                            new NameValue(mContext.getString(R.string.email), user.getEmail()),
                            new NameValue(mContext.getString(R.string.phone), user.getPhoneNumber())};
                    MapPopupTable info = new MapPopupTable(mContext, ConfigurationManager.username.get(), nvs);
                    // convert data in mMapView to view
                    mMapView.getProjection().rotateAndScalePoint(myPosOnScreen.x, myPosOnScreen.y, myPosOnScreen);
                    // After rotateAndScalePoint has converted the point in place for map rotation
                    // and scale, adding the view's left and top and subtracting its scroll gives
                    // the popup position relative to the map view's parent.
                    int x = mMapView.getLeft() + myPosOnScreen.x - mMapView.getScrollX();
                    int y = mMapView.getTop() + myPosOnScreen.y - mMapView.getScrollY();
                    info.show(mMapView, x, y);
                    return true;
                }
        }
        return false;
    }

    /**
     * Enable "follow location" function: the map view centers on the current
     * location.
      */
    @Override
    public void enableFollowLocation() {
        super.enableFollowLocation();
        // The listener is called after the superclass so mIsFollowing already holds the new state.
        if (followMeListener != null)
            followMeListener.followMeStateChanged(mIsFollowing);
    }

    /*
        * Disable "follow location" function: the map view will not center on the
        * current location.
        */
    @Override
    public void disableFollowLocation() {
        super.disableFollowLocation();
        if (followMeListener != null)
            followMeListener.followMeStateChanged(mIsFollowing);
    }

    /**
     * drawMyLocation() animated for heading and user image
     */
    @Override
    protected void drawMyLocation(Canvas canvas, Projection pj, Location lastFix) {
        Location location=this.getLastFix();
        // The position comes from getLastFix(), while the accuracy radius below uses the lastFix
        // parameter.
        final Point screenCoords = pj.toPixels(new GeoPoint(location.getLatitude(),location.getLongitude()), null);

        // Converts accuracy in meters to screen pixels by dividing by meters per pixel at this
        // latitude and zoom, e.g. 30 m at 1.5 m per pixel gives a 20 px radius.
        final float radius = lastFix.getAccuracy()/(float)
                TileSystem.GroundResolution(lastFix.getLatitude(),pj.getZoomLevel());

        // A faint fill (alpha 35) is drawn first, then a stronger outline (alpha 200), leaving the
        // paint in stroke style afterwards.
        if (mDrawAccuracyEnabled) {
            //draw the accuracy circle
            mCirclePaint.setAlpha(35);
            mCirclePaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(screenCoords.x,screenCoords.y,radius, mCirclePaint);
            mCirclePaint.setAlpha(200);
            mCirclePaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(screenCoords.x,screenCoords.y,radius, mCirclePaint);
        }
        float compassOrientation = AndroidCompassHelper.getInstance().getHeading();
        // Location speed is in meters per second, so the GPS bearing is used only above 3 m/s; a
        // slower fix falls back to the compass.
        if (lastFix.hasBearing() && lastFix.hasSpeed() && lastFix.getSpeed() > 3.0f) {
            // moving fast enough to use the GPS bearing
            canvas.save();
            float bearing=lastFix.getBearing();
            // A bearing of 360 or more is reduced by 360, e.g. 365 becomes 5.
            if (bearing>=360) {
                bearing=bearing-360;
            }
            canvas.rotate(bearing,screenCoords.x,screenCoords.y);
            // This branch offsets the arrow by its stored center, while the compass branch centers
            // it by half its scaled size.
            canvas.drawBitmap(mDirectionArrowBitmap, screenCoords.x-mDirectionArrowCenterX,
                    screenCoords.y-mDirectionArrowCenterY, mPaint);
            canvas.restore();
        } else if (ConfigurationManager.useMagneticCompass.get() && !Float.isNaN(compassOrientation)) {
            // otherwise fall back to the compass heading
            canvas.save();
            // Reached only when the compass setting is on and the heading is a number; if neither
            // branch runs, no arrow is drawn and only the person icon appears.
            canvas.rotate(compassOrientation,screenCoords.x,screenCoords.y);
            canvas.drawBitmap(mDirectionArrowBitmap, screenCoords.x - mDirectionArrowBitmap.getScaledWidth(canvas) / 2f,
                    screenCoords.y - mDirectionArrowBitmap.getScaledHeight(canvas) / 2f, mPaint);
            canvas.restore();
        }
        //Draw the person icon that points north and rotate it relative to map.
        final float bitmapX = mPersonBitmap.getScaledWidth(canvas) / 2f;
        final float bitmapY = mPersonBitmap.getScaledHeight(canvas) / 2f;
        canvas.save();
        // Rotating by the negative map orientation around the icon's center cancels the map's
        // rotation for the person bitmap.
        canvas.rotate(-mMapView.getMapOrientation(), screenCoords.x, screenCoords.y);
        canvas.drawBitmap(mPersonBitmap, screenCoords.x - bitmapX, screenCoords.y - bitmapY, mPaint);
        canvas.restore();
    }

    /**
     * set the listener of change of follow me. When it is null it isn't sent.
     * @param followMeListener
     */
    public void setOnFollowMeListener(OnFollowMeListener followMeListener) {
        this.followMeListener = followMeListener;
    }

    /**
     * Called from both enableFollowLocation and disableFollowLocation with the resulting
     * mIsFollowing value.
     */
    public interface OnFollowMeListener {

        /**
         *
         * @param newFollowMe True when My location is following.
         */
        public void followMeStateChanged(boolean newFollowMe);
    }
}
