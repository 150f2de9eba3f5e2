package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.outdoors.gpsapp.dao.Team;
import com.welvavex.outdoors.gpsapp.dao.User;
import com.welvavex.util.platlib.NameValue;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * This is the team overlay. It displays different icons and information for
 * each member of a specified team.
 */
public class MapOverlayTeam extends MyItemizedIconOverlay<MyOverlayItem>
{
    protected Drawable currentLocIcon;
    protected Drawable oldLocIcon;
    protected Drawable sosLocIcon;
    protected Drawable lowBatIcon;
    protected Context mContext;
    protected Team mCurrentTeam;
    protected WelvavexMapView mMapView;

    private Point mapCoords = new Point();
    private SharedPreferences mPrefs;

    public MapOverlayTeam(Context context, WelvavexMapView mapView,
        Team currentTeam)
    {
        // The current-location icon is the default marker for items that set none.
        super(new ArrayList<MyOverlayItem>(), context.getResources()
            .getDrawable(R.drawable.icon_map_location_team_current), null,
            context);

        mContext = context;
        mMapView = mapView;
        mCurrentTeam = currentTeam;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        currentLocIcon = mContext.getResources().getDrawable(
            R.drawable.icon_map_location_team_current);
        oldLocIcon = mContext.getResources().getDrawable(
            R.drawable.icon_map_location_team_dated);
        sosLocIcon = mContext.getResources().getDrawable(
            R.drawable.icon_map_location_team_message);
        lowBatIcon = mContext.getResources().getDrawable(
            R.drawable.icon_map_location_team_battery);

        final DisplayMetrics metrics = new DisplayMetrics();
        final WindowManager windowManager = (WindowManager) mContext
            .getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // Set label parameters that depend on display density for better
        // rendering on high density screens
        labelTextSize = 12 * metrics.density;
        labelBackgroudCornerRadius = labelTextSize / 3;
        // The cast binds before the division, so this is integer division. A text size of 24 gives
        // a padding of 4.
        labelPadding = (int) labelTextSize / 5;

        labelPaint = new Paint();
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTextSize(labelTextSize);
        labelPaint.setAntiAlias(true);
        // The descent shifts the background down so it covers letters that drop below the
        // baseline.
        labelBackgroundYOffset = (int) labelPaint.descent();
        labelBackgroundPaint1 = new Paint();
        labelBackgroundPaint1.setColor(Color.WHITE);
        // An alpha of 150 out of 255 leaves the map partly visible behind the label.
        labelBackgroundPaint1.setAlpha(150);
        labelBackgroundPaint1.setAntiAlias(true);
        labelBackgroundPaint1.setStyle(Paint.Style.FILL);

        initTeamMarkers();
    }

    /** Map Label Shape fields begin */

    private final float labelTextSize;
    private final float labelBackgroudCornerRadius;
    private final int labelPadding;

    private final int labelBackgroundYOffset;
    private Paint labelPaint;
    private Paint labelBackgroundPaint1;

    // Draws the item, then its title on a rounded background when labels are
    // enabled in the preferences.
    @Override
    public boolean onDrawItem(Canvas canvas, MyOverlayItem item,
        Point curScreenCoords, Projection pj)
    {
        boolean onDrawItem = super.onDrawItem(canvas, item, curScreenCoords, pj);
        // Labels are drawn when the preference has never been set.
        if (mPrefs.getBoolean(mContext.getString(R.string.pref_overlay_labels),
            true))
        {
            final String title = item.getTitle();

            if (title != null && title.length() > 0 && canvas instanceof Canvas)
            {
                canvas.save();
                // Rotating by the negative map orientation around the item point keeps the label
                // upright on a rotated map. The save/restore pair keeps the rotation from
                // affecting later items.
                canvas.rotate(-pj.getOrientation(), curScreenCoords.x,
                    curScreenCoords.y);
                final int titleWidth = (int) Math.ceil(labelPaint
                    .measureText(title));
                final int titleHeight = (int) Math.ceil(labelPaint
                    .getTextSize());

                // The label is centred horizontally on the item point and sits above it. For
                // example, at density 2 the text size is 24, padding is 4 and descent is about 6.
                // A 60 px title at (100, 200) then gives the rect left 66, top 166, right 134,
                // bottom 198, with the text baseline at y 188.
                final RectF labelRect = new RectF(
                // left
                    curScreenCoords.x - labelPadding - titleWidth / 2,
                    // top
                    curScreenCoords.y - titleHeight - labelPadding
                        + labelBackgroundYOffset - titleHeight / 2,
                    // right
                    (curScreenCoords.x + titleWidth + labelPadding)
                        - titleWidth / 2,
                    // bottom
                    (curScreenCoords.y + labelPadding + labelBackgroundYOffset)
                        - titleHeight / 2);

                canvas.drawRoundRect(labelRect, labelBackgroudCornerRadius,
                    labelBackgroudCornerRadius, labelBackgroundPaint1);

                canvas.drawText(title, curScreenCoords.x - titleWidth / 2,
                    curScreenCoords.y - titleHeight / 2, labelPaint);
                canvas.restore();
            }
        }

        return onDrawItem;
    }

    /** Map Label Shape fields end */

    /** Initializes the tap listener popup and calls updateTeamMarkers() */
    protected void initTeamMarkers()
    {
        // This runs from the constructor, so the team passed in must not be null, or getMembers()
        // will fail.
        updateTeamMarkers();
        mOnItemGestureListener = new MyItemizedIconOverlay.MyOnItemGestureListener<MyOverlayItem>()
        {
            @Override
            public boolean onItemLongPress(int index, MyOverlayItem item)
            {
                return false;
            }

            @Override
            public boolean onItemSingleTapUp(int index, MyOverlayItem item)
            {
                // The cast holds because updateTeamMarkers() only ever adds MapOverlayItemUser
                // items.
                MapOverlayItemUser userItem = (MapOverlayItemUser) item;
                // Socially tracked users get no popup. Returning false reports the tap as not
                // handled.
                if (!userItem.user.isSocialTracking())
                {
                    final String itemLocation = new GeodeticCoordinate(item
                        .getGeoPoint().getLatitude(), item
                        .getGeoPoint().getLongitude()).formatLocationWithCurrentLocationFormat(true);
                    final String lastUpdate = DateTime
                        .getDaysHoursMinutesString(System.currentTimeMillis()
                            - userItem.user.getLastUpdateUTCTimestamp());

                    NameValue[] tableData = new NameValue[] {
                        new NameValue(mContext.getString(R.string.name), item
                            .getTitle()),
                        new NameValue(mContext.getString(R.string.location),
                            itemLocation),
                        new NameValue(mContext.getString(R.string.last_update),
                            lastUpdate + " ago"),
                        new NameValue(mContext.getString(R.string.message),
                            userItem.user.getLastKnowMessage()),
                        new NameValue(mContext.getString(R.string.email),
                            userItem.user.getEmail()),
                        new NameValue(mContext.getString(R.string.phone),
                            userItem.user.getPhoneNumber())
                        };

                    final MapPopupTable popupTable = new MapPopupTable(
                        mContext, item.getTitle(), tableData);
                    
                    // Get item location and convert to screen coordinates
                    final Projection projection = mMapView.getProjection();
                    // The geo point is converted to map pixels, then adjusted for the current map
                    // rotation and zoom scale.
                    projection.toPixels(item.getGeoPoint(), mapCoords);
                    projection.rotateAndScalePoint(mapCoords.x, mapCoords.y, mapCoords);

                    // Adjust popup location to match top-left of bubble drawable
                    final int popupX = mMapView.getLeft() + mapCoords.x - mMapView.getScrollX();
                    final int popupY = mMapView.getTop() + mapCoords.y - mMapView.getScrollY()
                        - currentLocIcon.getIntrinsicHeight() + 10;

                    // Show popup at calculated location on the screen.
                    popupTable.show(mMapView, popupX, popupY);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onItemTouchDown(int index, MyOverlayItem item)
            {
                return false;
            }
        };
    }

    /** Sets the team whose members are shown on the map. */
    public void setTeam(Team team)
    {
        // The markers are not rebuilt here. Call updateTeamMarkers() afterwards to show the new
        // team.
        mCurrentTeam = team;
    }

    /**
     * Replaces the markers with one for each team member that should be shown,
     * then calls populate() to redraw the team members on the map.
     */
    public void updateTeamMarkers()
    {
        // Clearing first keeps repeated calls from adding duplicate markers.
        removeAllItems();
        for (User user : mCurrentTeam.getMembers())
        {
            // Only show markers for those that have reported their location,
            // and skip the current user unless socially tracked.
            if (user.isTrackingInfoAvailable()
                && (user.getServerId() != ConfigurationManager.userId.get() || user
                    .isSocialTracking()))
            {
                // Create a new overlay item for each user and add the
                // appropriate icon for that user
                MapOverlayItemUser newItem = new MapOverlayItemUser(user);
                Drawable marker = getMarkerForUser(user);

                // Only add the item if there is a marker for it to show.
                // (Users who have reported their location but have been
                // inactive for longer than the timeout period will not be shown
                // at all.)
                if (marker != null)
                {
                    newItem.setMarker(marker);
                    addItem(newItem);
                }
            }
        }

        // Call populate() after the item list changes so the overlay picks up the new items.
        populate();
    }

    protected class MapOverlayItemUser extends MyOverlayItem
    {
        private User user;

        public MapOverlayItemUser(User user)
        {
            // The item id is the user id. The last known location array is read as [latitude,
            // longitude].
            super(Integer.toString(user.getId()), user.getName(), null,
                new GeoPoint(user.getLastKnownLocation()[0],
                    user.getLastKnownLocation()[1]));
            // Centring the hotspot puts the icon's middle on the reported location.
            setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
            this.user = user;
        }
    }

    // Determine the proper marker for this user based on his location and pref
    // settings
    protected Drawable getMarkerForUser(User user)
    {
        // The preference is stored in seconds. Casting 1000 to long makes the multiplication long,
        // so timeouts above about 2,147,483 seconds do not overflow int. The default of 604800
        // seconds is 7 days, which gives 604,800,000 ms.
        final long inactivityTimeout = mPrefs.getInt("inactivity_timeout_in_secs",
            604800) * (long)1000;
        final long timeSinceLastUpdate = System.currentTimeMillis() - user.getLastUpdateUTCTimestamp();
        
        // Order matters. SOS and low-battery users are always shown, even past the inactivity
        // timeout. A socially tracked user is never hidden by the timeout and is only marked as
        // dated.
        if (user.isSOS())
            return sosLocIcon;
        else if (user.isLowBattery())
            return lowBatIcon;
        else if (timeSinceLastUpdate > inactivityTimeout && !user.isSocialTracking()) // more than [selected timeout in secs] with no update
            return null;
        else if (timeSinceLastUpdate > TEN_MINS_MILLIS) // more than 10 mins with no update
            return oldLocIcon;
        else
            return currentLocIcon;
    }
    
    /**
     * 10 * 60 * 1000 = 600,000 ms.
     */
    private static final long TEN_MINS_MILLIS = 10 * 60 * 1000;
}
