/*
 * Posts one live-tracking update as a JSON object and ignores the reply. getPostData writes lat,
 * lon and ele only when a fix is present, always writes deviceTimeUtc and message, and packs
 * battery, accuracy, GPS mode, send interval and fix timestamps into one semicolon-separated
 * properties string. The two private helpers format the accuracy and GPS mode values for that
 * string.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import android.util.JsonWriter;

import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

public class UpdateLiveTrackingInfo extends RestAPIMethod {

	private GpsFixData newLocation;
	private boolean newRepeatedFix;
	private boolean newMockGPS;
	private String newMessage;
	private String newMessageType;
	private double newBatteryLevel;    
	private int usedSendIntervalSeconds;

	public UpdateLiveTrackingInfo(RestAPISuccessFailureListener listener, GpsFixData newLocation, boolean newRepeatedFix, boolean newMockGPS, 
			String newMessage, String newMessageType, double newBatteryLevel, int usedSendIntervalSeconds) {
		super(listener);
		this.newLocation = newLocation;
		this.newRepeatedFix=newRepeatedFix;
		this.newMockGPS = newMockGPS;
		this.newMessage = newMessage;
		this.newMessageType = newMessageType;
		this.newBatteryLevel = newBatteryLevel;
		this.usedSendIntervalSeconds = usedSendIntervalSeconds;

	}

	@Override
	protected byte[] getPostData() {
		ByteArrayOutputStream pdStream = new ByteArrayOutputStream();
		JsonWriter writer = new JsonWriter(new OutputStreamWriter(pdStream));
		try {
			writer.beginObject();
			if(newLocation != null) {
				writer.name("lat");
				writer.value(newLocation.getLatitude());
				writer.name("lon");
				writer.value(newLocation.getLongitude());
				writer.name("ele");
				writer.value(newLocation.getAltitude());
			}
			writer.name("deviceTimeUtc");
			// No zone suffix is written; the zone is set to UTC, so a system timestamp of 0 ms
			// yields "1970-01-01T00:00:00".
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			if(newLocation != null)
				writer.value(format.format(new Date(newLocation.getSystemTimestamp())));
			else
				writer.nullValue();
			writer.name("message");
			// A missing message is sent as an empty string rather than being omitted or sent as
			// JSON null.
			if(newMessage!=null)
				writer.value(newMessage);
			else
				writer.value("");
			if(newMessageType != null) {
				writer.name("messageType");
				writer.value(newMessageType);
			}
			writer.name("properties");
			// Example without a fix, battery 0.5 and interval 30:
			// "battery=0.5;GpsFix=None;updateIntervalSeconds=30".
			String props = "battery=" + newBatteryLevel;
			props += (newLocation != null && newLocation.hasLatLonAccuracy() ?";horzAccuracyMeters=" + getLatLongAccuracyMeters() :"");
			props += ";GpsFix=" + getGPSPropertyVal();
			props += ";updateIntervalSeconds=" + usedSendIntervalSeconds;
			if(newLocation != null) {
				props += ";timestamp=" + newLocation.getTimestamp();
				props += ";systemTimestamp=" + newLocation.getSystemTimestamp();
				props += ";provider=" + newLocation.getProviderName();
			}
			writer.value(props);
			writer.endObject();
			// Closing flushes the OutputStreamWriter's buffered characters into pdStream; without
			// it, toByteArray could return incomplete output. On an IOException, the bytes written
			// so far are still returned.
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return pdStream.toByteArray();
	}

	/**
	 * Return the lat long accuracy to display to the user.
	 */
	private String getLatLongAccuracyMeters() {
		// Divides the raw accuracy by 1000 and rounds to one decimal, so 4200 becomes "4.2".
		return String.format("%.1f", newLocation.getLatLonAccuracy()/1000f);
	}

	/**
	 * Return the GPS property value as a string.
	 */
	private String getGPSPropertyVal() {
		// A repeated fix reports "None", the same as a missing location; otherwise the mock flag
		// chooses "Simulator" over "Automatic".
		if(newLocation != null && !newRepeatedFix){
			if (newMockGPS)
				return "Simulator";
			else
				return "Automatic";
		}else
			return "None";
	}

	@Override
	protected int getAcceptFormat() {
		return FORMAT_JSON;
	}

	@Override
	protected String getMethodName() {
		return "LiveTracking.Update";
	}

	@Override
	protected Hashtable<String,String> getParameters() {
		return null;
	}

	@Override
	protected int getPostFormat() {
		return FORMAT_JSON;
	}

	@Override
	protected boolean isAuthTokenRequired() {
		return true;
	}

	@Override
	protected boolean isEncryptionRequired() {
		return false;
	}

	@Override
	protected void processData(byte[] data) throws Exception {
		//do nothing
	}
}
