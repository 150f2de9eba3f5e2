/*
 * Draws the currently selected waypoint on the map when its type is POI, USER, ROUTE_POINT or
 * TRACK_POINT. Only USER waypoints get a marker icon; for all four types a straight line is drawn
 * from the latest fast GPS fix to the waypoint whenever a fix is available. The MapView is stored
 * on each draw call, or set earlier with setMapView, and drawWaypoint projects through it.
 */
package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.locations.UserLocation;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationManager;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class MapOverlayWaypoint extends Overlay {
	private UserLocation currentWaypoint;
	private Drawable waypointIcon;

	// for mem allocation optimizing
	private Point mapCoords = new Point();
	/**
	 * Waypoint line paint; its 6 px width is not scaled by display density.
	 */
	private Paint paint;

	protected MapView mapView;

	public MapOverlayWaypoint(Context context) {
		super(context);

		waypointIcon = context.getResources().getDrawable(
				R.drawable.marker_waypoint);

		paint = new Paint();
		paint.setColor(context.getResources().getColor(R.color.WaypointLine));
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(6.0F);
	}

	public void setCurrentWaypoint(UserLocation waypoint) {
		currentWaypoint = waypoint;
	}

	public void setMapView(MapView mv) {
		mapView = mv;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}

		this.mapView = mapView;
		// With no waypoint, or any other type, nothing is drawn.
		if (currentWaypoint != null && 
			("POI".equals(currentWaypoint.getType()) ||
			 "USER".equals(currentWaypoint.getType()) ||
			 "ROUTE_POINT".equals(currentWaypoint.getType()) || 
			 "TRACK_POINT".equals(currentWaypoint.getType()))) {
			drawWaypoint(canvas);
		}
	}

	private void drawWaypoint(Canvas canvas) {

		GeoPoint geoPoint = new GeoPoint(currentWaypoint.getLatitude(),
				currentWaypoint.getLongitude());
		mapView.getProjection().toPixels(geoPoint, mapCoords);

		// Only USER waypoints get a marker. It is placed at the waypoint's projected pixel
		// position.
		if ("USER".equals(currentWaypoint.getType())) {
			setBounds(waypointIcon, mapCoords.x, mapCoords.y, true);
			waypointIcon.draw(canvas);
		}

		Point currentLocation = new Point();
		GpsFixData gpsPoint = LocationManager.getActiveLocationManager()
				.getFastFixPosition();

		// Without a fast fix the line is skipped, leaving just the marker for USER waypoints.
		if (gpsPoint == null) {
			return;
		}

		GeoPoint gpsGeoPoint = new GeoPoint(gpsPoint.getLatitude(),
				gpsPoint.getLongitude());
		mapView.getProjection().toPixels(gpsGeoPoint, currentLocation);

		Point waypointLocation = new Point();
		mapView.getProjection().toPixels(geoPoint, waypointLocation);

		// draw waypoint line.
		canvas.save();
		canvas.drawLine(currentLocation.x, currentLocation.y, waypointLocation.x, waypointLocation.y, paint);
		canvas.restore();
	}

	/**
	 * Centres the icon horizontally on x; with setAnchorBottom its bottom edge sits on y,
	 * otherwise it is centred on y.
	 */
	protected void setBounds(Drawable marker, int x, int y,
			boolean setAnchorBottom) {
		int wid = marker.getIntrinsicWidth();
		int hei = marker.getIntrinsicHeight();
		int regx = x - wid / 2;
		int regy = y - (setAnchorBottom ? hei : hei / 2);
		marker.setBounds(regx, regy, regx + wid, regy + hei);
	}
}
