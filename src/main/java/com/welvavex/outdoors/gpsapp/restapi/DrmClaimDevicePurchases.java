/*
 * Asks the server, through "Drm.ClaimDevicePurchases", to claim the purchases recorded for the
 * given device id. It needs an auth token, sends the id as "deviceID", posts no body and ignores
 * the reply.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

public class DrmClaimDevicePurchases extends RestAPIMethod {

	private String deviceId;
	
	public DrmClaimDevicePurchases(String deviceId, RestAPISuccessFailureListener listener) {
		super(listener);
		this.deviceId = deviceId;
	}

	@Override
	protected Hashtable<String, String> getParameters() {
		// The device id must be non-null, since Hashtable rejects null values.
		Hashtable<String, String> map = new Hashtable<String, String>();
		map.put("deviceID", deviceId);
		return map;
	}

	@Override
	protected void processData(byte[] data) throws Exception {
		
	}

	@Override
	protected boolean isEncryptionRequired() {
		return false;
	}

	@Override
	protected byte[] getPostData() {
		return null;
	}

	@Override
	protected int getAcceptFormat() {
		return 1;
	}
	
	@Override
	protected String getMethodName() {
		return "Drm.ClaimDevicePurchases";
	}
	
	@Override
	protected boolean isAuthTokenRequired() {
		return true;
	}
}
