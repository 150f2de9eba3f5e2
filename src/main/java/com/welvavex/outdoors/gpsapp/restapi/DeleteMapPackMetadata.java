/*
 * Deletes one map pack's metadata on the server by sending an HTTP DELETE to the path
 * "MapPack/<guid>" through WebApiMethod, with an auth token and no request body. Both processData
 * overloads ignore the reply, so nothing is kept from it.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.network.restapi.WebApiMethod;

import java.io.InputStream;

public class DeleteMapPackMetadata extends WebApiMethod {
	private String mapPackGuid;
	
	public DeleteMapPackMetadata(String mapPackGuid, RestAPISuccessFailureListener listener) {
		super(listener);
		this.mapPackGuid = mapPackGuid;
	}
	
	@Override
	protected String getMethodRelativePath() {
		// For a guid of "abc" the path is "MapPack/abc"; a null guid yields "MapPack/null".
		return "MapPack" + "/" + mapPackGuid;
	}
	
	@Override
	protected int getAcceptFormat() {
		return FORMAT_JSON;
	}

	@Override
	protected void processData(byte[] data) throws Exception {
		
	}

	@Override
	protected byte[] getPostData() {
		return null;
	}

	@Override
	protected void processData(InputStream inputStream) throws Exception {
		
	}
	
	@Override
	protected String getRequestMethod() {
		return "DELETE";
	}

	@Override
	protected boolean isAuthTokenRequired() {
		return true;
	}

	@Override
	protected boolean isEncryptionRequired() {
		return false;
	}

}
