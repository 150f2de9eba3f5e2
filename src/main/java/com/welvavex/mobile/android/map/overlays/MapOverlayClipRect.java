/*
 * Draws a four-cornered outline over an osmdroid MapView and lets the user move it, rotate it by a
 * corner handle and resize it by four edge handles, reporting its corners as GeoPoints to a
 * ClipRectUpdateListener. While editing, the corners live in screen pixels (point1..point4), so
 * the outline stays put on screen while the map pans. The handle items are GeoPoints that are
 * re-projected from those pixels on every draw. Setup is lazy: the first draw builds the rect and
 * handles and applies any bounding box set earlier. Test mode and review mode instead draw a fixed
 * outline from stored GeoPoints, with no handles and no editing.
 */
package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.welvavex.mobile.android.R;

import java.util.ArrayList;

import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Overlay for showing the clip rect for caching the map area.
 *
 * A corner marker enables the rotation feature.
 */
public class MapOverlayClipRect extends MyItemizedIconOverlay<MapOverlayItemClipRectActivePoint>
{
    /**
     * Set by the first drawRect call; until then setBoundingBox only stores its box in
     * pendingBounds and mapView stays null.
     */
    private boolean initialized = false;
    private MapView mapView;

    /**
     * Drag modes: onItemTouchDown sets a resize or rotation flag, ACTION_DOWN inside the outline
     * sets moveEnabled, and ACTION_UP or ACTION_CANCEL clears them all. ACTION_MOVE checks them in
     * the order move, rotation, top, bottom, left, right.
     */
    private boolean rotationEnabled = false;
    private boolean moveEnabled = false;
    private boolean resize_top_enable = false;
    private boolean resize_bottom_enable = false;
    private boolean resize_left_enable = false;
    private boolean resize_right_enable = false;
    /**
     * Handles at the midpoints of edges 1-2, 2-3, 3-4 and 4-1 drive top, right, bottom and left
     * resizing; activeConerPnt sits on point3 and drives rotation. They are created only outside
     * review mode.
     */
    private MapOverlayItemClipRectActivePoint activePnt1;
    private MapOverlayItemClipRectActivePoint activePnt2;
    private MapOverlayItemClipRectActivePoint activePnt3;
    private MapOverlayItemClipRectActivePoint activePnt4;
    private MapOverlayItemClipRectActivePoint activeConerPnt;
    /**
     * Corner pixels: point1 top-left, point2 top-right, point3 bottom-right, point4 bottom-left
     * while unrotated, as the diagram above rotateRectTo shows.
     */
    private PointF point1;
    private PointF point2;
    private PointF point3;
    private PointF point4;
    /**
     * Ground corners used for drawing in test and review mode; setBoundingRect fills them from
     * outside, setTestMode captures them from the pixel corners.
     */
    private GeoPoint pntOnGround1;
    private GeoPoint pntOnGround2;
    private GeoPoint pntOnGround3;
    private GeoPoint pntOnGround4;
    /**
     * Pointer position of the previous event, so each ACTION_MOVE applies only the change since
     * the last one.
     */
    private float lastEventX;
    private float lastEventY;
    /**
     * Midpoint of point1 and point3, also reused as the output buffer of getMidPointBetween during
     * rotation.
     */
    private PointF centerPoint;
    /**
     * Center-to-point3 vector at setup; ensureActiveRotateDrawableAngle measures the corner
     * handle's angle against it.
     */
    private PointF iniVecToPnt3;
    /**
     * Scratch vector for the resize direction, refilled on each resize move.
     */
    private PointF vec;
    private boolean reviewModeEnabled = false;

    private Drawable scaleDrawableOffTop;
    private Drawable scaleDrawableOffBot;
    private Drawable scaleDrawableOffLeft;
    private Drawable scaleDrawableOffRight;
    private Drawable scaleDrawableVtclOnTop;
    private Drawable scaleDrawableVtclOnBot;
    private Drawable scaleDrawableHzntlOnLeft;
    private Drawable scaleDrawableHzntlOnRight;
    private Drawable rotateDrawableOff;
    private Drawable rotateDrawableOn;
    
    private ClipRectUpdateListener clipRectUpdateListener;
    /**
     * Box given to setBoundingBox before the first draw; drawRect applies and clears it once
     * initialized.
     */
    private BoundingBox pendingBounds;    

    /**
     * Receives getCornerPoints(), in point1..point4 order, which is null in review mode.
     */
    public interface ClipRectUpdateListener {
        void clipRectUpdated(GeoPoint[] cornerPoints);
    }

    public MapOverlayClipRect(Context context, boolean isReviewModeEnabled)
    {
        // Default marker is R.drawable.empty; each handle sets its own marker later. The gesture
        // listener routes handle touch-downs to ActivePointGestureListener.
        super(new ArrayList<MapOverlayItemClipRectActivePoint>(), context.getResources().getDrawable(R.drawable.empty), null, context);
        this.mOnItemGestureListener = new ActivePointGestureListener();

        reviewModeEnabled = isReviewModeEnabled;

        paint1 = new Paint();
        paint1.setAntiAlias(true);
        paint1.setStyle(Paint.Style.FILL);
        paint1.setColor(Color.WHITE);
        paint1.setAlpha(128);

        // Outline paint: a 4 px stroke in MapCacheTileRectColor, used for every outline drawRect
        // draws.
        paint2 = new Paint();
        paint2.setAntiAlias(true);
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setColor(context.getResources().getColor(R.color.MapCacheTileRectColor));
        paint2.setStrokeWidth(4.0f);

        path = new Path();

        // Handle drawables are needed only when handles exist, and handles are never created in
        // review mode.
        if (!reviewModeEnabled) {
            scaleDrawableOffTop = context.getResources().getDrawable(R.drawable.control_scale_off_top);
            scaleDrawableOffBot = context.getResources().getDrawable(R.drawable.control_scale_off_bot);
            scaleDrawableOffLeft = context.getResources().getDrawable(R.drawable.control_scale_off_left);
            scaleDrawableOffRight = context.getResources().getDrawable(R.drawable.control_scale_off_right);
            scaleDrawableVtclOnTop = context.getResources().getDrawable(R.drawable.control_scale_vertical_on_top);
            scaleDrawableVtclOnBot = context.getResources().getDrawable(R.drawable.control_scale_vertical_on_bot);
            scaleDrawableHzntlOnLeft = context.getResources().getDrawable(R.drawable.control_scale_horizontal_on_left);
            scaleDrawableHzntlOnRight = context.getResources().getDrawable(R.drawable.control_scale_horizontal_on_right);
            rotateDrawableOff = context.getResources().getDrawable(R.drawable.control_rotate_off);
            rotateDrawableOn = context.getResources().getDrawable(R.drawable.control_rotate_on);
        }
    }
    
    /**
     * Expects at least four points, taken as corners in point1..point4 order; drawRect uses them
     * only in test or review mode.
     */
    public void setBoundingRect(GeoPoint[] boundingRect) {
        pntOnGround1 = boundingRect[0];
        pntOnGround2 = boundingRect[1];
        pntOnGround3 = boundingRect[2];
        pntOnGround4 = boundingRect[3];
    }

    private Paint paint1;
    private Paint paint2;
    private Path path;
    /**
     * Called once from the first drawRect, when the MapView has a size and a projection. The zoom
     * listener reports the corners again because a screen-fixed rect covers a different ground
     * area after zooming; scrolling sends nothing.
     */
    private void initClipRect(final MapView mapView)
    {
        this.mapView = mapView;
        this.mapView.addMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                 return true;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                updateListener();
                return true;
            }
        });

        if(!reviewModeEnabled)
        {
            vec = new PointF();
            // Initial rect spans the middle three fifths of the view: for a 1000 x 1500 view,
            // point1 is (200, 300) and point3 is (800, 1200), so centerPoint is (500, 750) and
            // iniVecToPnt3 is (300, 450).
            point1 = new PointF(mapView.getWidth() / 5.0f, mapView.getHeight() / 5.0f);
            point2 = new PointF(mapView.getWidth() * 4 / 5.0f, mapView.getHeight() / 5.0f);
            point3 = new PointF(mapView.getWidth() * 4 / 5.0f, mapView.getHeight() * 4 / 5.0f);
            point4 = new PointF(mapView.getWidth() / 5.0f, mapView.getHeight() * 4 / 5.0f);

            centerPoint = getMidPointBetween(point1, point3, null /* recycle */);

            // Handles are added in the order top, right, bottom, left, corner; rotateRectTo and
            // setTestMode rely on the corner being last in mItemList.
            Projection projection = mapView.getProjection();
            GeoPoint geoPnt;

            //point1 and point2
            geoPnt = (GeoPoint) projection.fromPixels((int)(point1.x + point2.x) / 2, (int)(point1.y + point2.y) / 2);
            activePnt1 = new MapOverlayItemClipRectActivePoint(null /* ignore */, geoPnt);
            activePnt1.setMarker(scaleDrawableOffTop);
            activePnt1.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
            mItemList.add(activePnt1);

            //point2 and point3
            geoPnt = (GeoPoint) projection.fromPixels((int)(point2.x + point3.x) / 2, (int)(point2.y + point3.y) / 2);
            activePnt2 = new MapOverlayItemClipRectActivePoint(null /* ignore */, geoPnt);
            activePnt2.setMarker(scaleDrawableOffRight);
            activePnt2.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
            mItemList.add(activePnt2);

            //point3 and point4
            geoPnt = (GeoPoint) projection.fromPixels((int)(point3.x + point4.x) / 2, (int)(point3.y + point4.y) / 2);
            activePnt3 = new MapOverlayItemClipRectActivePoint(null /* ignore */, geoPnt);
            activePnt3.setMarker(scaleDrawableOffBot);
            activePnt3.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
            mItemList.add(activePnt3);

            //point4 and point 1
            geoPnt = (GeoPoint)projection.fromPixels((int)(point4.x + point1.x) / 2, (int)(point4.y + point1.y) / 2);
            activePnt4 = new MapOverlayItemClipRectActivePoint(null /* ignore */, geoPnt);
            activePnt4.setMarker(scaleDrawableOffLeft);
            activePnt4.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
            mItemList.add(activePnt4);

            // The rotation handle sits on point3 itself, not on an edge midpoint.
            geoPnt = (GeoPoint)projection.fromPixels((int)point3.x, (int)point3.y);
            activeConerPnt = new MapOverlayItemClipRectActivePoint(null, geoPnt);
            activeConerPnt.setMarker(rotateDrawableOff);
            activeConerPnt.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
            mItemList.add(activeConerPnt);
            iniVecToPnt3 = new PointF(point3.x - centerPoint.x, point3.y - centerPoint.y);

            populate();
        }            

    }

    /**
     * Moves the active points to the edge midpoints and the corner of the rect
     */
    private void maintainActivePntPositions(MapView mapView)
    {
        // Handles are GeoPoints while the rect is kept in screen pixels, so each draw re-projects
        // them to stay on the outline after pans and zooms. Pixel sums are cast to int before
        // halving, so 100.6 + 300 becomes 400 and the midpoint x is 200.
        Projection projection = mapView.getProjection();
        GeoPoint geoPnt;

        //point1 and point2
        geoPnt = (GeoPoint) projection.fromPixels((int)(point1.x + point2.x) / 2, (int)(point1.y + point2.y) / 2);
        activePnt1.moveTo(geoPnt);

        //point2 and point3
        geoPnt = (GeoPoint) projection.fromPixels((int)(point2.x + point3.x) / 2, (int)(point2.y + point3.y) / 2);
        activePnt2.moveTo(geoPnt);

        //point3 and point4
        geoPnt = (GeoPoint) projection.fromPixels((int)(point3.x + point4.x) / 2, (int)(point3.y + point4.y) / 2);
        activePnt3.moveTo(geoPnt);

        //point4 and point 1
        geoPnt = (GeoPoint)projection.fromPixels((int)(point4.x + point1.x) / 2, (int)(point4.y + point1.y) / 2);
        activePnt4.moveTo(geoPnt);

        geoPnt = (GeoPoint)projection.fromPixels((int)point3.x, (int)point3.y);
        activeConerPnt.moveTo(geoPnt);

    }

    /**
     * Turns a touch-down on a handle into a drag mode and swaps in that handle's "on" marker;
     * handles are matched by identity. Long press and tap are not taken, and in test or review
     * mode every touch-down is refused.
     */
    protected class ActivePointGestureListener implements MyItemizedIconOverlay.MyOnItemGestureListener<MapOverlayItemClipRectActivePoint>
    {
        @Override
		public boolean onItemLongPress(int index, MapOverlayItemClipRectActivePoint item)
        {
            return false;
        }

        @Override
		public boolean onItemSingleTapUp(int index, MapOverlayItemClipRectActivePoint item)
        {
            return false;
        }

        @Override
		public boolean onItemTouchDown(int index, MapOverlayItemClipRectActivePoint item)
        {
            if (testEnabled || reviewModeEnabled) {
                return false;
            }

            if (item == activeConerPnt) {
                rotationEnabled = true;
                activeConerPnt.setMarker(rotateDrawableOn);
                activeConerPnt.setMarkerHotspot((OverlayItem.HotspotPlace.CENTER));
                return true;
            } else if (item == activePnt1) {
                resize_top_enable = true;
                activePnt1.setMarker(scaleDrawableVtclOnTop);
                activePnt1.setMarkerHotspot((OverlayItem.HotspotPlace.CENTER));
                return true;
            } else if (item == activePnt3) {
                resize_bottom_enable = true;
                activePnt3.setMarker(scaleDrawableVtclOnBot);
                activePnt3.setMarkerHotspot((OverlayItem.HotspotPlace.CENTER));
                return true;
            } else if (item == activePnt2) {
                resize_right_enable = true;
                activePnt2.setMarker(scaleDrawableHzntlOnRight);
                activePnt2.setMarkerHotspot((OverlayItem.HotspotPlace.CENTER));
                return true;
            } else if (item == activePnt4) {
                resize_left_enable = true;
                activePnt4.setMarker(scaleDrawableHzntlOnLeft);
                activePnt4.setMarkerHotspot((OverlayItem.HotspotPlace.CENTER));
                return true;
            }
            return false;

        }
    }

    /**
     * Reused output Points for the projection calls in drawRect, so drawing allocates no Points
     * per frame.
     */
    private Point p1 = new Point();
    private Point p2 = new Point();
    private Point p3 = new Point();
    private Point p4 = new Point();
    private Point p5 = new Point();
    @Override
    public void draw(final Canvas canvas, final MapView mapView, final boolean shadow)
    {
        // Nothing is drawn in the shadow pass.
        if (shadow) {
            return;
        }

        // The outline is drawn before super.draw so the handles paint over it.
        drawRect(canvas, mapView);
        super.draw(canvas, mapView, shadow);
    }

    // for test mode
    private boolean testEnabled = false;

    private void drawRect(final Canvas canvas, final MapView mapView) {
        Projection projection = mapView.getProjection();
        // This save and the restore at the end of the method bracket all drawing here; any new
        // drawing branch must keep them paired.
        projection.save(canvas, false, true);

        // First draw: build the rect and handles, apply a bounding box set earlier (zooming the
        // map to it first), then report the corners.
        if (!initialized) {
            initialized = true;
            initClipRect(mapView);
            if (pendingBounds != null) {
                mapView.zoomToBoundingBox(pendingBounds, false);
                setBoundingBox(pendingBounds);
                pendingBounds = null;
            }
            updateListener();
        } else if (!reviewModeEnabled && !testEnabled) {
            maintainActivePntPositions(mapView);
        }

        //Draw the rect
        if (testEnabled || reviewModeEnabled) {
            if (null != pntOnGround1 && null != pntOnGround2 && null != pntOnGround3 && null != pntOnGround4) {
                projection.toPixels(pntOnGround1, p1);
                projection.toPixels(pntOnGround2, p2);
                projection.toPixels(pntOnGround3, p3);
                projection.toPixels(pntOnGround4, p4);

                path.moveTo(p1.x, p1.y);
                path.lineTo(p2.x, p2.y);
                path.lineTo(p3.x, p3.y);
                path.lineTo(p4.x, p4.y);
                path.lineTo(p1.x, p1.y);
                path.close();
                canvas.drawPath(path, paint2);
                // Cleared so the next frame's path does not append to this one.
                path.reset();
            }
        } else {
            // Editing mode draws from the pixel corners, so the outline stays fixed on screen
            // while the map moves under it.
            projection.rotateAndScalePoint((int) point1.x, (int) point1.y, p1);
            projection.rotateAndScalePoint((int) point2.x, (int) point2.y, p2);
            projection.rotateAndScalePoint((int) point3.x, (int) point3.y, p3);
            projection.rotateAndScalePoint((int) point4.x, (int) point4.y, p4);

            path.moveTo(p1.x, p1.y);
            path.lineTo(p2.x, p2.y);
            path.lineTo(p3.x, p3.y);
            path.lineTo(p4.x, p4.y);
            path.lineTo(p1.x, p1.y);
            path.close();
            canvas.drawPath(path, paint2);
            path.reset();
        }

        projection.restore(canvas, true);
    }

    /**
     * Rotates the canvas by the map's orientation about the item's screen position before the
     * superclass draws it, then undoes that.
     */
    @Override
    protected boolean onDrawItem(Canvas canvas, MapOverlayItemClipRectActivePoint item, Point curScreenCoords, Projection projection) {
        canvas.save();
        canvas.rotate(mapView.getMapOrientation(), curScreenCoords.x, curScreenCoords.y);
        super.onDrawItem(canvas, item, curScreenCoords, projection);
        canvas.restore();
        return false;
    }

    /**
     * A touch the superclass takes (a handle touch-down) only records the start position.
     * Otherwise ACTION_MOVE applies the active drag mode with the delta since the last event,
     * ACTION_UP or ACTION_CANCEL ends all modes and reports the corners, and ACTION_DOWN inside
     * the outline starts a move.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        boolean result = super.onTouchEvent(event, mapView);
        if (result) {
            // consumed by items
            lastEventX = event.getX();
            lastEventY = event.getY();
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (moveEnabled) {
                float deltaX = event.getX() - lastEventX;
                float deltaY = event.getY() - lastEventY;
                lastEventX = event.getX();
                lastEventY = event.getY();
                moveRect(deltaX, deltaY);
                return true;
            }
            else if (rotationEnabled) {
                // The angle is the one swept by the pointer around the current center, recomputed
                // each move because resizing shifts the center.
                PointF tempCenterPoint = getMidPointBetween(point1, point3, centerPoint /* recycle */);
                float angle = calculateAngleToRotate(lastEventX, lastEventY, event.getX(), event.getY(), tempCenterPoint);

                rotateRectTo(angle, tempCenterPoint);
                lastEventX = event.getX();
                lastEventY = event.getY();
                return true;
            } else if (resize_top_enable) {
                float deltaX = event.getX() - lastEventX;
                float deltaY = event.getY() - lastEventY;
                vec.set(point1.x - point4.x, point1.y - point4.y);
                shiftPoints(point1, point2, vec, deltaX, deltaY);
                lastEventX = event.getX();
                lastEventY = event.getY();
                return true;
            } else if (resize_bottom_enable) {
                float deltaX = event.getX() - lastEventX;
                float deltaY = event.getY() - lastEventY;
                vec.set(point1.x - point4.x, point1.y - point4.y);
                shiftPoints(point3, point4, vec, deltaX, deltaY);
                lastEventX = event.getX();
                lastEventY = event.getY();
                return true;
            } else if (resize_left_enable) {
                float deltaX = event.getX() - lastEventX;
                float deltaY = event.getY() - lastEventY;
                vec.set(point1.x - point2.x, point1.y - point2.y);
                shiftPoints(point1, point4, vec, deltaX, deltaY);
                lastEventX = event.getX();
                lastEventY = event.getY();
                return true;
            } else if (resize_right_enable) {
                float deltaX = event.getX() - lastEventX;
                float deltaY = event.getY() - lastEventY;
                vec.set(point1.x - point2.x, point1.y - point2.y);
                shiftPoints(point2, point3, vec, deltaX, deltaY);
                lastEventX = event.getX();
                lastEventY = event.getY();
                return true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Returns true only if a drag mode was active, but the corners are reported on every
            // up or cancel, even with no drag.
            boolean needsRedraw = false;
            if (moveEnabled) {
                moveEnabled = false;
                needsRedraw = true;
            }

            if (rotationEnabled) {
                rotationEnabled = false;
                activeConerPnt.setMarker(rotateDrawableOff);
                activeConerPnt.setMarkerHotspot((OverlayItem.HotspotPlace.CENTER));
                mapView.invalidate();
                needsRedraw = true;
            }

            if (resize_top_enable) {
                resize_top_enable = false;
                activePnt1.setMarker(scaleDrawableOffTop);
                activePnt1.setMarkerHotspot((OverlayItem.HotspotPlace.CENTER));
                mapView.invalidate();
                needsRedraw = true;
            }

            if (resize_bottom_enable) {
                resize_bottom_enable = false;
                activePnt3.setMarker(scaleDrawableOffBot);
                activePnt3.setMarkerHotspot((OverlayItem.HotspotPlace.CENTER));
                mapView.invalidate();
                needsRedraw = true;
            }

            if (resize_left_enable) {
                resize_left_enable = false;
                activePnt4.setMarker(scaleDrawableOffLeft);
                activePnt4.setMarkerHotspot((OverlayItem.HotspotPlace.CENTER));
                mapView.invalidate();
                needsRedraw = true;
            }

            if (resize_right_enable) {
                resize_right_enable = false;
                activePnt2.setMarker(scaleDrawableOffRight);
                activePnt2.setMarkerHotspot((OverlayItem.HotspotPlace.CENTER));
                mapView.invalidate();
                needsRedraw = true;
            }

            updateListener();
            return needsRedraw;
        } else if (!reviewModeEnabled && event.getAction() == MotionEvent.ACTION_DOWN) {
            lastEventX = event.getX();
            lastEventY = event.getY();
            if (!testEnabled && isCoordinateInBounds(event.getX(), event.getY(),
                    new float[] { point1.x, point2.x, point3.x, point4.x },
                    new float[] { point1.y, point2.y, point3.y, point4.y })) {
                moveEnabled = true;
                return true;
            }
        }

        return false;
    }

    /**
     * Sends the corners only when a listener is set.
     */
    private void updateListener() {
        if (clipRectUpdateListener != null) {
            clipRectUpdateListener.clipRectUpdated(getCornerPoints());
        }
    }

    /**
     * Moves the rect position
     */
    private void moveRect(float deltaX, float deltaY)
    {
        //Set the new position.
        point1.set(point1.x + deltaX, point1.y + deltaY);
        point2.set(point2.x + deltaX, point2.y + deltaY);

        point3.set(point3.x + deltaX, point3.y + deltaY);
        point4.set(point4.x + deltaX, point4.y + deltaY);
  
        mapView.invalidate();
    }

    /**
     * point1 -- point2
     *   |         |
     * point4 -- point3
     *
     */
    private void rotateRectTo(float angle, PointF centerPoint)
    {
        // Corners rotate about centerPoint by -angle: the atan2(x, y) angles grow when turning
        // from +y toward +x, the opposite sense to Matrix.setRotate's positive degrees on a y-down
        // screen, so negating makes the rect follow the finger. One Matrix serves all four
        // corners.
        Matrix matrix = new Matrix();

        rotatePointTo(point1, -angle, centerPoint, matrix);
        rotatePointTo(point2, -angle, centerPoint, matrix);
        rotatePointTo(point3, -angle, centerPoint, matrix);
        rotatePointTo(point4, -angle, centerPoint, matrix);
        // size() - 1 skips the last item, the corner handle, whose angle
        // ensureActiveRotateDrawableAngle sets afresh instead of accumulating. Edge handle angles
        // are folded back by 2π once they reach ±2π.
        for (int i = 0; i < mItemList.size() - 1; i++) {
            float newAngle = mItemList.get(i).getAngle() - angle;
            if (newAngle <= -Math.PI * 2) {
                newAngle += Math.PI * 2;
            } else if (newAngle >= Math.PI * 2) {
                newAngle -= Math.PI * 2;
            }
            mItemList.get(i).setAngle(newAngle);
        }

        ensureActiveRotateDrawableAngle();

        mapView.invalidate();
    }

    /**
     * Sets the corner handle's angle from how far the center-to-point3 direction has turned since
     * setup, so it also follows shape changes made by resizing, not only rotation.
     */
    private void ensureActiveRotateDrawableAngle()
    {
        PointF tempCenterPoint = getMidPointBetween(point1, point3, centerPoint);

        float totalAngle = calculateAngleBetween2Vecs(iniVecToPnt3.x, iniVecToPnt3.y,
                                point3.x - tempCenterPoint.x, point3.y - tempCenterPoint.y);
        activeConerPnt.setAngle(-totalAngle);
    }

    /**
     * Angle from the first pointer position to the second as seen from center. With center (500,
     * 750), going from (800, 750) to (500, 1050) gives vectors (300, 0) and (0, 300), atan2 values
     * π/2 and 0, so -π/2.
     */
    private float calculateAngleToRotate(float x1, float y1, float x2, float y2, PointF center)
    {
        PointF point1 = new PointF(x1 - center.x, y1 - center.y);
        PointF point2 = new PointF(x2 - center.x, y2 - center.y);

        return calculateAngleBetween2Vecs(point1.x, point1.y, point2.x, point2.y);
    }

    /**
     * atan2 is called with x first, so angles are measured from the +y axis toward +x; the
     * difference is folded by 2π if it reaches ±2π.
     */
    private float calculateAngleBetween2Vecs(float vec0X, float vec0Y, float vec1X, float vec1Y)
    {
        double angleOfVec_0 = StrictMath.atan2(vec0X, vec0Y);
        double angleOfVec_1 = StrictMath.atan2(vec1X, vec1Y);
        float angleDiff = (float) (angleOfVec_1 - angleOfVec_0);

        if (angleDiff <= -Math.PI * 2) {
            angleDiff += Math.PI * 2;
        } else if (angleDiff >= Math.PI * 2) {
            angleDiff -= Math.PI * 2;
        }

        return angleDiff;
    }

    /**
     * Converts radians to degrees using 3.14159265f. setRotate overwrites the matrix, so a reused
     * one carries nothing over; a new one is made when matrix is null.
     */
    private void rotatePointTo(PointF point, float angle, PointF centerPoint, Matrix matrix)
    {
        if (null == matrix) {
            matrix = new Matrix();
        }

        matrix.setRotate( angle * 180.0f / 3.14159265f , centerPoint.x , centerPoint.y );
        float mappedPoints[] = new float[2];
        mappedPoints[0] = point.x;
        mappedPoints[1] = point.y;
        matrix.mapPoints( mappedPoints );
        point.set(mappedPoints[0] , mappedPoints[1]);
    }

    /**
     * Shifts both points by the drag, restricted to shiftVec's direction: a vertical vector takes
     * only deltaY and a horizontal one only deltaX. Otherwise the drag along the larger component
     * is kept and the other is derived from the slope, so shiftVec (3, 1) with a drag of (6, 0)
     * gives deltaY 1*6/3 = 2 and a shift of (6, 2). A zero shiftVec leaves the points unchanged.
     */
    private void shiftPoints(PointF point1, PointF point2, PointF shiftVec, float deltaX, float deltaY)
    {
        if (shiftVec.x == 0 && shiftVec.y != 0) {
            point1.set(point1.x, point1.y + deltaY);
            point2.set(point2.x, point2.y + deltaY);
        } else if (shiftVec.y == 0 && shiftVec.x != 0) {
            point1.set(point1.x + deltaX, point1.y);
            point2.set(point2.x + deltaX, point2.y);
        } else if (shiftVec.y != 0 && shiftVec.x != 0) {
            if (Math.abs(shiftVec.x) > Math.abs(shiftVec.y)) {
                deltaY = shiftVec.y * deltaX / shiftVec.x;
                point1.set(point1.x + deltaX, point1.y + deltaY);
                point2.set(point2.x + deltaX, point2.y + deltaY);
            } else {
                deltaX = shiftVec.x * deltaY / shiftVec.y;
                point1.set(point1.x + deltaX, point1.y + deltaY);
                point2.set(point2.x + deltaX, point2.y + deltaY);
            }
        }

        ensureActiveRotateDrawableAngle();
        mapView.invalidate();
    }

    /**
     * Writes into result when one is given and allocates only when it is null.
     */
    private PointF getMidPointBetween(PointF point1, PointF point2, PointF result)
    {
        if (null == result) {
            result = new PointF();
        }

        result.set((point1.x + point2.x)/ 2, (point1.y + point2.y)/ 2);

        return result;
    }

    // Even-odd ray casting point-in-polygon test
    private boolean isCoordinateInBounds(float x, float y, float[] xpoints, float[] ypoints)
    {
        // Counts polygon edges crossed by a rightward ray from (x, y). Horizontal edges never pass
        // the y test, so the division never has a zero denominator. For the square (0,0), (10,0),
        // (10,10), (0,10) and the point (5, 5), only the right edge at x 10 passes both tests, so
        // the point is inside.
        int npoints = ypoints.length;
        boolean inside = false;
        for (int i = 0, j = npoints - 1; i < npoints; j = i++) {
            if (((((ypoints[i] <= y) && (y < ypoints[j])) || ((ypoints[j] <= y) && (y < ypoints[i]))) &&
                    (x < (xpoints[j] - xpoints[i]) * (y - ypoints[i]) / (ypoints[j] - ypoints[i]) + xpoints[i]))) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Converts the current pixel corners to ground points in point1..point4 order; returns null in
     * review mode or before the first draw, which is where mapView is set.
     */
    public GeoPoint[] getCornerPoints() {
        if (!reviewModeEnabled && mapView != null) {
            Projection projection = mapView.getProjection();
            return new GeoPoint[]{
                    (GeoPoint) projection.fromPixels((int) point1.x, (int) point1.y),
                    (GeoPoint) projection.fromPixels((int) point2.x, (int) point2.y),
                    (GeoPoint) projection.fromPixels((int) point3.x, (int) point3.y),
                    (GeoPoint) projection.fromPixels((int) point4.x, (int) point4.y),
            };
        }
        return null;
    }

    /**
     * Needs the first draw to have run, because mapView and the pixel corners come from it.
     * Enabling freezes the current outline as ground points and removes all handles; disabling
     * re-adds them in setup order, corner last, and drops the ground points. Review mode ignores
     * this call.
     */
    public void setTestMode(boolean testEnabled) {
        if (!reviewModeEnabled) {
            if (testEnabled) {
                Projection projection = mapView.getProjection();
                pntOnGround1 = (GeoPoint) projection.fromPixels((int) point1.x, (int) point1.y);
                pntOnGround2 = (GeoPoint) projection.fromPixels((int) point2.x, (int) point2.y);
                pntOnGround3 = (GeoPoint) projection.fromPixels((int) point3.x, (int) point3.y);
                pntOnGround4 = (GeoPoint) projection.fromPixels((int) point4.x, (int) point4.y);
                mItemList.clear();
                this.testEnabled = testEnabled;
            } else {
                mItemList.add(activePnt1);
                mItemList.add(activePnt2);
                mItemList.add(activePnt3);
                mItemList.add(activePnt4);
                mItemList.add(activeConerPnt);
                this.testEnabled = testEnabled;
                pntOnGround1 = null;
                pntOnGround2 = null;
                pntOnGround3 = null;
                pntOnGround4 = null;
            }

            populate();
            mapView.invalidate();
        }
    }

    public boolean isTestEnabled() {
        return testEnabled;
    }

    public void setClipRectUpdateListener(ClipRectUpdateListener clipRectUpdateListener) {
        this.clipRectUpdateListener = clipRectUpdateListener;
    }

    /**
     * @param boundingBox Set the overlay's rectangle coordinates according to the given bounding
     * box. Takes effect immediately if the first draw has already run - otherwise the work is
     * deferred. 
     */
    public void setBoundingBox(BoundingBox boundingBox) {
        if (!initialized) {
            pendingBounds = boundingBox;
            return;
        }

        // Corners NW, NE, SE and SW map to point1..point4, matching the unrotated layout, so any
        // rotation the user made is replaced by an axis-aligned rect.
        GeoPoint point_0 = new GeoPoint(boundingBox.getLatNorth(), boundingBox.getLonWest());
        GeoPoint point_1 = new GeoPoint(boundingBox.getLatNorth(), boundingBox.getLonEast());
        GeoPoint point_2 = new GeoPoint(boundingBox.getLatSouth(), boundingBox.getLonEast());
        GeoPoint point_3 = new GeoPoint(boundingBox.getLatSouth(), boundingBox.getLonWest());

        Projection projection = mapView.getProjection();

        android.graphics.Point pnt_0 = projection.toPixels(point_0, null);
        android.graphics.Point pnt_2 = projection.toPixels(point_2, null);

        double distance = Math.sqrt(Math.pow(pnt_0.x - pnt_2.x, 2) + Math.pow(pnt_0.y - pnt_2.y, 2));
        // The box is applied only when its on-screen diagonal exceeds 40 px; otherwise the current
        // rect is kept. NW at (100, 100) and SE at (120, 130) give sqrt(400 + 900) ≈ 36.1, so that
        // box is ignored.
        if (distance > 40) {
            point1.set((float) pnt_0.x, (float) pnt_0.y);
            point3.set((float) pnt_2.x, (float) pnt_2.y);

            // pnt_0 is reused as the output buffer only after its values have been copied into
            // point1.
            projection.toPixels(point_1, pnt_0);
            point2.set((float) pnt_0.x, (float) pnt_0.y);

            projection.toPixels(point_3, pnt_0);
            point4.set((float) pnt_0.x, (float) pnt_0.y);
        }

    }
}
