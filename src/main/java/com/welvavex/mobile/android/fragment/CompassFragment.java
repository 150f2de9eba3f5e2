/*
 * Drives a compass screen that rotates a rose image, a declination marker and a bearing pointer
 * from device sensor headings or GPS course, and shows distance, position, accuracy and bearing to
 * the current navigation target. Headings arrive through the compass listener callback and the
 * location listener, are stored in the trueNorth/magneticNorth fields, and every path ends in the
 * no-argument updateCompass, which picks the field matching the selected north mode. Views are
 * looked up through the host activity in onActivityCreated, so the layout must be attached before
 * any update runs. Listeners are registered in onResume and removed in onPause, in matching pairs.
 */
package com.welvavex.mobile.android.fragment;

import android.animation.LayoutTransition;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.locations.UserLocation;
import com.welvavex.mobile.android.utilities.AndroidCompassHelper;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.Datum;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationListener;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Receives sensor headings through CompassListener and GPS fixes through an anonymous
 * LocationListener; both feed the same updateCompass pipeline.
 */
public class CompassFragment extends OutdoorsFragment implements AndroidCompassHelper.CompassListener {
	private View locationLayout;
	private TextView locationView;
	private View dataLayout;
	private View nameLayout;
	private TextView nameView;

	private View distanceLayout;
	private TextView distanceView;
	private View positionLayout;
	private TextView positionView;
	private View accuracyLayout;
	private TextView accuracyView;
	private View bearingLayout;
	private TextView bearingView;
	private ImageView roseView;
	private ImageView declinationView;

	private ImageView bearingPointerView;
	private TextView compassHeadingView;

	private RadioButton trueButton;
	private RadioGroup typeSwitch;
	private ToggleButton northToggle;
	private Button clearButton;

	/**
	 * Set by the first valid fix and cleared by gpsUnavailable; while false, selecting true north
	 * is refused and the selection reverts to magnetic.
	 */
	private boolean gpsAvailable = false;
	/**
	 * Last heading passed to updateCompassHeadingView, used both to decide whether a change is big
	 * enough to show at once and as the value the delayed refresh displays.
	 */
	private float lastCompassHeading = 0;
	/**
	 * True while a delayed heading-text refresh is posted, so at most one such runnable is pending
	 * at a time.
	 */
	private final AtomicBoolean updatingCompassHeadingView = new AtomicBoolean(false);
	
	private LocationListener locationListener;
	
	private boolean pointToTrueNorth = true;
	
	/**
	 * Target coordinate for the bearing pointer; the pointer and bearing row appear only when this
	 * and lastFix are both non-null.
	 */
	private GeodeticCoordinate navPoint = null;
	private GpsFixData lastFix = null;
	private UserLocation navLocation;
	/**
	 * Headings in degrees, rewritten by both updateCompass overloads; magneticNorth is kept in [0,
	 * 360) by adding 360 after a negative remainder.
	 */
	private float trueNorth;
	private float magneticNorth;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(
				R.layout.compass_fragment, container, false);
		// LayoutTransition animates rows appearing and disappearing; the CHANGING type, which also
		// animates size changes of the container, can only be enabled from Jelly Bean onwards.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			LayoutTransition transition = new LayoutTransition();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				transition.enableTransitionType(LayoutTransition.CHANGING);
			}
			view.setLayoutTransition(transition);
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are found through the activity rather than the inflated fragment view, so they
		// resolve only once the fragment's layout is in the activity hierarchy.
		clearButton = (Button) getActivity().findViewById(R.id.clearButton);
		roseView = (ImageView) getActivity().findViewById(R.id.rose_view);
		bearingPointerView = (ImageView) getActivity().findViewById(
				R.id.bearing_view);
		// The pointer stays hidden until setNavPoint supplies a target.
		if (bearingPointerView != null) {
			bearingPointerView.setVisibility(View.GONE);
		}
		declinationView = (ImageView) getActivity().findViewById(
				R.id.declination_view);
		compassHeadingView = (TextView) getActivity().findViewById(
				R.id.compass_data);

		setupNorthButtons();

		locationListener = new LocationListener() {

			@Override
			public void positionChanged(final GpsFixData fix) {
				// FIX_NOT_UPDATED is a sentinel meaning no new position, so it is dropped like
				// null and neither lastFix nor the views change.
				if (fix == null || fix == GpsFixData.FIX_NOT_UPDATED) {
					return;
				}
				// The first usable fix switches the screen into GPS-capable mode, enabling the
				// true-north choice.
				if (!gpsAvailable) {
					gpsAvailable();
				}
				// Stored before posting so the UI-thread runnable and later sensor-driven
				// updateCompass calls see the newest fix.
				lastFix = fix;
				FragmentActivity fragmentActivity = getActivity();
				if (fragmentActivity != null) {
					// View updates are posted to the UI thread; if the fragment is detached,
					// getActivity is null and the fix is only recorded.
					fragmentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateWaypointViews(fix);
							updateCompass(fix);
						}
					});
				}
			}

			@Override
			public void gpsStatusChange(int status, long updateTime) {
				//no-op
			}

		};

		setupWaypointViews();

		setupOrUpdateNavigationControl(true);

		// Starts every screen in magnetic mode with GPS marked unavailable; the first fix later
		// flips gpsAvailable.
		gpsUnavailable();
	}

	/**
	 * Shows and wires the next/previous buttons while a track or route is being navigated,
	 * enabling each only when the application says a move in that direction is possible. If
	 * navigation is active but its current point is still null and retryIfPending is true, a
	 * background thread sleeps one second and re-runs this method on the UI thread, repeating
	 * until a point appears or the activity is gone or finishing. Button clicks pass false, so
	 * they never start this polling.
	 */
	private void setupOrUpdateNavigationControl(boolean retryIfPending) {

		if (OutdoorsApplication.isNavigatingTrack()) {
			// navigating a track. Enable the next/prev buttons
			if (OutdoorsApplication.getNavigatingTrackPoint() != null) {

				final Button nextButton = (Button) getActivity()
						.findViewById(R.id.button_naviate_next);

				nextButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						OutdoorsApplication.moveToNextPointInTrack();
						// Re-running refreshes the enabled state of both buttons after the move.
						setupOrUpdateNavigationControl(false);
					}
				});

				final Button previousButton = (Button) getActivity()
						.findViewById(R.id.button_naviate_previous);

				previousButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						OutdoorsApplication.moveToPrevPointInTrack();
						setupOrUpdateNavigationControl(false);
					}
				});

				getActivity().findViewById(R.id.navigate_control).setVisibility(
						View.VISIBLE);

				if (!OutdoorsApplication.canMoveToNextPointInTrack()) {
					nextButton.setEnabled(false);
				} else {
					nextButton.setEnabled(true);
				}

				if (!OutdoorsApplication.canMoveToPrevPointInTrack()) {
					previousButton.setEnabled(false);
				} else {
					previousButton.setEnabled(true);
				}

			} else if (retryIfPending) {
				new Thread() {
					@Override
					public void run() {
						try {
							Thread.sleep(1000);
							// Polling stops silently once the activity is detached or finishing.
							if (getActivity() != null && !getActivity().isFinishing()) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										setupOrUpdateNavigationControl(true);
									}
	
								});
							}
						} catch (InterruptedException e) {}
					}
				}.start();
			}
		} else if (OutdoorsApplication.isNavigatingRoute()) {
			// next/prev buttons for a route.
			if (OutdoorsApplication.getNavigatingRoutePoint() != null) {

				final Button nextButton = (Button) getActivity()
						.findViewById(R.id.button_naviate_next);
				nextButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						OutdoorsApplication.moveToNextPointInRoute();
						setupOrUpdateNavigationControl(false);
					}
				});

				final Button previousButton = (Button) getActivity()
						.findViewById(R.id.button_naviate_previous);
				previousButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						OutdoorsApplication.moveToPrevPointInRoute();
						setupOrUpdateNavigationControl(false);
					}
				});

				getActivity().findViewById(R.id.navigate_control).setVisibility(
						View.VISIBLE);

				if (!OutdoorsApplication.canMoveToNextPointInRoute()) {
					nextButton.setEnabled(false);
				} else {
					nextButton.setEnabled(true);
				}

				if (!OutdoorsApplication.canMoveToPrevPointInRoute()) {
					previousButton.setEnabled(false);
				} else {
					previousButton.setEnabled(true);
				}

			} else if (retryIfPending) {
				new Thread() {
					@Override
					public void run() {
						try {
							Thread.sleep(1000);
							if (getActivity() != null && !getActivity().isFinishing()) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										setupOrUpdateNavigationControl(true);
									}

								});
							}
						} catch (InterruptedException e) {

						}
					}
				}.start();
			}
		} else {
			// hide next/prev buttons as we are not navigating a route/track
			getActivity().findViewById(R.id.navigate_control).setVisibility(
					View.GONE);
		}
	}

	/**
	 * The layout may provide a RadioGroup for north type, a single ToggleButton, or both; when the
	 * RadioGroup exists it is used and the toggle is hidden.
	 */
	private void setupNorthButtons() {
		northToggle = (ToggleButton) getActivity().findViewById(
				R.id.toggle_north_button);
		typeSwitch = (RadioGroup) getActivity().findViewById(
				R.id.compass_type);
		trueButton = (RadioButton) getActivity().findViewById(R.id.true_button);

		if (typeSwitch != null) {
			typeSwitch
					.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {
							// Any checked id other than the magnetic button, including the true
							// button, is treated as a true-north selection.
							if (checkedId == R.id.mn_button) {
								selectedMN(group);
							} else {
								selectedTrue(group);
							}
						}
					});
		}
		if (typeSwitch != null) {
			northToggle.setVisibility(View.GONE);
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// The helper is a shared singleton, started on every resume; missing sensors only raise a
		// toast and registration still proceeds.
		AndroidCompassHelper compassHelper = AndroidCompassHelper.getInstance();
		compassHelper.start( getActivity() );

		if (!compassHelper.isAccelerometerAvailable() || !compassHelper.isMagnetometerAvailable() ) {
			Toast.makeText( getActivity(), R.string.accelerometer_or_magnetometer_not_available, Toast.LENGTH_SHORT ).show();
		}

		compassHelper.addCompassListener( this );

		LocationManager.addListener(locationListener);
		setupOrUpdateNavigationControl(true);
	}

	@Override
	public void onPause() {
		// Removing both listeners stops sensor and GPS callbacks from touching views while the
		// fragment is paused.
		AndroidCompassHelper.getInstance().removeCompassListener( this );

		LocationManager.removeListener(locationListener);
		super.onPause();
	}

	/**
	 * Only stores the target and toggles the pointer; the pointer's rotation is applied on the
	 * next updateCompass.
	 */
	public void setNavPoint(GeodeticCoordinate navPoint) {
		this.navPoint = navPoint;
		if (navPoint != null) {
			if (bearingPointerView != null) {
				bearingPointerView.setVisibility(View.VISIBLE);
			}
		} else {
			if (bearingPointerView != null) {
				bearingPointerView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null location clears the target; otherwise its coordinate becomes the nav point, then the
	 * rows and name are refreshed.
	 */
	public void setNavLocation( UserLocation location ) {
		this.navLocation = location;
		if (navLocation == null) {
			setNavPoint( null );
		} else {
			setNavPoint( location.getLocation() );
		}
		updateWaypointViews();
	}

	/**
	 * Selects magnetic rather than true north, so gaining GPS enables the true option without
	 * switching to it.
	 */
	private void gpsAvailable() {
		gpsAvailable = true;
		if (typeSwitch != null) {
			typeSwitch.check(R.id.mn_button);
			trueButton.setEnabled(true);
		} else {
			northToggle.setChecked(true);
		}
	}

	/**
	 * Forces magnetic mode; selectedMN already calls pointToMagneticNorth, so the final call
	 * repeats the same state and redraw.
	 */
	private void gpsUnavailable() {
		gpsAvailable = false;
		selectedMN( null );
		if (typeSwitch != null) {
			typeSwitch.check(R.id.mn_button);
		} else {
			northToggle.setChecked(true);
		}
		pointToMagneticNorth();
	}

	/**
	 * Handler for the single toggle: checked means magnetic north, unchecked means true north.
	 */
	public void toggleNorthClicked( View view ) {
		if (((ToggleButton) view).isChecked()) {
			this.selectedMN( view );
		} else {
			this.selectedTrue( view );
		}
	}


	/**
	 * Without GPS, true north is refused with a toast and the control is set back to magnetic;
	 * RadioGroup.check then fires the change listener, which routes to selectedMN. A null view
	 * means the call did not come from a control, so the matching control is updated here to
	 * reflect the new mode.
	 */
	public void selectedTrue( View view ) {
		if (!gpsAvailable) {
			Toast.makeText(getActivity(), R.string.true_north_unavailable, Toast.LENGTH_LONG).show();
			if (typeSwitch != null) {
				typeSwitch.check(R.id.mn_button);
			} else {
				northToggle.setChecked(true);
			}
			return;
		}
		this.pointToTrueNorth();
		if (view == null) {
			if (typeSwitch != null) {
				typeSwitch.check(R.id.true_button);
			} else {
				northToggle.setChecked(false);
			}
		} else {
			northToggle.setChecked(false);
		}
	}

	/**
	 * Mirrors selectedTrue for magnetic north, with no GPS requirement.
	 */
	public void selectedMN( View view ) {
		this.pointToMagneticNorth();
		if (view == null) {
			if (typeSwitch != null) {
				typeSwitch.check(R.id.mn_button);
			} else {
				northToggle.setChecked(true);
			}
		} else {
			northToggle.setChecked(true);
		}
	}

	public void pointToTrueNorth() {
		pointToTrueNorth = true;
		// The declination marker shows the offset between magnetic and true north, so it is shown
		// only in magnetic mode.
		declinationView.setVisibility(View.INVISIBLE);
		updateCompass();
	}

	public void pointToMagneticNorth() {
		pointToTrueNorth = false;
		declinationView.setVisibility(View.VISIBLE);
		updateCompass();
	}
	
	/**
	 * Uses the GPS course as the heading only when the magnetic compass is disabled in
	 * configuration and the fix carries a bearing; otherwise the fix leaves the headings to the
	 * sensor. Magnetic north is the course minus the declination stored in hundredths of a degree,
	 * e.g. course 5 with 1250 stored gives 5 - 12.5 = -7.5, and adding 360 yields 352.5.
	 */
	public void updateCompass( GpsFixData fix ) {

		if (!ConfigurationManager.useMagneticCompass.get() &&  fix.hasBearing() ) {
			trueNorth = fix.getHeading();
			magneticNorth = (fix.getHeading() - ConfigurationManager.magneticDeclination_x100.get()/100.f) % 360.f;
			if (magneticNorth < 0) {
				magneticNorth += 360;
			}
			updateCompass();
		}
	}

	public void updateCompass(float azimuth) {		
		//The compass heading is magnetic north, eg the magnetic declination has not been adjusted for 
		//so we need to account for that, so that the calls further down (bearing logic) works correctly		
		magneticNorth = (azimuth - ConfigurationManager.magneticDeclination_x100.get()/100.f) % 360.f;
		if (magneticNorth < 0) {
			magneticNorth += 360;
		}
		// Java's float remainder keeps the dividend's sign, so trueNorth is not folded into [0,
		// 360) the way magneticNorth is.
		trueNorth = azimuth % 360.f;
		updateCompass();
	}

	/**
	 * In magnetic mode the rose turns by the magnetic heading and the declination marker turns by
	 * the true heading, so the marker sits at the true-north offset from the rose.
	 */
	protected void updateCompass() {
		if (pointToTrueNorth) {
			updateCompassNorth(trueNorth);
		} else {
			updateCompassNorth(magneticNorth);
			updateDeclination(trueNorth);
		}

		if (navPoint != null && lastFix != null) {
			bearingView.setVisibility(View.VISIBLE);
			double tc = GeodeticUtil.findTC(lastFix, navPoint);
			//The bearing pointer is attached to the compass, so it has to be correctly aligned with the compass,
			//which in turn could be pointing towards magnetic north or true north.
			updateBearing( ((float) tc - (pointToTrueNorth ? trueNorth : magneticNorth) + 720 ) % 360 );
		} else {
			bearingView.setVisibility(View.GONE);
		}
	}

	protected void updateBearing(float azimuth) {
		rotateViewTo(bearingPointerView, azimuth);
	}

	protected void updateCompassNorth(float azimuth) {
		updateCompassHeadingView( azimuth );

		// Rotating the rose by the negative heading keeps its north mark facing north as the
		// device turns.
		rotateViewTo(roseView, -azimuth);
	}
	
	/**
	 * Changes over 3 degrees are shown at once; smaller ones only update lastCompassHeading and
	 * schedule a single refresh two seconds later that shows whatever heading is latest then. E.g.
	 * 100 then 101.5 differs by 1.5, so the text shows 101.5 after the delay. Because
	 * lastCompassHeading is updated in both branches, a slow drift in small steps is shown only
	 * through these delayed refreshes.
	 */
	private void updateCompassHeadingView( float heading ) {
		if( Math.abs( heading - lastCompassHeading ) > 3 ) {
			compassHeadingView.setText( String.format("%.1f", heading) + "\u00B0");
			lastCompassHeading = heading;
		} else {
			lastCompassHeading = heading;
			if( updatingCompassHeadingView.compareAndSet(false, true) ) {
				compassHeadingView.postDelayed(new Runnable() {
					@Override
					public void run() {
						updatingCompassHeadingView.set(false);
						compassHeadingView.setText( String.format("%.1f", lastCompassHeading) + "\u00B0");
					}
				}, 2000);
			}
		}
	}

	protected void updateDeclination(float azimuth) {
		rotateViewTo(declinationView, -azimuth);
	}

	/**
	 * Rotates the image about the centre of a square whose side is the view's longer dimension,
	 * scales it by shorter/longer to fit the shorter side, then shifts it half the size difference
	 * to centre it. E.g. a 300x400 view gives ratio 0.75, centre (200, 200), and a 50 pixel shift,
	 * horizontal when the display is wider than tall, otherwise vertical.
	 */
	private void rotateViewTo(ImageView view, float azimuth) {
		Matrix imageMatrix = view.getImageMatrix();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int width = Math.min(view.getWidth(), view.getHeight());
		int height = Math.max(view.getWidth(), view.getHeight());

		float ratio = 1;

		if (width < height) {
			ratio = ((float) width) / height;
		}

		int cx = height / 2;
		int cy = height / 2;

		// center point to center the symbol/moon with its "spoke" to the north
		if (cx == 0 || cy == 0) {
			return;
		}


		imageMatrix.setTranslate(-cx, -cy);
		imageMatrix.postRotate(azimuth); // rotate from center
		imageMatrix.postTranslate(cx, cy);

		imageMatrix.postScale(1 * ratio, 1 * ratio);

		if (width < height) {
			if (metrics.widthPixels > metrics.heightPixels) {
				imageMatrix.postTranslate((height - width) / 2f, 0);
			} else {
				imageMatrix.postTranslate(0, (height - width) / 2f);
			}
		}

		view.setImageMatrix(imageMatrix);
		// MATRIX scale type is required for the image matrix set above to be used when drawing.
		view.setScaleType(ImageView.ScaleType.MATRIX);
		view.invalidate();
	}

	public void clearNavInfo() {
		clearButton.setVisibility(View.INVISIBLE);
		nameLayout.setVisibility(View.INVISIBLE);
		dataLayout.setVisibility(View.INVISIBLE);
		distanceLayout.setVisibility(View.INVISIBLE);
		positionLayout.setVisibility(View.INVISIBLE);
		bearingLayout.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Shows the navigation rows only while a route, track or single point is being navigated, and
	 * fills in the target name when one is set.
	 */
	private void updateWaypointViews() {
		int visibility = View.INVISIBLE;
		if (OutdoorsApplication.isNavigatingRoute() ||
				OutdoorsApplication.isNavigatingTrack() ||
				OutdoorsApplication.isNavigatingToPoint()) {
			visibility = View.VISIBLE;
		}
		clearButton.setVisibility(visibility);
		nameLayout.setVisibility(visibility);

		dataLayout.setVisibility(visibility);
		distanceLayout.setVisibility(visibility);
		positionLayout.setVisibility(visibility);
		bearingLayout.setVisibility(visibility);

		if (navLocation != null) {
			nameView.setText(navLocation.getName());
		}
	}

	/**
	 * Fix-driven refresh of the same rows; unlike the no-argument version it leaves dataLayout
	 * alone and, for a null fix, keeps the name row visible with a GPS-unavailable message.
	 */
	private void updateWaypointViews(GpsFixData fix) {
		int visibility = View.INVISIBLE;
		if (fix != null && (OutdoorsApplication.isNavigatingRoute() ||
				OutdoorsApplication.isNavigatingTrack() ||
				OutdoorsApplication.isNavigatingToPoint())) {
			visibility = View.VISIBLE;
		}
		clearButton.setVisibility(visibility);
		nameLayout.setVisibility(visibility);

		distanceLayout.setVisibility(visibility);
		positionLayout.setVisibility(visibility);
		bearingLayout.setVisibility(visibility);

		if (fix == null) {
			nameView.setText("GPS unavailable");
			nameLayout.setVisibility(View.VISIBLE);
		}

		if (navLocation == null || fix == null) {
			return;
		}
		nameView.setText(navLocation.getName());
		
		// Distance from the target to the current fix, formatted by UnitFormatter for display.
		double distance = GeodeticUtil.getAccurateDistance(navLocation.getLocation(), fix);

		UnitFormatter formatter = new UnitFormatter();
		distanceView.setText(formatter.getDisplayDistanceValue(distance));
		
		positionView.setText(navLocation.getLocation().formatLocation((int)ConfigurationManager.locationFormat.get(), 
				Datum.fromName(ConfigurationManager.datum.get()), ", ", false));
		// The TNP variant of the application splits the current location over two lines.
		String separation = getOutdoorsApplication().isTNPApp() ? ", \n" : ", ";
		locationView.setText(fix.formatLocation((int)ConfigurationManager.locationFormat.get(), 
				Datum.fromName(ConfigurationManager.datum.get()), separation, false));
		

		// The precision mode and accuracy rows appear only when the fix reports both a mode and a
		// horizontal accuracy; RTX mode shows a logo instead of the mode name.
		if (fix.isModeAvailable() && fix.hasLatLonAccuracy()) {
			if (fix.getMode() == PrecisionLocation.Mode.RTX.getIntValue()) {
				findViewById(R.id.rtx_logo).setVisibility(View.VISIBLE);
				findViewById(R.id.mode_value).setVisibility(View.GONE);
			} else {				
				findViewById(R.id.rtx_logo).setVisibility(View.GONE);
				TextView modeValue = (TextView) findViewById(R.id.mode_value);
				modeValue.setText(PrecisionLocation.getModeForValue((int)fix.getMode()).toString());
				modeValue.setVisibility( View.VISIBLE );
			}
			
			findViewById(R.id.layout_mode).setVisibility(View.VISIBLE);
			accuracyLayout.setVisibility(View.VISIBLE);
			
			UnitFormatter distanceFormatter = new UnitFormatter();
			// The accuracy is divided by 1000 before formatting, and the returned array holds the
			// value at index 0 and its unit at index 1.
			String[] displayDistance = distanceFormatter.getDisplayDistanceValueAndUnit(fix.getLatLonAccuracy() / 1000.0);
			accuracyView.setText(displayDistance[0] + " " + displayDistance[1]);

		} else {
			findViewById(R.id.layout_mode).setVisibility(View.GONE);
			accuracyLayout.setVisibility(View.GONE);
		}

		double tc = GeodeticUtil.findTC(fix, navPoint);
		// Shows the course to the target beside the current true heading, both to one decimal
		// place.
		bearingView.setText(String.format("%2.1f, %2.1f", (float)tc, trueNorth));
	}

	/**
	 * Every data row reuses the same label_view and value_view ids, so each lookup is scoped to
	 * its row layout to get the right child.
	 */
	protected void setupWaypointViews() {
		dataLayout = getActivity().findViewById(R.id.data_layout);
		nameLayout = getActivity().findViewById(R.id.name_layout);
		nameView = (TextView) getActivity().findViewById(R.id.waypoint_name);

		distanceLayout = getActivity().findViewById(R.id.distance_layout);
		TextView textView = (TextView) distanceLayout
				.findViewById(R.id.label_view);
		textView.setText(R.string.distance);
		distanceView = (TextView) distanceLayout.findViewById(R.id.value_view);

		positionLayout = getActivity().findViewById(R.id.coordinate_layout);
		int positionLabel = R.string.location;
		
		// The position row is labelled as a route point when route navigation is active or a route
		// point exists.
		if (OutdoorsApplication.isNavigatingRoute() || OutdoorsApplication.getNavigatingRoutePoint() != null) {
			positionLabel = R.string.route_point_short;
		}
		textView = (TextView) positionLayout.findViewById(R.id.label_view);
		textView.setText(positionLabel);
		positionView = (TextView) positionLayout.findViewById(R.id.value_view);

		locationLayout = getActivity().findViewById(R.id.location_layout);
		textView = (TextView) locationLayout.findViewById(R.id.label_view);
		textView.setText(R.string.my_location);
		locationView = (TextView) locationLayout.findViewById(R.id.value_view);
	
		accuracyLayout  = getActivity().findViewById(R.id.accuracy_layout);
		// Accuracy stays hidden until a fix reports it.
		accuracyLayout.setVisibility(View.GONE);
		textView = (TextView) accuracyLayout.findViewById(R.id.label_view);
		textView.setText(R.string.accuracy);
		accuracyView = (TextView) accuracyLayout.findViewById(R.id.value_view);

		bearingLayout = getActivity().findViewById(R.id.bearing_layout);
		textView = (TextView) bearingLayout.findViewById(R.id.label_view);
		textView.setText(R.string.bearing);
		bearingView = (TextView) bearingLayout.findViewById(R.id.value_view);

		// Placeholders shown until the first fix or target fills the rows.
		nameView.setText("---");
		distanceView.setText("---");
		positionView.setText("---");
		locationView.setText("---");
		bearingView.setText("---");
	}

	@Override
	public void compassUpdated() {
		updateCompass( AndroidCompassHelper.getInstance().getHeading() );		
	}

	@Override
	public void compassInterference() {
		//Ignore

	}

}
