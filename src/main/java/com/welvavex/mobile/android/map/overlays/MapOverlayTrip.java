/*
 * Draws every track of a trip as a map overlay and turns taps on a track into callbacks. The draw
 * pass reads the trip under its read lock and, per track, builds paths from projected GPS
 * positions, switching stroke style for resting, unaccounted and paused positions and adding start
 * and end markers. A touch-down hit-tests each on-screen segment with isInLine and stores the
 * touched position, pixel and track; the matching touch-up hands these to the TrackTappedHandler
 * and clears them, while draw shows rings at the stored pixel in between. drawTrack reads the
 * MapView that draw last stored, so it relies on draw having run.
 */
package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.util.Iterator;
import java.util.Vector;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.PointL;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class MapOverlayTrip extends Overlay{
	/**
	 * Receives the position starting the hit segment, the geo point under the touch-down pixel,
	 * the touch-up screen coordinates and the track that was hit.
	 */
	public interface TrackTappedHandler {
		public void onTrackTapped(GpsPosition gpsPosition, IGeoPoint geoPoint,
				int x, int y, Track track);
	};
	
	/**
	 * Widths are in dp; the outer stroke is one dp wider so its solid colour shows as a border
	 * around the gradient line.
	 */
	private static final float strokeWidth = 6.0F;
	private static final float outerStrokeWidth = 7.0F;
	/**
	 * When true, paintMapOverlay paints only the trip's current track instead of every track.
	 */
	private boolean drawCurrentTrackOnly = false;
	private Paint paint;
	private Paint outerPaint;
	private Paint thinPaint;
	/**
	 * Touch state from the last hit on ACTION_DOWN; a non-null touchedMapCoords marks a pending
	 * tap and makes the highlight rings appear.
	 */
	private GpsPosition touchedPoint;
	private Point touchedMapCoords;
	private Track touchedTrack;
	private TrackTappedHandler trackTappedHandler;
	private Drawable startIcon;
	private Drawable stopIcon;
	/**
	 * Marker anchors in projected pixels, filled while drawTrack walks positions, converted in
	 * place to screen pixels and reset to null once their icon is drawn.
	 */
	private PointL startPoint = null;
	private PointL endPoint = null;
	private Trip trip;
	private ActivityRecorder recorder;
	
	/**
	 * When the application reports isTNPApp, non-active positions keep the track style instead of
	 * their own colours.
	 */
	private boolean useOnlyOneColor = false;
	
	/**
	 * Gradient shaders tiled from drawables, swapped into paint per segment type; the matching
	 * solid colours below go to outerPaint.
	 */
	private BitmapShader trackShader;
	private BitmapShader restShader;
	private BitmapShader unaccountedShader;
	private BitmapShader pausedShader;
	private int trackColor;
	private int restingColor;
	private int unaccountedColor;
	private int pausedColor;
	
	/**
	 * Reused bounding box of the segment being hit-tested, so no Rect is allocated per segment.
	 */
	private final Rect mLineBounds = new Rect();
	
	private MapView mapView;
	
	/**
	 * useGuideColor picks the guide gradient, line colour and markers instead of the track ones;
	 * handler may be null, in which case taps are still highlighted but reported to no one.
	 */
	public MapOverlayTrip(Context context, Trip trip, boolean useGuideColor, ActivityRecorder recorder, 
			TrackTappedHandler handler) {
		super(context);
		
		trackShader= new BitmapShader(
				useGuideColor? 
						BitmapFactory.decodeResource(context.getResources(), R.drawable.gradient_guide):
							BitmapFactory.decodeResource(context.getResources(), R.drawable.gradient_track),
				Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		restShader = new BitmapShader(
				BitmapFactory.decodeResource(context.getResources(), R.drawable.gradient_resting),
				Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		unaccountedShader = new BitmapShader(
				BitmapFactory.decodeResource(context.getResources(), R.drawable.gradient_unaccounted),
				Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		pausedShader = new BitmapShader(
				BitmapFactory.decodeResource(context.getResources(), R.drawable.gradient_paused),
				Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		
		trackColor = context.getResources().getColor(
				useGuideColor? R.color.GuideLine :R.color.TrackLine);
		restingColor = context.getResources().getColor(R.color.RestingLine);
		unaccountedColor = context.getResources().getColor(R.color.UnaccountedLine);
		pausedColor = context.getResources().getColor(R.color.PausedLine);
		
		useOnlyOneColor = WelvavexBaseApplication.getInstance().isTNPApp();
		
		// Stroke widths are multiplied by display density so lines keep the same physical
		// thickness; at density 2.0 the track stroke is 12 px and the outer stroke 14 px.
		float deviceScale = context.getResources().getDisplayMetrics().density;
		
		paint = new Paint();
		paint.setShader(trackShader);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(strokeWidth * deviceScale);
		
		outerPaint = new Paint();
		outerPaint.setColor(trackColor);
		outerPaint.setAntiAlias(true);
		outerPaint.setStyle(Paint.Style.STROKE);
		outerPaint.setStrokeCap(Paint.Cap.ROUND);
		outerPaint.setStrokeJoin(Paint.Join.ROUND);
		outerPaint.setStrokeWidth(outerStrokeWidth * deviceScale);
		
		// Thin paint for the rings drawn around a touched point.
		thinPaint = new Paint();
		thinPaint.setColor(context.getResources().getColor(R.color.TouchedPoint));
		thinPaint.setStyle(Paint.Style.STROKE);
		thinPaint.setAntiAlias(true);
		thinPaint.setStrokeWidth(3.0F * deviceScale);
		
		trackTappedHandler = handler;
		
		if (this.trip != null) { 
			Trip oldTrip = this.trip;
			oldTrip.writeLock();
			try {
				this.trip = trip;
			} finally {
				oldTrip.writeUnlock();
			}
		}
		else
			this.trip = trip;
		this.recorder = recorder;
		
		if (useGuideColor) {
			startIcon = context.getResources().getDrawable(R.drawable.marker_start_guide);
			stopIcon = context.getResources().getDrawable(R.drawable.marker_end_guide);
		}
		else {
			startIcon = context.getResources().getDrawable(R.drawable.marker_start);
			stopIcon = context.getResources().getDrawable(R.drawable.marker_end);
		}
	}

	/**
	 * The field is replaced while the old trip's write lock is held, so it cannot happen while a
	 * reader holds that trip's read lock; a redraw is requested only if draw has already stored a
	 * MapView.
	 */
	public void setTrip(Trip trip) {
		if (this.trip != null) {
			Trip oldTrip = this.trip;
			oldTrip.writeLock();
			try {
				this.trip = trip;
			} finally {
				oldTrip.writeUnlock();
			}
		}
		else
			this.trip = trip;
		if (mapView != null)
			mapView.postInvalidate();
		
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Only the non-shadow pass paints; the MapView is kept because drawTrack and setTrip use
		// the stored reference.
		if (shadow)
			return;
		
		this.mapView = mapView;
		paintMapOverlay(canvas, this.mapView.getLeft(), this.mapView.getTop(),
				this.mapView.getWidth(), this.mapView.getHeight());
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		// The base overlay gets the first chance to consume the event.
		if (super.onTouchEvent(e, mapView))
			return true;
		
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
            // Local copy, so a concurrent setTrip cannot change which trip is locked and unlocked.
            final Trip trip = this.trip;
            if (trip == null)
				return false;
            final Projection pj = mapView.getProjection();
            final Point current = new Point();
            final Point prev = new Point();
            GeoPoint currentGeoPoint = new GeoPoint(0, 0);
            GeoPoint prevGeoPoint = null;
            final Rect screenRect = pj.getScreenRect();
            // Touch position in screen pixels, compared against each segment's projected end
            // points.
            Point mp = new Point((int)e.getX(), (int)e.getY());
            
            final int lockId = trip.readLock();
            try {
	            GpsPosition prevPosition = null;
				for (int i = 0; i < trip.getTracks().size(); i++) {
					Track track = (Track) trip.getTracks().elementAt(i);
					final Vector<GpsPosition> track_points = track.getPositions();
					final int nLen = track_points.size();
					// Reset per track so the last point of one track is never joined to the first
					// point of the next.
					prevGeoPoint = null;
					for (int iRun = 0; iRun < nLen; iRun++) {
						GpsPosition gp = track_points.get(iRun);
						GpsFixData gf = gp.getGpsFixData();
						currentGeoPoint.setCoords(gf.getLatitude(), gf.getLongitude());
						if (prevGeoPoint != null) {
							pj.toPixels(currentGeoPoint, current);
							pj.toPixels(prevGeoPoint, prev);
	
							// Segments whose bounding box misses the screen are skipped before the
							// costlier isInLine test.
							mLineBounds.set(prev.x, prev.y, prev.x, prev.y);
							mLineBounds.union(current.x, current.y);
	
							if (Rect.intersects(screenRect, mLineBounds)) {
								// Hit tolerance is 15 px around the segment with no offset from
								// its ends.
								if (isInLine(mp.x,mp.y, prev, current, 15, 0)) {
									// prevPosition is assigned only after this test, so it holds
									// the position at the start of the hit segment.
									touchedPoint = prevPosition;
									touchedMapCoords = mp;
									touchedTrack = track;
									mapView.invalidate();
									// Consumes the down event and stops at the first segment hit,
									// in track and position order.
									return true;
								}
							}
						}
						if (prevGeoPoint == null)
							prevGeoPoint = new GeoPoint(0, 0);
		
						prevGeoPoint.setCoords(currentGeoPoint.getLatitude(), currentGeoPoint
								.getLongitude());
						prevPosition = gp;
					}
				}
            } finally {
                trip.readUnlock(lockId);
            }
            return false;
		}
		else if (e.getAction() == MotionEvent.ACTION_UP) {
			// An up without a recorded hit is left to other handlers.
			if (touchedMapCoords ==  null)
				return false;
			if (trackTappedHandler != null) {
				Projection pj = mapView.getProjection();
				// The geo point comes from the touch-down pixel, while the screen coordinates
				// passed are those of the touch-up.
				trackTappedHandler.onTrackTapped(touchedPoint, pj.fromPixels(touchedMapCoords.x, touchedMapCoords.y), 
					(int)e.getX(), (int)e.getY(), touchedTrack);
			}
			// Clearing the pixel ends the pending tap and removes the rings on the redraw.
			touchedMapCoords = null;
			touchedTrack = null;
			mapView.invalidate();
			return true;
		} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
			// Move events are claimed while a tap is pending, so other handlers do not receive
			// them.
			return touchedMapCoords != null;
		} else if (e.getAction() == MotionEvent.ACTION_CANCEL) {
			// A cancelled gesture drops the highlight without a tap.
			touchedMapCoords = null;
			touchedTrack = null;
			mapView.invalidate();
		}
		return false;
	}
	
	/**
	 * asserts (x,y) are in the range defined by p1, p2 with interDist from the line
	 * @param x test point x coord.
	 * @param y test point y coord.
	 * @param p1 " first " point.
	 * @param p2 " second" point.
	 * @param interDist a test radius.
	 * @param offset a offset from the line by x
	 * @return true if (x,y) is can represent an point of the line [p1, p2]
	 */
	private boolean isInLine(int x, int y, Point p1, Point p2, int interDist,
			int offset) {
		
		// offset shrinks the bounding range at both ends; the only caller passes 0, so the ranges
		// equal the segment's bounding box.
		final int offs = offset * 2;
		
		final int max, min, maxX, minX;
		
		max = Math.max(p1.y, p2.y) - offset;
		min = Math.min(p1.y, p2.y) + offset;
		
		maxX = Math.max(p1.x, p2.x) - offset;
		minX = Math.min(p1.x, p2.x) + offset;
		
		// Segments shorter than twice the radius on both axes use the exact distance test; longer
		// ones use the sampling test.
		int minToDouble = interDist * 2;
				
		final double dx = p2.x - p1.x;
		final double dy = p2.y - p1.y;
		
		// line - vertical
		if (dx == 0 && dy != 0) {
			if (x >= p1.x - interDist && x <= p1.x + interDist
					&& y >= min  &&  y <= max) {
				return true;
			}
			return false;
		} // line - horizontal
		else if (dx != 0 && dy == 0) {
			if (x >= minX && x <= maxX
					&& y >= p1.y - interDist && y <= p1.y + interDist) {
				return true;
			}
			return false;
		} // simple dots
		else if (dx == 0 && dy == 0) {
			if (Math.abs(x - p1.x) <= interDist && Math.abs(y - p1.y) <= interDist) {
				return true;
			}
			return false;
		}
		// short diagonal - distance from the point to the segment
		else if (Math.abs(dx) < minToDouble + offs && Math.abs(dy) < minToDouble + offs) {
			// t is the projection of the point onto the segment, clamped to its ends. Example with
			// p1 (0,0), p2 (20,10), radius 15, point (10,12): t = 320/500 = 0.64, nearest point
			// (12.8, 6.4), squared distance 39.2 ≤ 225, so it hits.
			final double t = Math.max(0.0D, Math.min(1.0D,
					((x - p1.x) * dx + (y - p1.y) * dy) / (dx * dx + dy * dy)));
			final double ex = p1.x + t * dx - x;
			final double ey = p1.y + t * dy - y;
			return ex * ex + ey * ey <= (double) interDist * interDist;
		}
		// general case
		else if (Math.abs(dx) >= minToDouble + offs || Math.abs(dy) >= minToDouble + offs) {
			// dx is non-zero here because every dx == 0 case returned above. Samples a square of
			// side 2·interDist around the touch point and hits when a sample lies within 1 px
			// vertically of the infinite line through p1 with slope a, but only if the touch point
			// lies in the segment's bounding range on each long axis. Example: p1 (0,0), p2
			// (100,50), radius 15, touch (40,30): the line gives 20 at i = 40, inside j's range 15
			// to 45, so it hits.
			final double a = dy / dx;
			
			// For radius 15 the step is 0.15 px, giving up to about 201 by 201 samples per test.
			final double dInter = interDist * 2.0 / 200.0;
			
			for (double i = x - interDist; i <= x + interDist; i += dInter) {
				for (double j = y - interDist; j <= y + interDist; j +=dInter) {
					
					if (Math.abs(dx) < minToDouble + offs || (x >= minX && x <= maxX)) {
	
						if (Math.abs(dy) < minToDouble + offs
								|| (y >= min && y <= max)) {
							
							if (Math.abs(j - (a * (i - p1.x) + p1.y) ) <= 1.0D)								
								return true;
						}
					}
				}
			}
		}
		
		return false;
	}
	
	public void paintMapOverlay(final Canvas c,
										final int visibleLeftX, final int visibleTopY, final int visibleWidth,
                                        final int visibleHeight) {
		// Local copy so lock and unlock act on the same trip even if setTrip runs meanwhile.
		final Trip trip = this.trip;
		if(trip == null)
			return;
		
		final int lockId = trip.readLock();
		try {
			if (drawCurrentTrackOnly) {
				drawTrack(c, visibleLeftX, visibleTopY, visibleWidth, visibleHeight, trip.getCurrentTrack());
			}
			else {
				for (int i = 0; i < trip.getTracks().size(); i++) {
					Track track = (Track) trip.getTracks().elementAt(i);
					// Null entries in the track list are skipped.
					if (track != null)
						drawTrack(c, visibleLeftX, visibleTopY, visibleWidth, visibleHeight, track);
				}
			}
		} finally {
			trip.readUnlock(lockId);
		}
		
		// Rings are drawn after the lock is released and on top of every track.
		drawTouchedPoint(c);
	}
	
	/**
	 * Marks the touched pixel with a dot and rings of radius 2, 20, 38 and 56 px.
	 */
	private void drawTouchedPoint(Canvas c) {
		if (touchedMapCoords != null) {
			c.save();
			c.drawPoint(touchedMapCoords.x, touchedMapCoords.y, thinPaint);
			c.drawCircle(touchedMapCoords.x, touchedMapCoords.y, 2, thinPaint);
			c.drawCircle(touchedMapCoords.x, touchedMapCoords.y, 20, thinPaint);
			c.drawCircle(touchedMapCoords.x, touchedMapCoords.y, 38, thinPaint);
			c.drawCircle(touchedMapCoords.x, touchedMapCoords.y, 56, thinPaint);
			c.restore();
		}
	}
	
	/**
	 * Each track is read under its own lock, nested inside the trip's read lock when reached from
	 * paintMapOverlay. Positions are projected to zoom-independent pixels, then converted to
	 * screen pixels with the projection's power difference.
	 */
	protected void drawTrack(Canvas c, Track track) {
		final int lockId = track.readLock();
		try {
			final Vector<GpsPosition> trackLocs = track.getPositions();
			
			// A track with fewer than two positions draws neither a line nor markers.
			if (trackLocs.size() < 2)
				return;
			
			final int curZoomLevel = mapView.getZoomLevel();
			
			final Projection pj = mapView.getProjection();
				
			GpsPosition cGeoPoint = trackLocs.get(0);
			
			// Stays the projection of the first stored position until a position is kept, so the
			// start marker always sits on position 0.
			PointL mRealGeoPoint = pj.toProjectedPixels(
					cGeoPoint.getGpsFixData().getLatitude(),
					cGeoPoint.getGpsFixData().getLongitude(), null);
	
			PointL prev = null;
			PointL lineDrawStart = null;
			
			Path trackPath = new Path();
			Iterator<GpsPosition> iterator = trackLocs.iterator();
			final double power = pj.getProjectedPowerDifference();
	
			while (iterator.hasNext()) {
				GpsPosition tmp = iterator.next();
	
				// positions of type 1 are hidden above their own zoom level
				if (tmp.getZoomLevel() != 0 && tmp.getZoomLevel() > curZoomLevel && tmp.getType() == GpsPosition.TYPE_ACTIVE) {
					continue;
				}
	
				// Positions without position data are skipped without breaking the path.
				if (!tmp.hasPositionData()) {
					continue;
				}
				
				PointL mPoint = pj.toProjectedPixels(
						tmp.getGpsFixData().getLatitude(),
						tmp.getGpsFixData().getLongitude(), null);
				
				if (startPoint == null) 
					startPoint = new PointL(mRealGeoPoint.x, mRealGeoPoint.y);
				
				final Trip trip = this.trip;
				// The end marker follows the last kept position, except on the trip's current
				// track while recording is active and unpaused, where no end marker is shown.
				if (trip == null || trip.getCurrentTrack() == null || !isRecording() || track != trip.getCurrentTrack())
					endPoint = new PointL(mPoint.x, mPoint.y);
				
				PointL dstPoint = pj.getLongPixelsFromProjected(mPoint, power, false, null);
				
				// Each position starts with the track style; a non-active position below overrides
				// it for one segment.
				paint.setShader(trackShader);
				outerPaint.setColor(trackColor);
				
				// Active positions, and the first kept position of any type, extend the running
				// path.
				if (tmp.getType() == GpsPosition.TYPE_ACTIVE || lineDrawStart == null) {
					if (lineDrawStart == null) {
						trackPath.moveTo(dstPoint.x, dstPoint.y);
						lineDrawStart = dstPoint;
					} else {
						trackPath.lineTo(dstPoint.x, dstPoint.y);
					}
					if (prev == null)
						prev = new PointL();
					prev.set(dstPoint.x, dstPoint.y);
				} else {
					// A non-active position first flushes the path so far in the track style, then
					// draws only the segment from the previous point to it in its own style and
					// restarts the path there. Example: types active, active, resting, active give
					// a track-style path over the first two points, a resting-style segment to the
					// third, and a track-style segment from the third to the fourth.
					c.drawPath(trackPath, outerPaint);
					c.drawPath(trackPath, paint);
					trackPath.rewind();
					
					if (!useOnlyOneColor) {
						if (tmp.getType() == GpsPosition.TYPE_RESTING) {
							// resting
							paint.setShader(restShader);
							outerPaint.setColor(restingColor);
						}
						else if (tmp.getType() == GpsPosition.TYPE_UNACCOUNTED) {
							// unaccounted
							paint.setShader(unaccountedShader);
							outerPaint.setColor(unaccountedColor);
						}
						else if (tmp.getType() == GpsPosition.TYPE_PAUSED) {
							// paused
							paint.setShader(pausedShader);
							outerPaint.setColor(pausedColor);
						}
					}
					if (prev != null) {
						trackPath.moveTo(prev.x, prev.y);
						trackPath.lineTo(dstPoint.x, dstPoint.y);
						c.drawPath(trackPath, outerPaint);
						c.drawPath(trackPath, paint);
						trackPath.rewind();
						trackPath.moveTo(dstPoint.x, dstPoint.y);
						prev.set(dstPoint.x, dstPoint.y);
					}
				}
				mRealGeoPoint=mPoint;
			}
			// Flushes the rest of the path; in each pair the wider outer stroke goes down first so
			// the shaded stroke sits on top as its core.
			c.drawPath(trackPath, outerPaint);
			c.drawPath(trackPath, paint);
	
			if (startPoint != null) {
				// Converted in place to screen pixels; the icon is anchored by its bottom centre
				// and rotated against the map orientation so it stays upright.
				pj.getLongPixelsFromProjected(startPoint, power, false, startPoint);
				setBounds(startIcon, (int)startPoint.x, (int)startPoint.y, true);
				c.save();
				c.rotate(-mapView.getMapOrientation(), startPoint.x, startPoint.y);
				startIcon.draw(c);
				c.restore();
				// Cleared so the next track sets its own marker.
				startPoint = null;
			}
				
			if (endPoint != null) {
				pj.getLongPixelsFromProjected(endPoint, power, false, endPoint);
				setBounds(stopIcon, (int)endPoint.x, (int)endPoint.y, true);
				c.save();
				c.rotate(-mapView.getMapOrientation(), endPoint.x, endPoint.y);
				stopIcon.draw(c);
				c.restore();
				endPoint = null;
			}
		} finally {
			track.readUnlock(lockId);
		}
	}
	
	public void setRecorder(ActivityRecorder rec) {
		recorder = rec;
	}
	
	/**
	 * True only while the recorder is running and not paused; drawTrack then leaves out the end
	 * marker of the current track.
	 */
	public boolean isRecording() {
		return recorder != null && recorder.isRecording() && !recorder.isPaused();
	}

	/**
	 * The visible-area arguments are not used; the canvas state is saved and restored around the
	 * actual drawing.
	 */
	public void drawTrack(Canvas c, int visibleLeftX, int visibleTopY,
			int visibleWidth, int visibleHeight, Track track) {
		c.save();
		drawTrack(c, track);
		c.restore();
	}
	
	/**
	 * Centres the icon horizontally on x; with setBottom its bottom edge sits on y, otherwise it
	 * is centred on y. Example: a 32×48 icon at (100, 200) with setBottom gets bounds (84, 152,
	 * 116, 200).
	 */
	private void setBounds(Drawable marker, int x, int y, boolean setBottom) {
		final int wid = marker.getIntrinsicWidth();
		final int hei = marker.getIntrinsicHeight();
		int regx = x - wid / 2;
		int regy = y - (setBottom ? hei : hei / 2);
		marker.setBounds(regx, regy, regx + wid, regy + hei);
	}
}
