/*
 * Fetches pricing for the digital map bundles through "Drm.DigitalMapBundles.GetPricing" and
 * collects the products from the binary reply. processData reads a run of marker-prefixed
 * InAppProduct records into a list, and getProducts returns that list once the request has run.
 * The call sends no parameters and needs an auth token.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.dao.InAppProduct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

public class DrmDigitalMapBundlesGetPricing extends RestAPIMethod {
	/**
	 * Products accumulate here across calls to processData; the list is never cleared, so reusing
	 * one instance appends to earlier results.
	 */
	ArrayList<InAppProduct> arrayList = new ArrayList<InAppProduct>(3);
	
	public DrmDigitalMapBundlesGetPricing(RestAPISuccessFailureListener listener) {
		super(listener);
	}
	
	@Override
	protected void processData(byte[] data) throws Exception {
		if(data != null && data.length != 0) {
			ObjectInputStream objectInputStream = null;
			PositionalInputStream posStream = null;
			
			try {
				posStream = new PositionalInputStream(data);
				objectInputStream = new ObjectInputStream(posStream);
				// If this first byte is not the product marker, no product is read and the list
				// stays as it was.
				byte marker = objectInputStream.readByte();
				
				// each product is preceded by an object marker byte
				while(marker == Serialization.TYPE_INAPP_PRODUCT) {
					InAppProduct product = InAppProduct.deserialize(objectInputStream);
					arrayList.add(product);
					// Reading the next marker after each product ends the loop at the first byte
					// of any other type.
					marker = objectInputStream.readByte();
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch(IOException ioe) {
    			ioe.printStackTrace();
    		} finally {
    			try {
    				if (objectInputStream != null)
    					objectInputStream.close();

    				if (posStream != null)
    					posStream.close();
    			} catch (IOException e) {
    				Debug.debugWrite("GetTripList Error closing input stream: " + e);
    			}		
    		}
		}
	}

	@Override
	protected Hashtable<String, String> getParameters() {
		return null;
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
		return FORMAT_BINARY;
	}	
	
	@Override
	protected String getMethodName() {
		return "Drm.DigitalMapBundles.GetPricing";
	}
	
	@Override
	protected boolean isAuthTokenRequired() {
		return true;
	}
	
	public ArrayList<InAppProduct> getProducts() {
		return arrayList;
	}
}
