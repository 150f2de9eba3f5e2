package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.RoutePoint;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * This overlay draws all routes' points and connecting lines and handles gesture events.<br>
 * 
 * In addition, route point markers are automatically hidden
 * if route points are too close to each other.<br>
 * When markers drawing is suspended users can still
 * tap on the segments.
 */


public class MapOverlayRoute extends MyItemizedIconOverlay<MapOverlayRoute.OverlayItemRoutePoint> implements WelvavexMapView.TripUpdatedListener {
    private Trip trip;


    /**
     * Screen coordinate of the current point.
     */
    private final Point mCurScreenCoords = new Point();

    /**
     * Screen coordinate of the previous point.
     */
    private final Point mPrevScreenCoords = new Point();
    private final Rect mLineBounds = new Rect();
    private int clusterPointCount = 0;
    private static final int MARKER_DRAWING_THRESHOLD_PIXELS = 60;


    private Drawable markerActive;
    private Drawable markerNormal;


    /**
     * First point of the segment the user has tapped.
     */
    private OverlayItemRoutePoint highlightedSegmentPnt1 = null;
    /**
     * Second point of the segment the user has tapped.
     */
    private OverlayItemRoutePoint highlightedSegmentPnt2 = null;


    /** Indicates which point is being navigated */
    private RoutePoint currentlyNavigatedRoutePoint = null;


    /**
     * Set once one of the two items affected by a change of the navigated point
     * has been updated; the change is recorded after the second one.
     */
    private boolean currentlyNavigatedRoutePointChanged = false;


    private MapView mapView;


    private RoutePointListener routePointListener;


    private boolean hideMarkers = false;


    private Paint paintNormal;
    private Paint paintON;
    private Path path;

    public MapOverlayRoute(Context ctx, Trip trip,
            RoutePointListener listener, WelvavexMapView mapView) {
        super(getOverlayItems(trip, ctx.getResources().getDrawable(R.drawable.empty)),
                ctx.getResources().getDrawable(R.drawable.marker_route), null, ctx);
        this.trip = trip;

        markerNormal = ctx.getResources().getDrawable(R.drawable.marker_route);
        markerActive = ctx.getResources().getDrawable(R.drawable.marker_route_on);

        this.mapView = mapView;
        this.routePointListener = listener;
        this.mOnItemGestureListener = new MarkerGestureListener();



        paintNormal = new Paint();
        paintNormal.setAntiAlias(true);
        paintNormal.setStyle(Paint.Style.STROKE);
        paintNormal.setColor(ctx.getResources().getColor(R.color.RouteConnectingLine));
        paintNormal.setStrokeWidth(5);

        paintON = new Paint();
        paintON.setAntiAlias(true);
        paintON.setStyle(Paint.Style.STROKE);
        paintON.setColor(ctx.getResources().getColor(R.color.RouteConnectingLineOn));
        paintON.setStrokeWidth(8);

        path = new Path();
    }


    @Override
    protected boolean onDrawItem(Canvas canvas, OverlayItemRoutePoint item, Point curScreenCoords, Projection projection) {
        if (!hideMarkers) {
            return super.onDrawItem(canvas, item, curScreenCoords, projection);
        }
        return false;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }
        final Projection pj = mapView.getProjection();

        OverlayItemRoutePoint item = null;
        OverlayItemRoutePoint prevItem = null;
        // -1 is the sentinel for "no previous route". An item whose route id differs from the
        // previous item's starts a new subpath, so separate routes are never joined.
        int curRouteId, prevRouteId = -1;

        final int size = this.size();

        // Draw on canvas the connecting lines of all routes
        for (int i = 0; i < size; ++i) {
            prevItem = item;
            item = this.mItemList.get(i);

            // Runs before super.draw() so a marker changed here is already used in this frame.
            updateCurrentlyNavigatedRoutePointItem(item);

            curRouteId = item.getRouteId();

            // Get the OverlayItem's coordinates
            pj.toPixels(item.getPoint(), mCurScreenCoords);


            if (curRouteId != prevRouteId) {
                // First point of a route
                path.moveTo(mCurScreenCoords.x, mCurScreenCoords.y);
            } else {
                // Following point of the same route

                int _highlightSegmentIndex = -1;
                // Highlight only when the pair matches the tapped pair in list order, previous
                // then current.
                if ((prevItem != null) && prevItem.equals(highlightedSegmentPnt1) && item.equals(highlightedSegmentPnt2)) {
                    _highlightSegmentIndex = 1;
                }

                if (prevItem != null) {
                    pj.toPixels(prevItem.getPoint(), mPrevScreenCoords);

                    // Decides if markers must be drawn
                    long diffY = mCurScreenCoords.y - mPrevScreenCoords.y;
                    long diffX = mCurScreenCoords.x - mPrevScreenCoords.x;
                    // Example: points 30 px apart in x and 40 px in y give 50 px, which is under
                    // 60, so this segment counts as clustered.
                    double distance = Math.sqrt(diffY * diffY + diffX * diffX);
                    if (distance < MARKER_DRAWING_THRESHOLD_PIXELS) {
                        // Increase the number of too-much-
                        // clustered points
                        // Used later to determine if hiding the markers or not
                        clusterPointCount++;
                    }
                }

                // Draw what is pending, then restart at the previous point so only the tapped
                // segment is stroked with the thicker paintON.
                if (_highlightSegmentIndex != -1) {
                    canvas.drawPath(path, paintNormal);
                    path.rewind();
                    path.moveTo(mPrevScreenCoords.x, mPrevScreenCoords.y);
                }

                path.lineTo(mCurScreenCoords.x, mCurScreenCoords.y);
                if (_highlightSegmentIndex != -1) {
                    canvas.drawPath(path, paintON);
                    path.rewind();
                } else {
                    canvas.drawPath(path, paintNormal);
                    path.rewind();
                }
                // Leave the path at this point so the next segment of the same route starts from
                // it.
                path.moveTo(mCurScreenCoords.x, mCurScreenCoords.y);

            }
            // Moving to next route point
            prevRouteId = curRouteId;

        }

        // If more than half of the points are too much clustered
        // hide the markers
        if (clusterPointCount > (size / 2)) {
            hideMarkers = true;
        } else {
            hideMarkers = false;
        }

        // Reset counters
        clusterPointCount = 0;

        // Markers are drawn after the lines so they sit on top; onDrawItem() reads the hideMarkers
        // value just set above.
        super.draw(canvas, mapView, shadow);
    }


    public void setTrip(Trip trip) {
        if (this.trip != null) {
            Trip oldTrip = null;
            // The field is swapped while the old trip's write lock is held; unlocking goes through
            // oldTrip because this.trip already points to the new trip.
            this.trip.writeLock();
            try {
                oldTrip = this.trip;
                this.trip = trip;
            } finally {
                oldTrip.writeUnlock();
            }
        } else {
            this.trip = trip;
        }
        update();
        if (mapView != null) {
            // postInvalidate() may be called off the UI thread, unlike invalidate().
            mapView.postInvalidate();
        }
    }

    /**
     * Keeps the navigated marker in step with OutdoorsApplication.getNavigatingRoutePoint() while
     * draw() visits every item. When navigation moves from point A to point B, two items must
     * change: A goes back to markerNormal and B gets markerActive. currentlyNavigatedRoutePoint
     * stays at A until both items have been seen, and currentlyNavigatedRoutePointChanged records
     * that the first of the two was already done. The items can come in either order.
     */
    private void updateCurrentlyNavigatedRoutePointItem(OverlayItemRoutePoint item) {
        /*
         * As the draw() method visits every point, we can update the point
         * icon here if it's the navigated route point.<br>
         * The current RoutePoint being navigated is checked, and in case the
         * point icon is updated (and this value cached to know later when the
         * point stops being navigated).
         */
        RoutePoint _currentRouteNavigated = OutdoorsApplication.getNavigatingRoutePoint();
        RoutePoint _rp = item.getRoutePoint();

        if ((currentlyNavigatedRoutePoint != null) && (_currentRouteNavigated == null)) {
            // A point was navigated and now stops being navigated

            if (_rp.getId() == currentlyNavigatedRoutePoint.getId()) {
                // Restore normal marker icon
                item.setMarker(this.markerNormal);
                // Reset variable to avoid this if() branch again
                currentlyNavigatedRoutePoint = null;
            }
        } else if ((currentlyNavigatedRoutePoint == null) && (_currentRouteNavigated != null)) {
            // A point is being navigated

            if (_rp.getId() == _currentRouteNavigated.getId()) {
                // Set "active" marker icon
                item.setMarker(this.markerActive);
                // Set variable for other if() branches
                currentlyNavigatedRoutePoint = _currentRouteNavigated;
            }
        } else if (currentlyNavigatedRoutePoint != null) {
            // I check dissimilarity for other if() branches
            if (currentlyNavigatedRoutePoint.getId() != _currentRouteNavigated.getId()) {
                // The navigated point is no more "currentlyNavigatedRoutePoint" but another one:
                // both the old and the new item must be updated before the change is recorded

                if (_rp.getId() == currentlyNavigatedRoutePoint.getId()) {
                    // Restore normal marker icon
                    item.setMarker(this.markerNormal);
                    // Set the new currently navigated route values
                    if (currentlyNavigatedRoutePointChanged) {
                        // Second of the two items; now B becomes the recorded point and the flag
                        // is cleared.
                        currentlyNavigatedRoutePoint = _currentRouteNavigated;
                        currentlyNavigatedRoutePointChanged = false;
                    } else {
                        // First of the two items in this pass; wait for the other one before
                        // recording B.
                        currentlyNavigatedRoutePointChanged = true;
                    }
                } else if (_rp.getId() == _currentRouteNavigated.getId()) {
                    // Set "active" marker icon
                    item.setMarker(this.markerActive);
                    // Set the new currently navigated route values
                    if (currentlyNavigatedRoutePointChanged) {
                        currentlyNavigatedRoutePoint = _currentRouteNavigated;
                        currentlyNavigatedRoutePointChanged = false;
                    } else {
                        currentlyNavigatedRoutePointChanged = true;
                    }
                }

            }
        }

    }

    /**
     * This is static because it runs inside the super(...) call, before any instance field exists.
     * Items are added route by route, in point order, so points of one route sit next to each
     * other. draw() and onTouchEvent() rely on that to join them.
     */
    private static ArrayList<OverlayItemRoutePoint> getOverlayItems(Trip trip, Drawable marker) {
        ArrayList<OverlayItemRoutePoint> overlayItemArray = new ArrayList<OverlayItemRoutePoint>();

        if (trip != null) {
            // The value returned by readLock() must be handed back to readUnlock().
            final int readLock = trip.readLock();
            try {
                OverlayItemRoutePoint currentPoint;
                for (Route r : trip.getRoutes()) {
                    for (RoutePoint rp : r.getRoutePoints()) {
                        currentPoint = new OverlayItemRoutePoint(rp, r);
                        currentPoint.setMarker(marker);
                        // CENTER hotspot centres the marker on the point; isInLine() leaves half a
                        // marker height free at each segment end for that reason.
                        currentPoint.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                        // Ensure to place always on last position
                        overlayItemArray.add(currentPoint);
                    }
                }
            } finally {
                trip.readUnlock(readLock);
            }

        }
        return overlayItemArray;
    }

    public void update() {
        // The list is cleared and populate() still runs when there is no trip, so the overlay ends
        // up with no items.
        mItemList.clear();
        currentlyNavigatedRoutePoint = null;
        currentlyNavigatedRoutePointChanged = false;
        if ((trip != null) && !trip.getRoutes().isEmpty()) {
            final int readLock = trip.readLock();
            try {
                OverlayItemRoutePoint currentPoint;
                for (Route r : trip.getRoutes()) {
                    for (RoutePoint rp : r.getRoutePoints()) {
                        currentPoint = new OverlayItemRoutePoint(rp, r);
                        currentPoint.setMarker(this.markerNormal);
                        currentPoint.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                        // Ensure to place always on last position
                        mItemList.add(currentPoint);
                    }
                }
            } finally {
                trip.readUnlock(readLock);
            }

        }
        populate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        /*
         * NOTE: As its super-class also handles touch events, events not consumed
         * here are passed on to the super-class implementation, so that route point
         * taps still reach the item gesture listener.
         */
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Detect whether a segment was touched, that is we have to highlight a segment

            final int size = this.size();

            OverlayItemRoutePoint item = null;
            OverlayItemRoutePoint prevItem = null;
            int curRouteId, prevRouteId = -1;

            final Point p0 = new Point();
            final Point p1 = new Point();

            final Projection pj = mapView.getProjection();
            final Rect screenRect = pj.getScreenRect();
            final Point touchCoords = new Point((int) event.getX(), (int) event.getY());
            for (int i = 0; i < size; ++i) {
                prevItem = item;
                item = mItemList.get(i);

                curRouteId = item.getRouteId();
                if (curRouteId == prevRouteId) {

                    // Get the OverlayItem's current coordinates
                    pj.toPixels(item.getPoint(), p0);
                    // Get the prev OverlayItem's current coordinates
                    pj.toPixels(prevItem.getPoint(), p1);

                    // Bounding box of the segment; segments wholly off screen are not hit-tested.
                    mLineBounds.set(p1.x, p1.y, p1.x, p1.y);
                    mLineBounds.union(p0.x, p0.y);

                    if (Rect.intersects(screenRect, mLineBounds)) {

                        // 15 px tolerance around the line. With markers shown, half a marker
                        // height at each end is left for point taps; with markers hidden the whole
                        // segment is selectable.
                        if (isInLine(touchCoords.x, touchCoords.y, p1, p0, 15, (hideMarkers) ? 0 : (markerActive.getIntrinsicHeight() / 2))) {
                            // Save the OverlayItems to show the
                            // selection
                            highlightedSegmentPnt1 = prevItem;
                            highlightedSegmentPnt2 = item;
                            mapView.invalidate();
                            // Consuming ACTION_DOWN keeps the super-class from starting an item
                            // gesture for the same touch.
                            return true;
                        }
                    }
                }
                prevRouteId = curRouteId;
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // While a segment is highlighted, moves are consumed so the map does not pan between
            // down and up.
            return highlightedSegmentPnt1 != null && highlightedSegmentPnt2 != null;
        } else if ((event.getAction() == MotionEvent.ACTION_UP) && (highlightedSegmentPnt1 != null) && (highlightedSegmentPnt2 != null)) {

            if (this.routePointListener != null) {
                // Points are passed in list order; the route is the first point's parent, which is
                // also the second's since both share a route id.
                this.routePointListener.onSegmentTapped(highlightedSegmentPnt1.getRoutePoint(),
                        highlightedSegmentPnt2.getRoutePoint(), (int) event.getX(), (int) event.getY(), highlightedSegmentPnt1.getParent());
            }
            // Clear and redraw so the segment returns to paintNormal.
            highlightedSegmentPnt1 = null;
            highlightedSegmentPnt2 = null;

            mapView.invalidate();

            return true;
        }
        // Otherwise handle event as usual
        return super.onTouchEvent(event, mapView);
    }

    /**
     * Checks whether the point (x, y) lies on the segment between segA and segB,
     * within the given width and excluding the area covered by the markers.
     */
    private boolean isInLine(int x, int y, android.graphics.Point segA, android.graphics.Point segB, int width, int markerOffset) {

        int doubleOffset = markerOffset * 2;
        int yMaxSpread = Math.max(segA.y, segB.y) - markerOffset;
        int yMinSpread = Math.min(segA.y, segB.y) + markerOffset;
        int xMaxSpread = Math.max(segA.x, segB.x) - markerOffset;
        int xMinSpread = Math.min(segA.x, segB.x) + markerOffset;

        int width2 = width * 2;

        double deltaX = segB.x - segA.x;
        double deltaY = segB.y - segA.y;

        double xMin, xMax, yMin, yMax;

        // A diagonal segment is tested only if it spans at least 2 * width + 2 * markerOffset
        // along one axis. Example: width 15 and offset 10 need 50 px; shorter diagonals are never
        // hit.
        if ((deltaX != 0) && (deltaY != 0)) {
            if ((Math.abs(deltaX) >= (width2 + doubleOffset)) || (Math.abs(deltaY) >= (width2 + doubleOffset))) {
                // Valid line
                double m = deltaY / deltaX;

                xMin = x - width;
                xMax = x + width;
                yMin = y - width;
                yMax = y + width;

                double point_found_X, point_found_Y;
                // Scans a square of side 2 * width around the tap in steps of width / 100 (0.15 px
                // for width 15), about 201 x 201 samples.
                for (point_found_X = xMin; point_found_X <= xMax; point_found_X += (width * 2.0) / 200.0) {
                    for (point_found_Y = yMin; point_found_Y <= yMax; point_found_Y += (width * 2.0) / 200.0) {
                        // check if point_found_X and point_found_Y are on the
                        // line

                        // NOTE: The segment isn't selectable in the parts
                        // covered by the markers at its ends
                        if (((Math.abs(deltaX) >= width2 + doubleOffset) && ((x < xMinSpread) || (x > xMaxSpread))) || ((Math.abs(deltaY) >= width2 + doubleOffset)) && ((y < yMinSpread) || (y > yMaxSpread))) {
                            // Taps within markerOffset of an end, along an axis long enough for
                            // the test, are left to the marker.
                            continue;
                        }

                        // y of the line at the sample's x, using the slope m through segA.
                        double point_check_Y = m * (point_found_X - segA.x) + segA.y;
                        double diffY = Math.abs(point_found_Y - point_check_Y);
                        // Tolerance of 1 pixel
                        if (diffY <= 1) {
                            return true;
                        }
                    }
                }
            }
        } else if ((deltaX == 0) && (deltaY != 0)) {
            // Vertical line check
            if (((x >= segA.x - width) && (x <= segA.x + width)) && (y >= yMinSpread) && (y <= yMaxSpread)) {
                return true;
            }
        } else if ((deltaX != 0) && (deltaY == 0)) {
            // Horizontal line check
            if ((x >= xMinSpread) && (x <= xMaxSpread) && ((y >= segA.y - width) && (y <= segA.y + width))) {
                return true;
            }
        } else {
            // Point check!
            int diffX = Math.abs(x - segA.x);
            int diffY = Math.abs(y - segA.y);
            if ((diffX <= width) && (diffY <= width)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onTripUpdated(int tripId, boolean tripRemoved, long currentTimeMillisecond) {
        // tripId -1 means every trip changed, so the items are always rebuilt.
        if ((tripId == -1) || (!tripRemoved && (trip != null) && (tripId == trip.getId()))) {
            // Update trip
            update();
        } else if (tripRemoved && (trip != null) && (trip.getId() == tripId)) {
            if (trip != null) {
                Trip oldTrip = null;
                trip.writeLock();
                try {
                    oldTrip = trip;
                    trip = null;
                } finally {
                    oldTrip.writeUnlock();
                }
            } else {
                trip = null;
            }
            // Update trip (null)
            update();
        }
    }

    @Override
    public int[] getTripIdsOfInterest() {
        // An empty array when there is no trip or its id is -1.
        if ((trip != null) && (trip.getId() != -1)) {
            return new int[] { trip.getId() };
        } else {
            return new int[] {};
        }
    }

    protected class MarkerGestureListener implements MyOnItemGestureListener<OverlayItemRoutePoint> {
        private Point mapCoords = new Point();

        @Override
        public boolean onItemLongPress(int index, OverlayItemRoutePoint item) {
            return false;
        }


        @Override
        public boolean onItemSingleTapUp(int index, OverlayItemRoutePoint item) {

            // While markers are hidden, point taps are not handled and fall through.
            if (hideMarkers) {
                // do nothing
            } else {

                if (routePointListener != null) {
                    RoutePoint selRoutePoint = item.getRoutePoint();

                    // Screen position comes from the RoutePoint itself, then is rotated to match
                    // the rotated map.
                    GeoPoint rpCoords = new GeoPoint(selRoutePoint.getLatitude(), selRoutePoint.getLongitude());
                    Projection pj = mapView.getProjection();
                    pj.toPixels(rpCoords, mapCoords);
                    // rotation adjustment: Gets the map coordinates of the RoutePoint after
                    // the map rotation takes place:
                    pj.rotateAndScalePoint(mapCoords.x, mapCoords.y, mapCoords);

                    // position relative to the map view's parent
                    int x = mapView.getLeft() + mapCoords.x - mapView.getScrollX();
                    // Example: marker 48 px tall, point at y 300, view top 0, no scroll: y = 300 -
                    // 48 + 10 = 262.
                    int y = mapView.getTop() + mapCoords.y - mapView.getScrollY() - markerActive.getIntrinsicHeight() + 10;

                    routePointListener.onPointTapped(selRoutePoint, x, y);

                    // true => the tap has been handled
                    return true;
                }

            }

            return false;
        }

        @Override
        public boolean onItemTouchDown(int index, OverlayItemRoutePoint item) {
            return false;
        }

    }

    public interface RoutePointListener {

        /**
         * Triggered when a segment between 2 route points is tapped.
         * 
         * @param routePoint1
         *            first point of the segment
         * @param routePoint2
         *            second point of the segment
         * @param tapX
         *            coordinate
         * @param tapY
         *            coordinate
         * @param routeContainer
         *            route containing the segment
         */
        public void onSegmentTapped(RoutePoint routePoint1, RoutePoint routePoint2, int tapX, int tapY, Route routeContainer);


        /**
         * Triggered when a point is tapped.
         * 
         * @param routePoint
         *            the tapped point
         * @param tapX
         *            coordinate
         * @param tapY
         *            coordinate
         */
        public void onPointTapped(RoutePoint routePoint, int tapX, int tapY);
    }

    public static class OverlayItemRoutePoint extends MyOverlayItem {

        private Route parent;
        private RoutePoint routePoint;


        public OverlayItemRoutePoint(RoutePoint point, Route parent) {
            // Latitude and longitude are copied into a new GeoPoint, so later changes to the
            // RoutePoint show only after update() rebuilds the items.
            super(point.getName(), point.getDescription(), new GeoPoint(point.getLatitude(), point.getLongitude()));
            this.parent = parent;
            this.routePoint = point;
        }


        public Route getParent() {
            return parent;
        }


        public RoutePoint getRoutePoint() {
            return routePoint;
        }


        /**
         * Requires a non-null parent; draw() and onTouchEvent() call this for every item.
         */
        public int getRouteId() {
            return parent.getId();
        }
    }


}
