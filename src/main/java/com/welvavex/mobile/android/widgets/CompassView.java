/*
 * Shows a compass rose turned to either true or magnetic north, plus a bearing arrow toward a
 * navigation point and optional text boxes. Headings arrive from GPS fixes or raw magnetic
 * readings. Each source sets both trueNorth and magneticNorth, using the configured declination,
 * then calls updateCompass(). That method rotates the image views through rotateViewTo and
 * refreshes the info text. The child views are looked up in onFinishInflate, so the rotation and
 * mode methods only work on an inflated layout.
 */
package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;


import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

/**
 * UI: displays a compass rose with an optional bearing arrow pointing to the
 * navigation point. The bearing arrow is hidden while no navigation point is
 * set.
 */
@SuppressWarnings("deprecation")
public class CompassView extends RelativeLayout {
	/**
	 * Both norths are in degrees. Each update keeps trueNorth equal to magneticNorth plus the
	 * declination.
	 */
	private float magneticNorth; // relative to device
	private float trueNorth;
	/**
	 * Degrees clockwise from trueNorth, always normalized to 0..360.
	 */
	private float bearing; // relative to the current heading
	private boolean pointToTrueNorth = true;

	private ImageView bearingView;


	private ImageView roseView;

	private ImageView declinationView;

	private GeodeticCoordinate navPoint = null;

	/**
	 * The arrow is shown only while both navPoint and lastFix are non-null.
	 */
	private GpsFixData lastFix = null;

	private View mImfoBoxParentView;

	private boolean mShowLatLon;
	
	public CompassView(Context context) {
		super(context);
	}

	public CompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		roseView = (ImageView)findViewById(R.id.rose_view);
		bearingView = (ImageView)findViewById(R.id.bearing_view);
		if (bearingView != null)
			bearingView.setVisibility(View.GONE);

		declinationView = (ImageView)findViewById(R.id.declination_view);
	}

	public void gpsAvailable(boolean isAvail) {
		// Losing GPS switches to magnetic north, but regaining it does not switch back.
		if (!isAvail) {
			this.pointToMagneticNorth();
		}
	}

	public void pointToTrueNorth() {
		pointToTrueNorth = true;
		declinationView.setVisibility(View.INVISIBLE);
		updateCompass();
	}

	public void pointToMagneticNorth() {
		pointToTrueNorth = false;
		declinationView.setVisibility(View.VISIBLE);
		updateCompass();
	}

	public float getBearing() {
		return bearing;
	}

	public void setLastValidLocationFix(GpsFixData gpsFixData) {
		lastFix = gpsFixData;
	}

	public void setNavPoint(GeodeticCoordinate point) {
		navPoint = point;
		if (point != null && bearingView != null) {
			bearingView.setVisibility(View.VISIBLE);
		}
		else if (bearingView != null) {
			bearingView.setVisibility(View.GONE);
		}
	}

	/**
	 * Takes true north from the heading of the given fix, unless the magnetic
	 * compass is in use or the fix has no bearing.
	 * 
	 * @param fixData the latest location fix
	 */
	public void updateCompass(GpsFixData fixData) {
		lastFix = fixData;
		// The fix is stored even when its heading is not used, so a later bearing can still be
		// computed from its position.
		if (!ConfigurationManager.useMagneticCompass.get() && fixData.hasBearing()) {
			trueNorth = lastFix.getHeading();
			Log.d("heading", trueNorth + "");

			// Declination is stored in hundredths of a degree. For example, 250 means 2.5, so a
			// heading of 90 gives magneticNorth 87.5.
			magneticNorth = lastFix.getHeading()
				- ConfigurationManager.magneticDeclination_x100.get() / 100f;
			updateCompass();
		}
	}

	public void updateCompass(float mag) {
		// For example, with a stored 100 and a new reading of 103, nothing changes. Readings of
		// 359 and 2 differ by 357, so they do update.
		if (Math.abs(magneticNorth - mag) < 5) { // don't bother if change less
													// than 5 degrees
			return;
		}
		magneticNorth = mag;
		trueNorth = magneticNorth
			+ ConfigurationManager.magneticDeclination_x100.get() / 100f;

		updateCompass();
	}

	protected void updateCompass() {
		// In magnetic mode the rose follows magnetic north, and the declination view is turned to
		// true north.
		if (pointToTrueNorth) {
			updateCompassNorth(trueNorth);
		}
		else {
			updateCompassNorth(magneticNorth);
			updateDeclination(trueNorth);
		}
		if (navPoint != null && lastFix != null) {
			bearingView.setVisibility(View.VISIBLE);
			bearing = (float)GeodeticUtil.findTC(lastFix, navPoint);
			// For example, a course of 30 with trueNorth 350 gives (30 - 350 + 720) % 360 = 40.
			// The +720 keeps the dividend positive.
			bearing = (bearing - trueNorth + 720) % 360;
			updateBearing(bearing);
		}
		else {
			bearingView.setVisibility(View.GONE);
		}

		if (mImfoBoxParentView != null) {
			TextView txtView = (TextView)mImfoBoxParentView
				.findViewById(R.id.compass_info_textview);
			if (txtView != null) {
				if (txtView.getVisibility() == View.VISIBLE) {
					// The text shows the magnetic heading, not the true one, followed by the
					// declination.
					String tc = formatHeading(this.magneticNorth);
					double declination = ConfigurationManager.magneticDeclination_x100
						.get() / 100.0;
					txtView.setText(tc + "\nDec: " + formatDeclination(declination));

				}
			}
		}
	}

	private String formatDeclination(double declination) {
		// For example, -3.5 gives "-3.5° W". Zero counts as east.
		String str = declination + "\u00b0" + " ";
		if (declination < 0) {
			str += "W";
		}
		else {
			str += "E";
		}

		return str;
	}

	private String formatHeading(double tc) {
		// The heading is rounded to a tenth, then shifted by half a sector and divided into
		// 22.5-degree sectors. For example, 350 gives 361.25 / 22.5 = 16.05, truncated to 16, mod
		// 16 = 0, so "N". A heading of 30 gives 1.83, so sector 1, "NNE".
		tc = Math.round(tc * 10) / 10.0;
		String direction = tc + "\u00b0" + " ";
		tc += 11.25;
		tc /= 22.5;
		int octant = (int)tc % 16;
		switch (octant) {
		case 0:
			direction += "N";
			break;
		case 1:
			direction += "NNE";
			break;
		case 2:
			direction += "NE";
			break;
		case 3:
			direction += "ENE";
			break;
		case 4:
			direction += "E";
			break;
		case 5:
			direction += "ESE";
			break;
		case 6:
			direction += "SE";
			break;
		case 7:
			direction += "SSE";
			break;
		case 8:
			direction += "S";
			break;
		case 9:
			direction += "SSW";
			break;
		case 10:
			direction += "SW";
			break;
		case 11:
			direction += "WSW";
			break;
		case 12:
			direction += "W";
			break;
		case 13:
			direction += "WNW";
			break;
		case 14:
			direction += "NW";
			break;
		case 15:
			direction += "NNW";
			break;
		}

		return direction;
	}

	public void showLatLonBox(boolean show) {
		mShowLatLon = show;
		findViewById(R.id.lat_long_layout).setVisibility(
			mShowLatLon ? View.VISIBLE : View.GONE);
	}

	public void showInfoBox(final View parent, boolean show) {
		mImfoBoxParentView = parent;
		if (mImfoBoxParentView != null) {
			mImfoBoxParentView.findViewById(R.id.compass_info_textview)
				.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	public void updateLatLong(MapView mapView) {

		if (!mShowLatLon || mapView == null) {
			return;
		}
		// The lat/lon shown is the map point under the centre pixel of the projection's screen
		// rectangle.
		Rect screenRect = new Rect();
		Projection proj = mapView.getProjection();

		screenRect.set(proj.getScreenRect());

		// Now get the LatLong of the center of the screenRect

		GeoPoint centerLL = (GeoPoint) proj.fromPixels(screenRect.centerX(), screenRect.centerY());

		GeodeticCoordinate c = new GeodeticCoordinate(centerLL.getLatitude(), centerLL.getLongitude());

		TextView latlon = (TextView)findViewById(R.id.compass_lat_lon_txt);
		latlon.setText(c.formatLocationWithCurrentLocationFormat(false));

	}

	protected void updateBearing(float deg) {
		rotateViewTo(bearingView, deg);
	}

	protected void updateCompassNorth(float deg) {
		// The angle is negated, so a heading of 30 turns the rose 30 degrees counter-clockwise.
		rotateViewTo(roseView, -deg);
	}

	protected void updateDeclination(float deg) {
		rotateViewTo(declinationView, -deg);
	}

	/**
	 * Rotates the ImageView view to the specified angle in degrees
	 */
	private void rotateViewTo(ImageView view, float angle) {
		final Matrix matrix = view.getImageMatrix();
		final DisplayMetrics metrics = getContext().getResources()
			.getDisplayMetrics();

		int targetWidth = view.getWidth();
		int targetHeight = view.getHeight();
		// For example, a 200x300 view gives a scale of 200/300 ≈ 0.667, and both centre
		// coordinates are 150. The image is rotated about the centre of a maxSize square and then
		// shrunk to fit minSize.
		int minSize = Math.min(targetWidth, targetHeight);
		int maxSize = Math.max(targetWidth, targetHeight);
		float scalingFactor = minSize < maxSize ? minSize / (float)maxSize : 1;

		final int centerX = maxSize / 2;
		final int centerY = maxSize / 2;

		// A view that has no size yet, such as before layout, is left unrotated.
		if (centerX == 0 || centerY == 0) {
			return;
		}

		matrix.setTranslate(-centerX, -centerY); // translate center (in pixels)
													// to origin
		matrix.postRotate(angle); // rotate
		matrix.postTranslate(centerX, centerY); // translate origin back to
												// center
		matrix.postScale(scalingFactor, scalingFactor); // shrink a little bit so
														// image does not go out
														// of bounds

		// need the following translation so image is drawn in the center of its
		// bounding container
		if (minSize < maxSize) {
			// The display's orientation, not the view's, picks the axis of the offset. For
			// example, 200x300 gives a shift of (300 - 200) / 2 = 50 pixels.
			if (metrics.widthPixels > metrics.heightPixels) {
				matrix.postTranslate((maxSize - minSize) / 2f, 0);
			}
			else {
				matrix.postTranslate(0, (maxSize - minSize) / 2f);
			}
		}

		view.setImageMatrix(matrix);
		// Only the MATRIX scale type makes the view draw with the image matrix set above.
		view.setScaleType(ImageView.ScaleType.MATRIX);
		view.invalidate();
	}
}
