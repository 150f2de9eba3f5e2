/*
 * Draws the polygons of a KmlPlace with one shared paint that either strokes outlines or fills
 * areas. For each polygon, the inner boundaries are handled first and then the outer boundary,
 * inside a single canvas save and restore. Each boundary keeps its endpoints and only the middle
 * points that SimplePointReducer shows at the current zoom. Those points are projected and built
 * into a closed path that skips steps under two pixels. When filling, inner boundaries are clipped
 * out of the canvas instead of drawn, which cuts holes in the outer fill.
 */
package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.utilities.SimplePointReducer;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.outdoors.gpsapp.dao.KmlPlace;
import com.welvavex.outdoors.gpsapp.dao.KmlPolygon;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.PointL;
import org.osmdroid.util.RectL;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class MapOverlayKML extends Overlay {

	/**
	 * Scratch objects reused on every draw, so drawing allocates none of them per boundary.
	 */
	private final RectL mLineBounds = new RectL();
	private final Path mPath = new Path();
	private final PointL mTempPoint1 = new PointL();
	private final PointL mTempPoint2 = new PointL();

	private Paint paint;
	private KmlPlace kmlPlace;

	public MapOverlayKML(Context context) {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(context.getResources().getColor(R.color.MapCacheTileRectColor));
		// The alpha is set after the colour because setColor also replaces the alpha; 128 makes
		// the shapes about half transparent.
		paint.setAlpha(128);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
		// Nothing is drawn until setKML supplies a place.
		clear();
	}
	
	public void setKML(KmlPlace place) {
		this.kmlPlace = place;
	}
	
	public void setFill(boolean fill) {
		paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
	}
	
	public void clear() {
		kmlPlace = null;
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		 // The shadow pass is skipped, so each polygon is drawn once per frame.
		 if(shadow) {
			 return;
		 }
		 
		 // The field is read once, so the null check and the loop use the same place even if
		 // setKML or clear runs in between.
		 final KmlPlace place = this.kmlPlace;
		 if(place == null) {
			 return;
		 }
		 
		 for (KmlPolygon polygon : place.getPolygons()) {
			drawPolygon(canvas, mapView, polygon);
		}
	}
	
	private void drawPolygon(Canvas canvas, MapView mapView, KmlPolygon polygon) {
		// The saved count lets the restore undo any inner-boundary clips, so they do not affect
		// the next polygon.
		final int saveCount = canvas.save();
		for (ArrayList<GeodeticCoordinate> boundary : polygon.getInnerBoundaries()) {
			drawBoundary(canvas, mapView, boundary, true);
		}
		// The outer boundary comes last, so its fill is drawn inside the clip left by the inner
		// boundaries.
		drawBoundary(canvas, mapView, polygon.getOuterBoundary(), false);
		canvas.restoreToCount(saveCount);
	}
	
	private void drawBoundary(Canvas canvas, MapView mapView, ArrayList<GeodeticCoordinate> boundary, boolean inner) {
		
		// A boundary with fewer than two points cannot form a path and is skipped.
		if(boundary.size() < 2) {
			return;
		}
		
		Projection projection = mapView.getProjection();
		
		//Find the points in projected pixel coordinates
		ArrayList<PointL> points = new ArrayList<PointL>();
		
		for(int i = 0; i < boundary.size(); i++) {
			GeodeticCoordinate location = boundary.get(i);
			// The first and last points are always kept, so the ring keeps its ends. Only middle
			// points can be dropped by the reducer.
			if(i > 0 && i < (boundary.size() - 1)) {
				if(! SimplePointReducer.showAtZoomLevel(location, boundary.get(i - 1), boundary.get(i + 1), mapView.getZoomLevel())) {
					continue;
				}
			}
			points.add(projection.toProjectedPixels(new GeoPoint(location.getLatitude(), location.getLongitude()), null));
		}
		
		int size = points.size();
		
		
		mPath.rewind();
		
		// The path is built from the last point back to the first. For four points it moves to p3,
		// draws lines to p2, p1 and p0, then closes.
		PointL lastProjectedPoint = points.get(size - 1);
		mLineBounds.set(lastProjectedPoint.x, lastProjectedPoint.y, lastProjectedPoint.x, lastProjectedPoint.y);
		PointL lastPoint = null;
		for (int i = size - 2; i >= 0; i--) {
			PointL projectedPoint = points.get(i);

			mLineBounds.union(projectedPoint.x, projectedPoint.y);

			if (lastPoint == null) {
				// On the first step the start point is converted to screen pixels in mTempPoint1.
				// From then on, lastPoint is updated in place.
				lastPoint = projection.getLongPixelsFromProjected(lastProjectedPoint, projection.getProjectedPowerDifference(), false, mTempPoint1);
				mPath.moveTo(lastPoint.x, lastPoint.y);
			}
			final PointL currentPoint = projection.getLongPixelsFromProjected(projectedPoint, projection.getProjectedPowerDifference(), false, mTempPoint2);
			
			// skip points closer than a pixel to the previous one
			if (Math.abs(currentPoint.x - lastPoint.x) + Math.abs(currentPoint.y - lastPoint.y) > 1) {
				mPath.lineTo(currentPoint.x, currentPoint.y);
				lastPoint.x = currentPoint.x;
				lastPoint.y = currentPoint.y;
				
				mLineBounds.set(projectedPoint.x, projectedPoint.y, projectedPoint.x, projectedPoint.y);
				lastProjectedPoint = projectedPoint;
			}
		}

		// Closing joins the last drawn point back to the starting point, so every boundary is a
		// closed ring.
		mPath.close();
		
		// filled inner boundaries are cut out of the polygon
		if(inner && paint.getStyle().equals(Paint.Style.FILL)) {
			// The canvas is not restored here, so the cut-out also applies to the outer boundary;
			// drawPolygon restores the canvas once the polygon is drawn.
			canvas.clipPath(mPath, Region.Op.DIFFERENCE);
		}
		else {
			// An outer boundary, or any boundary when stroking, is drawn with the shared paint in
			// its current style.
			canvas.drawPath(mPath, paint);
		}
		// Clears the path so the next boundary starts from an empty path.
		mPath.reset();
	}
}
