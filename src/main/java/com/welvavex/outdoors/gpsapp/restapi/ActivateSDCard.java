/*
 * Activates an SD card through the Drm.ActivateSDCard method. The key comes in through the
 * constructor and the code through setSdCode, and both are trimmed on the way in. Only non-null
 * values become parameters, they are sent without URL encoding, and the reply is ignored.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

public class ActivateSDCard extends RestAPIMethod {

	private String sdKey;
	private String sdCode;

	public void setSdCode(String sdCode) {
		// Surrounding whitespace is stripped, so " AB12 " is stored as "AB12", while null stays
		// null.
		this.sdCode = (sdCode == null) ? null : sdCode.trim();
	}

	public ActivateSDCard(RestAPISuccessFailureListener listener,
			String sdKey) {
		super(listener);
		this.sdKey = (sdKey == null) ? null : sdKey.trim();
	}

	@Override
	protected boolean isEncryptionRequired() {
		return false;
	}

	@Override
	protected boolean isAuthTokenRequired() {
		return true;
	}

	@Override
	protected String getMethodName() {
		return "Drm.ActivateSDCard";
	}

	@Override
	protected boolean urlEncodeParams() {
		return false;
	}

	@Override
	protected Hashtable<String, String> getParameters() {
		Hashtable<String, String> params = new Hashtable<String, String>();
		
		// If setSdCode was never called, only sdKey is sent, and with a null key as well the
		// parameter table is empty.
		if (this.sdKey != null) {
			params.put("sdKey", sdKey);
		}
		if (this.sdCode != null) {
			params.put("sdCode", sdCode);
		}
		
		return params;
	}

	@Override
	protected int getAcceptFormat() {
		return FORMAT_BINARY;
	}

	@Override
	protected byte[] getPostData() {
		return null;
	}

	@Override
	protected void processData(byte[] buffer) throws Exception {
		return;
	}

}
