/*
 * Carries a geocoded place: address parts, postal data, time zone and coordinates. deserialize
 * fills the fields from a stream, and getDisplayString turns them into a short label, preferring
 * an explicit display string, then place names, then the coordinates.
 */
package com.welvavex.outdoors.gpsapp.mapping;

import com.welvavex.mobile.util.MathUtil;
import com.welvavex.mobile.util.ObjectInputStream;

import java.io.IOException;

public class Location {
	private String addressLine; 
	private String locality; 
	private String PostalTown; 
	private String adminDistrict; 
	private String district; 
	private String postalCode; 
	private String timeZoneName;
	private double latitude;
	private double longitude;
	/**
	 * When non-null this overrides the computed label; it is set only by setDisplayString and is
	 * never read from the stream.
	 */
	private String displayString;
	
	public String getAddressLine() {
		return addressLine;
	}
	public void setAddressLine(String addressLine) {
		this.addressLine = addressLine;
	}
	public String getAdminDistrict() {
		return adminDistrict;
	}
	public void setAdminDistrict(String adminDistrict) {
		this.adminDistrict = adminDistrict;
	}
	public String getDistrict() {
		return district;
	}
	public void setDistrict(String district) {
		this.district = district;
	}
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public String getLocality() {
		return locality;
	}
	public void setLocality(String locality) {
		this.locality = locality;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public String getPostalCode() {
		return postalCode;
	}
	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}
	public String getPostalTown() {
		return PostalTown;
	}
	public void setPostalTown(String postalTown) {
		PostalTown = postalTown;
	}
	public String getTimeZoneName() {
		return timeZoneName;
	}
	public void setTimeZoneName(String timeZoneName) {
		this.timeZoneName = timeZoneName;
	}
	
	/**
	 * Reads fields in a fixed order that must match the writer: address line, locality, postal
	 * town, admin district, district, postal code, latitude, longitude, time zone. Each is read
	 * only when its presence flag is set, so a missing field keeps its earlier value, and reusing
	 * one object for several reads can mix their data.
	 */
	public void deserialize(ObjectInputStream ois) throws IOException{
		ois.startReadingObject();
		if(ois.nextFieldPresent())
		{
			setAddressLine(ois.readUTF());
		}
		if(ois.nextFieldPresent())
		{
			setLocality(ois.readUTF());
		}
		if(ois.nextFieldPresent())
		{
			setPostalTown(ois.readUTF());
		}
		if(ois.nextFieldPresent())
		{
			setAdminDistrict(ois.readUTF());
		}
		if(ois.nextFieldPresent())
		{
			setDistrict(ois.readUTF());
		}
		if(ois.nextFieldPresent())
		{
			setPostalCode(ois.readUTF());
		}
		if(ois.nextFieldPresent())
		{
			setLatitude(ois.readDouble());
		}
		if(ois.nextFieldPresent())
		{
			setLongitude(ois.readDouble());
		}
		if(ois.nextFieldPresent())
		{
			setTimeZoneName(ois.readUTF());
		}
		ois.doneReadingObject();
	}
	
	/**
	 * The display string is left out, and unset fields print as null.
	 */
	public String toString(){
		return new StringBuffer()
		.append("addressLine: " + getAddressLine())
		.append(" locality: " + getLocality())
		.append(" postalTown: " + getPostalTown())
		.append(" adminDist: " + getAdminDistrict())
		.append(" Dist: " + getDistrict())
		.append(" postalCode: " + getPostalCode())
		.append(" lat: " + getLatitude())
		.append(" lon: " + getLongitude())
		.append(" tz: " + getTimeZoneName()).toString();
	}
	
	public void setDisplayString(String displayString){
		this.displayString=displayString;
	}
	
	/**
	 * Priority: an explicit display string, then locality followed by ", adminDistrict". For
	 * locality "A" and admin district "B" this gives "A, B". A null locality or adminDistrict
	 * adds nothing.
	 */
	public String getDisplayString(){
		if (this.displayString!=null){
			return displayString;
		}
		
		StringBuffer sb= new StringBuffer();	
		if (getLocality()!=null) sb.append(getLocality());
		// A locality only has to be non-null, while the admin district must also be non-empty; the
		// comma appears only when something precedes it, so locality "" with admin district "B"
		// gives "B".
		if(getAdminDistrict()!=null && getAdminDistrict().length()>0){
			if (sb.length()>0){
				sb.append(", ");
			}
			sb.append(getAdminDistrict());
		}
		// With neither name present, the label falls back to latitude and longitude, each passed
		// to MathUtil.round with 3 and joined by ", ".
		if (sb.length()==0){
			sb.append((MathUtil.round(latitude, 3)+", " + MathUtil.round(longitude, 3)));
		}
	
		return sb.toString();
	}
}
