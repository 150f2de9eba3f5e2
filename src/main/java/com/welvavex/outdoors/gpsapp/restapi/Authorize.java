/*
 * Requests a map authorization token for one map type through the "Mapping.Authorize" call and
 * keeps the returned token as the configured session key. The base RestAPIMethod builds the
 * request from the overridden getters and passes the binary reply to processData. The token and
 * the time it was received are written to ConfigurationManager, so other code reads them from
 * there rather than from this object.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.ui.mapping.TileSystem;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import java.util.Hashtable;

public class Authorize extends RestAPIMethod {
	
	/**
	 * Map type code, turned into its string form by TileSystem when the parameters are built.
	 */
	char mapType;
	
	/**
	 * Token from the last processed reply; stays null if the reply had no token field.
	 */
	String authToken;
	
	public Authorize(RestAPISuccessFailureListener listener, char mapType) {
		super(listener);
		this.mapType = mapType;
	}

	@Override
	protected Hashtable<String, String> getParameters() {
		Hashtable<String, String> hash = new Hashtable<String, String>();
		
		hash.put("mapType", TileSystem.getMapTypeString(mapType));
		
		return hash;
	}

	@Override
	protected void processData(byte[] data) throws Exception {
		if(data != null) {
			ObjectInputStream objectInputStream = null;
			PositionalInputStream posStream = null;
			
			try {
				posStream = new PositionalInputStream(data);
				objectInputStream = new ObjectInputStream(posStream);
				
				// The leading byte is read and thrown away so the stream sits at the start of the
				// object.
				objectInputStream.readByte();
				objectInputStream.startReadingObject();
			
				// The session key and its timestamp change only when this first field is present;
				// otherwise the stored values are left as they were.
				if (objectInputStream.nextFieldPresent()) {
					authToken = objectInputStream.readUTF();
					
					ConfigurationManager.sessionKey.set(authToken);
					ConfigurationManager.sessionKeyTimeStamp.set(System.currentTimeMillis());
				}	
				objectInputStream.doneReadingObject();
			}
			catch (Exception e) {
				throw e;
			}
			finally {
				try {
					objectInputStream.close();
				} catch (Exception e) {
				}
				
				try {
					posStream.close();
				} catch (Exception e2) {
				}
			}
		}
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
	protected String getMethodName() {
		return "Mapping.Authorize";
	}
	
	@Override
	protected boolean isAuthTokenRequired() {
		return true;
	}

	@Override
	protected int getAcceptFormat() {
		return FORMAT_BINARY;
	}
}
