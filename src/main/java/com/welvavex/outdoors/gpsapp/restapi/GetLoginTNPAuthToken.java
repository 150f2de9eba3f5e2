/*
 * Login variant that sends the parent's parameters plus the locally stored unit system and weight
 * to the same "Account.Login" method, then decodes the reply with the inherited processData, so
 * the reply can overwrite those same settings.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

public class GetLoginTNPAuthToken extends GetLoginAuthToken {

	/**
	 * Shadows the parent's private field; the setForMethodName override writes only this copy, and
	 * only this copy feeds "formethod" in this class's getParameters.
	 */
	private String forMethodName;

	public GetLoginTNPAuthToken(RestAPISuccessFailureListener s) {
		super(s);
	}

	@Override
	public void setForMethodName(String m) {
		forMethodName = m;
	}

	@Override
	protected Hashtable getParameters() {
		Hashtable<String, String> h = new Hashtable<String, String>();

		addUserId(h);
		h.put("password", ConfigurationManager.password.get());
		h.put("welvavexOutdoorsNewsLetterOptIn", new Boolean(
				ConfigurationManager.usernewsLetter.get()).toString());
		h.put("appName", Application.getInstance().getName());
		h.put("appVersion", Application.getInstance().getVersion());
		h.put("carrier", ""
				+ Application.getPlatformProvider().getCarrier());
		h.put("manufacturer", ""
				+ Application.getPlatformProvider().getManufacturerName());
		h.put("model", ""
				+ Application.getPlatformProvider().getDeviceName());
		h.put("firmware",
				""
						+ Application.getPlatformProvider().getProperty(
								"firmware"));
		h.put("buildLabel",
				""
						+ Application.getPlatformProvider().getProperty(
								"Build-label"));
		h.put("formethod", "" + forMethodName);
		h.put("drmInfo", "android");
		// Unlike the device fields these have no "" + prefix, so each stored value must be
		// non-null or Hashtable.put throws.
		h.put("units", ConfigurationManager.unitSystem.get());
		h.put("weight", ConfigurationManager.weight.get());

		String hid = Application.getPlatformProvider().getDeviceId();

		if (hid != null) {
			h.put("hardwareID", hid);
		}

		return h;
	}

	@Override
	protected String getMethodName() {
		return "Account.Login";
	}
}
