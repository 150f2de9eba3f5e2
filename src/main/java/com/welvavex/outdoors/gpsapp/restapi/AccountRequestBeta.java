/*
 * Sends a beta-program sign-up to the Account.RequestBeta method. The constructor stores the email
 * address, unlock code and program name, and getParameters adds them to the app's name and version
 * and to carrier, manufacturer, model, firmware and build-label details from the platform. It is
 * the only request in this package that asks for encryption and needs no auth token, and it reads
 * nothing from the reply.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

public class AccountRequestBeta extends RestAPIMethod {

	private String emailAddress;
	
	private String unlockCode;
	
	private String betaName;

	public AccountRequestBeta(RestAPISuccessFailureListener listener, String emailAddress,
			String unlockCode, String betaName) {
		super(listener);
		this.emailAddress = emailAddress;
		this.unlockCode = unlockCode;
		this.betaName = betaName;
	}
	
	@Override
	protected boolean isEncryptionRequired() {
		return true;
	}

	@Override
	protected boolean isAuthTokenRequired() {
		return false;
	}

	@Override
	protected String getMethodName() {
		return "Account.RequestBeta";
	}

	@Override
	protected Hashtable getParameters() {
		// Each app and platform value is joined with an empty string, so a null result is sent as
		// the text "null" instead of putting a null into the Hashtable, which would throw.
		Hashtable parms = new Hashtable();
		parms.put("emailAddress",this.emailAddress);
		parms.put("unlockCode",this.unlockCode);
		parms.put("betaProgramName",this.betaName);
		parms.put("appName",Application.getInstance().getName()+"");
		parms.put("appVersion",Application.getInstance().getVersion()+"");
		parms.put("carrier",Application.getPlatformProvider().getCarrier()+"");
		parms.put("manufacturer",Application.getPlatformProvider().getManufacturerName()+"");
		parms.put("model",Application.getPlatformProvider().getDeviceName()+"");
		// Firmware and build label are read as named platform properties rather than through
		// dedicated getters.
		parms.put("firmware",Application.getPlatformProvider().getProperty("firmware")+"");
		parms.put("buildLabel",Application.getPlatformProvider().getProperty("Build-label")+"");
		return parms;
	}

	@Override
	protected int getAcceptFormat() {
		return FORMAT_BINARY;
	}

	@Override
	protected byte[] getPostData() {
		return null;
	}

	/**
	 * The reply body is not read, so this request keeps nothing returned by the server.
	 */
	@Override
	protected void processData(byte[] buffer) throws Exception {
	}

	
	
}
