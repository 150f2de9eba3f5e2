/*
 * Registers this device for push messages. It sends the device id, app name and stored push token
 * without an auth token, and ignores the reply.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

public class RegisterForPush extends RestAPIMethod {

    public RegisterForPush(RestAPISuccessFailureListener listener) {
        super(listener);
    }

    protected boolean isAuthTokenRequired() {
        return false;
    }
    
    protected boolean isEncryptionRequired() {    	
    	return false;        	
    }

    protected String getMethodName() {
        return "Messaging.RegisterForPush";
    }

    protected int getAcceptFormat() {
        return FORMAT_BINARY;
    }

    protected Hashtable getParameters() {

    	Hashtable parameters = new Hashtable();
    	// Hashtable rejects null values, so a null device id, app name or push token makes this
    	// method throw NullPointerException.
    	parameters.put("deviceID", Application.getPlatformProvider().getDeviceId());
        parameters.put("appName", Application.getInstance().getName());        
        parameters.put("pushMessageToken", ConfigurationManager.pushMessageToken.get());
        // platform and supportedTypes are fixed strings sent with every registration.
        parameters.put("platform", "GoogleC2DM");
        parameters.put("supportedTypes", "OpenMessage");
        
    	return parameters;
    }

    protected byte[] getPostData() {
    	return null;
    }
    
    protected void processData(byte[] data) throws Exception {
    	// Nothing to process in the response
    }
}
