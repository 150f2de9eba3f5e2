/*
 * Turns accelerometer and magnetometer readings into a smoothed compass heading shared through a
 * single instance. start registers the instance for both sensors. onSensorChanged keeps the latest
 * reading of each sensor, combines the two into an azimuth, low-pass filters it with lowPassV1,
 * stores it in degrees and then notifies every registered CompassListener. Calling stop, or
 * removing the last listener, unregisters from the sensors, and only start registers again.
 */
package com.welvavex.mobile.android.utilities;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.welvavex.mobile.config.ConfigurationManager;

import java.util.ArrayList;

/**
 * Provides orientation data.
 */
public class AndroidCompassHelper implements SensorEventListener {
	public interface CompassListener {
		public void compassUpdated();
		public void compassInterference();
	}
	
	private static AndroidCompassHelper instance = new AndroidCompassHelper(); 
	
	private  SensorManager sensorManager;
	private  Sensor accelerometer;
	private  Sensor magnetometer;
	private boolean accelerometerAvailable;
	private boolean magnetometerAvailable;
	/**
	 * Latest raw sensor values; both must be non-null before a heading can be computed.
	 */
	float[] mGravity;
	float[] mGeomagnetic;
	/**
	 * Filtered azimuth in radians; NaN until the first reading, so lowPassV1 takes that first
	 * value unfiltered.
	 */
	float filteredAzimuth = Float.NaN;
	/**
	 * Static, so it reads 0 until a heading has been computed.
	 */
	private static float heading;
	static final float ALPHA = 0.075f; 
	
	private ArrayList<CompassListener> compassListeners = new ArrayList<CompassListener>();
	
	private AndroidCompassHelper() {
	}
	
	public static AndroidCompassHelper getInstance() {
		return instance;
	}
	
	/**
	 * Returns the compass heading.
	 * @return the heading in degrees, from 0 to 360
	 */
	public float getHeading() {
		return heading;
	}
	
	public void addCompassListener(CompassListener listener) {
		compassListeners.add(listener);
	}
	
	public void removeCompassListener(CompassListener listener) {
		compassListeners.remove(listener);
		// Sensor registration is dropped once no listener remains; adding a listener afterwards
		// does not register again.
		if(compassListeners.isEmpty()) {
			if(sensorManager != null) {
				sensorManager.unregisterListener(this);
			}
		}
	}

	/**
	 * Registers for accelerometer and magnetometer updates.
	 * @param _context
	 */
	public void start(Context _context) {
		sensorManager = (SensorManager) _context.getSystemService(Context.SENSOR_SERVICE);
		if(sensorManager != null){

			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			
		    sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		    sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
			
			// Each flag is true only when the platform reports a default sensor of that type.
			if(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null){
				accelerometerAvailable = true;
			}
			else {
				accelerometerAvailable = false;
			}
			if(sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null){
				magnetometerAvailable = true;
			}
			else {
				magnetometerAvailable = false;
			}
		}		
	}

	public void stop() {
		if(sensorManager != null){
			sensorManager.unregisterListener(this);
		}
		compassListeners.clear();
	}

	public boolean isAccelerometerAvailable() {
		return accelerometerAvailable;
	}

	public boolean isMagnetometerAvailable() {
		return magnetometerAvailable;
	}

	public void onAccuracyChanged(Sensor arg0, int arg1) {
	}

	public void onSensorChanged(SensorEvent event) {
		// With the magnetic compass turned off in configuration, the event is ignored and
		// listeners are not notified.
		if(!ConfigurationManager.useMagneticCompass.get()){
			return;
		}
	    // The values are copied so that the stored reading does not depend on the event object
	    // after this call returns.
	    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
	        mGravity = event.values.clone();
	    if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
	        mGeomagnetic = event.values.clone();
	    if (mGravity != null && mGeomagnetic != null) {
	        float RHat[] = new float[9];
	       // When getRotationMatrix returns false, heading keeps its previous value, but listeners
	       // are still notified below.
	       if (SensorManager.getRotationMatrix(RHat, null, mGravity, mGeomagnetic)) {
	          //We have orientation data in RHat.
	            // orientation contains: azimuth, pitch and roll
	            float orientation[] = new float[3];
	            SensorManager.getOrientation(RHat, orientation);
	            filteredAzimuth = lowPassV1(orientation[0], filteredAzimuth);
	            // Converts radians to degrees; the azimuth lies between -180 and 180, so -pi/2
	            // gives -90, which the loop lifts to 270.
	            float mAzimuthDegrees = filteredAzimuth * 360 / (2 * 3.1415927f);
	            while(mAzimuthDegrees < 0) {
	            	mAzimuthDegrees += 360;
	            }
	            heading = (mAzimuthDegrees % 360);
	        }
	    }
	    for(CompassListener listener : compassListeners) {
	    	listener.compassUpdated();
	    }
	}
	static final float PI = 3.1415927f;
	/**
	 * Moves the previous angle toward the new one by ALPHA: with output 0 and input 1.0 the result
	 * is 0.075. With output 3.0 and input -3.0 the difference is 6 > PI, so -3.0 is returned as
	 * is.
	 */
	protected float lowPassV1(float input, float output) {
		float temp = input;
		if(!Float.isNaN(output)){
			//Compensating for oscillations between 180 and -180: a jump larger than PI is taken unfiltered.
			if(!(Math.abs(input - output) > PI)) {
				temp = output + (input - output) * ALPHA;
			}
		}
		return temp;
		
	}
	
}
