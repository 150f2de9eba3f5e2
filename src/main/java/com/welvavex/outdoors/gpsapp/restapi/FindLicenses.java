/*
 * Gets the user's licenses from "Licenses.Find" as a JSON array and keeps them in a list. The
 * InputStream overload of processData builds each entry with License.parseJson.
 * hasValidMobileLicense and getLicenses then read that list.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import android.util.JsonReader;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.outdoors.gpsapp.dao.License;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;

public class FindLicenses extends RestAPIMethod {

	private ArrayList<License> licenses= new ArrayList<License>();

	@Override
	protected int getAcceptFormat() {
		return 3;
	}

	@Override
	protected String getMethodName() {
		return "Licenses.Find";
	}

	@Override
	protected Hashtable<String,String> getParameters() {
		return null;
	}

	protected boolean isAuthTokenRequired() {
		return true;
	}

	protected boolean isEncryptionRequired() {
		return false;
	}
	protected boolean acceptsInputStream() {
		return true;
	}
	protected void processData(InputStream data) throws Exception {
		InputStreamReader sr = new InputStreamReader(data, "UTF-8");
		JsonReader reader = new JsonReader(sr);
		try {

			reader.beginArray();

			while (reader.hasNext()) {
				License lic = License.parseJson(reader);
				licenses.add(lic);
			}

			reader.endArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			reader.close();
		}

	}

	/**
	 * Returns whether the user has a Mobile Entitlement license that either
	 * has no expiry or has not yet expired.
	 */
	public boolean hasValidMobileLicense(){

		boolean hasValidLicense = false; 
		// Returns on the first match. A license matches when its type equals "MobileEntitlement"
		// in any letter case and its expiry is 0 or later than the current epoch milliseconds. For
		// example, an expiry of 0 passes, and an expiry one millisecond in the past fails.
		for (License license : licenses) {
			if(license.getType().equalsIgnoreCase("MobileEntitlement") &&
					(license.getExpiry() == 0 || license.getExpiry() > System.currentTimeMillis()) ){
				return true;
			}
		}

		return hasValidLicense;
	}
	public ArrayList<License> getLicenses(){

		return licenses;
	}
	@Override
	protected byte[] getPostData() {
		// Returns an empty array, not null as the other calls here do.
		return new byte[0];
	}
	@Override
	protected void processData(byte[] data) throws Exception {

	}
}
