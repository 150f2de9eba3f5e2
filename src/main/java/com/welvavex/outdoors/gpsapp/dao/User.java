/*
 * Holds one user's identity and contact data together with the last tracking report received for
 * them: position, message, send interval, accuracy, fix type, and SOS and low-battery flags. A
 * last-update timestamp of 0 means no report yet; the location and message getters then raise a
 * developer warning through Debug but still return whatever is stored, which is 0.0 or null if
 * never set.
 */
package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.mobile.debug.Debug;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class User {
	public static final String lastUpdateFormatString = "yyyy-MM-dd'T'HH:mm:ss";
	/**
	 * Marker kept in id and serverId until a setter stores a real value.
	 */
	public static final int UNINITIALIZED = -1;
	private int id = UNINITIALIZED;
	private int serverId = UNINITIALIZED;
	private String name;
	private String userName;
	/**
	 * Validity starts true and is changed only by invalidate and markAsValid.
	 */
	private boolean valid = true;
	private boolean sos;
	private boolean lowBattery;
	private boolean socialTracking = false;
	
	//for location updates
	private long lastUpdateUTCTimestamp = 0;
	private double lastKnownLat;
	private double lastKnownLon;
	private String lastKnownMsg;
	private int lastKnownSendIntervalSeconds;
	private float lastKnownlocationAccuracy;
	private String email; 
	private String phoneNum;
	private String lastKnownGpsFixType;

	public void setSocialTracking(boolean socialTracking) {
		this.socialTracking = socialTracking;
	}
	public boolean isSocialTracking() {
		return socialTracking;
	}
	
	
	public void invalidate(){
		valid = false;
	}
	
	public void markAsValid(){
		valid = true;
	}
	
	public boolean isValid(){
		return valid;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
	
	
	public void setServerId(int id) {
		this.serverId = id;
	}

	public int getServerId() {
		return this.serverId;
	}
	
	
	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
	
	/**
	 * Parses a server time in the yyyy-MM-dd'T'HH:mm:ss pattern as UTC and stores it as epoch
	 * milliseconds. A trailing 'Z' is cut first because the pattern has no zone field, and any
	 * text after the seconds is ignored by parse. An empty string makes charAt(-1) throw, and an
	 * unparseable one throws ParseException before the stored value changes.
	 */
	public void setLastUpdateUTCTimestamp(String str_lastUpdateUTCTimestamp) throws ParseException {
		//if str ends with 'Z', get rid of it
		if (str_lastUpdateUTCTimestamp.charAt(str_lastUpdateUTCTimestamp.length() - 1) == 'Z'){
			str_lastUpdateUTCTimestamp = str_lastUpdateUTCTimestamp.substring(0, str_lastUpdateUTCTimestamp.length() - 1);
		}
		
		// SimpleDateFormat keeps parse state inside the instance, so a local one avoids sharing it
		// across calls or threads.
		SimpleDateFormat dateFormater = new SimpleDateFormat(lastUpdateFormatString);
		dateFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date serverDate= dateFormater.parse(str_lastUpdateUTCTimestamp);
		lastUpdateUTCTimestamp=serverDate.getTime();
	}
	public void setLastUpdateUTCTimestamp(long lastUpdateUTCTimestamp) {
		this.lastUpdateUTCTimestamp = lastUpdateUTCTimestamp;
	}
	public long getLastUpdateUTCTimestamp() {
		return lastUpdateUTCTimestamp;
	}
	public void setLastKnownLocation(double lastKnownLat, double lastKnownLon) {
		this.lastKnownLat = lastKnownLat;
		this.lastKnownLon = lastKnownLon;
	}
	/**
	 * Returns a new two-element array, latitude first and then longitude; changing it does not
	 * change this user.
	 */
	public double[] getLastKnownLocation() {
		checkTrackingInfoAvailabilityOrWarn();
		return new double[]{lastKnownLat, lastKnownLon};
	}
	public void setLastKnownMessage(String lastKnownMsg) {
		this.lastKnownMsg = lastKnownMsg;
	}
	public String getLastKnowMessage() {
		checkTrackingInfoAvailabilityOrWarn();
		return lastKnownMsg;
	}
	public void setLastKnownSendIntervalSeconds(int lastKnownSendIntervalSeconds) {
		this.lastKnownSendIntervalSeconds = lastKnownSendIntervalSeconds;
	}
	/**
	 * Unlike the location and message getters, this performs no availability check.
	 */
	public int getLastKnownSendIntervalSeconds() {
		return lastKnownSendIntervalSeconds;
	}

	public void setLastKnownlocationAccuracy(float lastKnownlocationAccuracy) {
		this.lastKnownlocationAccuracy = lastKnownlocationAccuracy;
	}
	public float getLastKnownlocationAccuracy() {
		return lastKnownlocationAccuracy;
	}
	public String getLastKnownGpsFixType() {
		return lastKnownGpsFixType;
	}
	public void setLastKnownGpsFixType(String lastKnownGpsFixType) {
		this.lastKnownGpsFixType = lastKnownGpsFixType;
	}

	private void checkTrackingInfoAvailabilityOrWarn()
	{
		if (!isTrackingInfoAvailable())
		{
			Debug.notifyDeveloperIssue("User", "You try to get an uninitialized property", true);
		}
	}
	
	/**
	 * Only the timestamp decides availability: setting it to 0 through the long setter marks the
	 * info as unavailable again, even if a position was stored.
	 */
	public boolean isTrackingInfoAvailable()
	{
		return (lastUpdateUTCTimestamp!=0);
	}
	
	public void setSOS(boolean s){
		sos = s;
	}
	public boolean isSOS(){
		return sos;
	}	

	public void setLowBattery(boolean b){
		lowBattery = b;
	}
	public boolean isLowBattery(){
		return lowBattery;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public String getUserName() {
		return userName;
	}

	public void setEmail(String email){
		this.email = email;
	}
	
	public String getEmail(){
		return email;
	}
	public void setPhoneNumber(String phoneNum) {
		this.phoneNum = phoneNum;
	}
	public String getPhoneNumber() {
		return phoneNum;
	}
}
