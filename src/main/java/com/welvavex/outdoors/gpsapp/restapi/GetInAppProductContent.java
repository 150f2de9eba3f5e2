/*
 * Retrieves the trips that make up an in-app product from "Drm.GetInAppProductContent" as binary
 * data. processData decodes each trip record into a Trip and appends it to productContent, which
 * getProductContent returns.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class GetInAppProductContent extends RestAPIMethod {
	
	/**
	 * This raw Vector holds Trip objects and keeps growing with each processData call on the same
	 * instance.
	 */
	private Vector productContent = new Vector();
	private int productId;
	
	public GetInAppProductContent(RestAPISuccessFailureListener listener, int productId) {
	    
		super(listener);
		
		this.productId = productId;
    }

	@Override
	protected String getMethodName() {
    	return "Drm.GetInAppProductContent";
    }

	@Override
	protected int getAcceptFormat() {
    	return FORMAT_BINARY;
    }

	@Override
	protected boolean isEncryptionRequired() {
	    return false;
    }
	
	protected void processData(byte[] data) throws Exception {
		// Null or empty data leaves the list unchanged.
		if (data != null && data.length != 0) {
			ObjectInputStream ois = null;
			PositionalInputStream is = null;

			try {

				is = new PositionalInputStream(data);
				ois = new ObjectInputStream(is);

				byte id = ois.readByte();

				// Decoding stops at the first type byte other than TYPE_TRIP, or at the end of the
				// stream.
				while (id == Serialization.TYPE_TRIP) {
					Trip trip = Trip.deserialize(ois, false, false);
					productContent.addElement(trip);

					// EOF is thrown here when we reach the end of the stream
					try {
						id = ois.readByte();
					}
					catch (IOException e) {
						break;
					}
				}
			}
			catch (OutOfMemoryError err) {
				err.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				// Errors while closing are only logged through Debug.
				try {
					if (ois != null) {
						ois.close();
					}
					if (is != null) {
						is.close();
					}
				}
				catch (IOException e) {
					Debug.debugWrite("GetInAppProductContent Error closing input stream: " + e);
				}
			}
		}
	}
	
	protected byte[] getPostData() {
		return null;
	}
	
	protected boolean isAuthTokenRequired() {
		return true;
	}
	
	protected Hashtable getParameters() {
		Hashtable ht = new Hashtable();
		
		ht.put("productId", "" + productId);
		
		return ht;
	}
	
	public Vector getProductContent() {
		return productContent;
	}
}
