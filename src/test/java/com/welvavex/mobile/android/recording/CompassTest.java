/*
 * Drives the compass screen with fake accelerometer and magnetometer readings and a simulated GPS
 * fix, then checks the heading, the waypoint's name, and the distance and bearing to it. Both
 * sensors and the current waypoint are set up before the activity is built, so the screen finds
 * them when it is created. The waypoint is application-wide state, so stop() ends navigation after
 * each test.
 */
package com.welvavex.mobile.android.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.backpacker.tools.CompassActivity;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The compass turns with the device's sensors and shows the way to the current waypoint. */
@RunWith(RobolectricTestRunner.class)
public class CompassTest {

	@After
	public void stop() {
		// Clears the waypoint set through setCurrentWaypointLocation, so later tests start without
		// one.
		OutdoorsApplication.stopNavigating(RuntimeEnvironment.getApplication());
	}

	@Test
	public void showsTheSensorHeadingAndTheDistanceAndBearingToTheWaypoint() {
		Context app = RuntimeEnvironment.getApplication();
		ShadowLocationManager gps = RecordTripTest.gpsOn();
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		// Sensors are added to the shadow manager before the activity exists, so the screen can
		// find them when it registers.
		sensors.addSensor(accelerometer);
		sensors.addSensor(magnetometer);
		// the compass setting on: the settings outlive an application in this JVM, and a device without a compass clears it
		ConfigurationManager.useMagneticCompass.set(true);
		PointOfInterest camp = new PointOfInterest(39.7500, -104.9903);
		camp.setName("Camp");
		OutdoorsApplication.setCurrentWaypointLocation(app, camp);
		ActivityController<CompassActivity> screen = Robolectric.buildActivity(CompassActivity.class).setup();
		CompassActivity compass = screen.get();

		// lying flat, magnetic north to the device's left: it faces east (the smoothed heading settles)
		for (int i = 0; i < 150; i++) {
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.81f}).build());
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] {-30, 0, -40}).build());
		}
		// Three seconds of looper time let the screen's posted display updates run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("90.0\u00B0", ((TextView) compass.findViewById(R.id.compass_data)).getText().toString());

		// The fix is 0.01 degrees of latitude south of the camp on the same longitude: about 0.01
		// × 111.3 km = 1113 m, and 1113 / 0.3048 is about 3652 feet.
		gps.simulateLocation(RecordTripTest.fix(39.7400, -104.9903));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("Camp", ((TextView) compass.findViewById(R.id.waypoint_name)).getText().toString());
		// The distance row only becomes visible once there is a fix to measure from.
		assertEquals(View.VISIBLE, compass.findViewById(R.id.distance_layout).getVisibility());
		TextView distance = (TextView) compass.findViewById(R.id.distance_layout).findViewById(R.id.value_view);
		assertTrue(distance.getText().toString(), distance.getText().toString().startsWith("3652")); // feet: about 1.1 km
		// due north of here, while the device faces east
		TextView bearing = (TextView) compass.findViewById(R.id.bearing_layout).findViewById(R.id.value_view);
		assertEquals("0.0, 90.0", bearing.getText().toString());
		// The activity is taken through pause, stop and destroy before @After ends navigation.
		screen.pause().stop().destroy();
	}
}
