package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.android.R;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * This overlay manages drawing the ruler graphic
 * (red line and gray rectangle with the distance text).
 */


public class MapOverlayRuler extends MyItemizedIconOverlay<MyOverlayItem> {
    
    protected Context mContext;
    private Paint paint;
    private Paint textPaint;
    private Paint rectPaint;
    private UnitFormatter formatter = new UnitFormatter();
    private MyOverlayItem activeMarker;

    public MapOverlayRuler(Context context, List<MyOverlayItem> aList, MyOnItemGestureListener<MyOverlayItem> onItemGesture) {
        super(aList, onItemGesture, context);
        this.mContext = context;
        initPaints();
    }


    public MapOverlayRuler(Context context, Drawable marker) {
        super(new ArrayList<MyOverlayItem>(), marker, null, context);
        this.mContext = context;
        this.mOnItemGestureListener = new MarkerGestureListener();
        initPaints();
    }

    private void initPaints() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(2.7f);
        paint.setColor(Color.RED);
        
        
        
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        // Example: density 2.0 gives 24 px text.
        float textScaledSize = 12 * metrics.density;
        
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        textPaint.setTextSize(textScaledSize);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setShadowLayer(0.1f, 1.2f, 1.2f, Color.GRAY);
        
        
        rectPaint = new Paint();
        rectPaint.setStyle(Paint.Style.FILL);
        rectPaint.setColor(Color.GRAY);
        rectPaint.setAntiAlias(true);
        
    }

    public void startMarker(Drawable marker, GeoPoint currentPoint) {
        MyOverlayItem item = new MyOverlayItem("start", null, currentPoint);
        item.setMarker(marker);
        // ensure to place markers as we want
        item.setMarkerHotspot(OverlayItem.HotspotPlace.TOP_CENTER);
        mItemList.add(item);
        // need to refresh the list with new maker by calling populate() method
        populate();
    }


    public void endMarker(Drawable marker, GeoPoint currentPoint) {
        MyOverlayItem item = new MyOverlayItem("end", null, currentPoint);
        item.setMarker(marker);
        // ensure to place markers as we want
        item.setMarkerHotspot(OverlayItem.HotspotPlace.TOP_CENTER);
        mItemList.add(item);
        // need to refresh the list with new maker by calling populate() method
        populate();
    }


    
    public void draw(final Canvas canvas, final MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }
        onDrawRuler(canvas, mapView);
        super.draw(canvas, mapView, shadow);
    }


    private void onDrawRuler(final Canvas canvas, final MapView mapView) {
        canvas.save();

        // Expects the start item at index 0 and the end item at index 1, so startMarker() must run
        // before endMarker() and both before drawing.
        GeoPoint p1 = (GeoPoint) mItemList.get(0).getPoint();
        Point pt1 = mapView.getProjection().toPixels(p1, null); 
        GeoPoint p2 = (GeoPoint) mItemList.get(1).getPoint();
        Point pt2 = mapView.getProjection().toPixels(p2, null);
        
        
        /*
         * Drawing the line, then restoring the canvas initial state:
         */
        canvas.drawLine(pt1.x, pt1.y, pt2.x, pt2.y, paint);
        canvas.restore();
        
        /*
         * The distance text is rotated, drawn, and rotated again, to
         * not be affected by ruler line rotation and to have a static view:
         */
        
        float[] ds = new float[1];
        // ds[0] receives the distance in meters.
        Location.distanceBetween(p1.getLatitude(), p1.getLongitude(), p2.getLatitude(), p2.getLongitude(), ds);
        String text = Application.getPlatformProvider().getContext().getString(R.string.ruler_distance) + " " + formatter.getDisplayDistanceValue(ds[0]);
        // The box is centred horizontally, 20% down the view. Example: 480x800 gives (240, 160).
        PointF rect = new PointF(mapView.getWidth() / 2.0f, mapView.getHeight() * 2 / 10.0f);
        
        
        float x = rect.x; float y = rect.y; 
        Rect textRect = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), textRect);
        // Example: 100x20 text at (240, 160) gives left 190, right 300, top 130, bottom 170. The
        // drawn box then spans 180..300, and the baseline is at y.
        float position_left = x - textRect.width()/2;
        float position_right = position_left + textRect.width() + 10;
        float position_top = y - textRect.height() - 10;
        float position_bottom = position_top + textRect.height() + 20;


        // rotate back canvas
        mapView.getProjection().save(canvas, false, true);

        // Draw a gray rectangle as a background for the text,
        // extended 10 pixels to the left of the text start
        canvas.drawRect(position_left - 10, position_top, position_right, position_bottom, rectPaint);
        canvas.drawText(text, position_left, y, textPaint);

        // rotate back the canvas again
        mapView.getProjection().restore(canvas, true);

    }

    /**
     * Check to see if any distances must be formatted to new units.
     */
    public void updateSystemUnits()
    {
        formatter = new UnitFormatter();
    }

    
    public boolean allowContextMenu() {
        // The context menu is allowed only while no ruler marker is being dragged.
        return activeMarker == null;
    }
    
    
    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        if (activeMarker != null) {
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // Lifting the finger or a cancelled gesture ends the drag and the event is consumed.
                activeMarker = null;
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Example: a 40 px wide marker is placed 60 px above the finger.
                double adj = activeMarker.getDrawable().getIntrinsicWidth();
                adj *= 1.5;
                GeoPoint g = (GeoPoint) mapView.getProjection().fromPixels((int)event.getX(), ((int)event.getY()) - (int)adj);
                activeMarker.moveTo(g);
                mapView.invalidate();
                return true;
            }
        }
        // no marker being dragged => handle event as usual
        return super.onTouchEvent(event, mapView);
    }

    
    class MarkerGestureListener implements MyOnItemGestureListener<MyOverlayItem> {
        
        @Override
        public boolean onItemSingleTapUp(int index, MyOverlayItem item) {
            return false;
        }

        @Override
        public boolean onItemLongPress(int index, MyOverlayItem item) {
            return false;
        }

        @Override
        public boolean onItemTouchDown(int index, MyOverlayItem item) {
            // Touching a marker starts dragging it; later moves go to onTouchEvent() until
            // ACTION_UP or ACTION_CANCEL.
            activeMarker = item;
            return true;
        }

    }
}
