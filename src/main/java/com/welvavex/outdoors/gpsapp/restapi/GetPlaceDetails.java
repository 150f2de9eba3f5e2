/*
 * Requests details for one place id and decodes the binary reply into a Place, read afterwards
 * through getPlace. processData checks the leading type marker with Serialization.verifyType
 * before Place.deserialize reads the remaining fields from the same stream.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.dao.Place;

import java.io.IOException;
import java.util.Hashtable;

public class GetPlaceDetails extends RestAPIMethod {

	private Place place;
	private int placeId;
	
	public GetPlaceDetails(RestAPISuccessFailureListener s, int placeId) {
		super(s);
		this.placeId = placeId;
	}

	@Override
	protected Hashtable<String, String> getParameters() {
		Hashtable<String, String> h = new Hashtable<String, String>();
		h.put("placeId", "" + placeId);
		return h;
	}

	@Override
	protected void processData(byte[] data) throws Exception {
		// A null reply returns normally and leaves place as it was, null if never set.
		if(data == null) {
			return;
		}
		
		PositionalInputStream pis = null;
		ObjectInputStream dos = null;

		try {
			pis = new PositionalInputStream(data);
			dos = new ObjectInputStream(pis);	
		
			// The marker must be consumed first so deserialize starts at the place fields.
			Serialization.verifyType(dos, Serialization.TYPE_PLACE);
			
			place = new Place();
			place.deserialize(dos);

			// The return still runs the finally block, so both streams are closed on success.
			return;
		} catch (IOException ioe) {
			Debug.debugWrite(
					"GM:: IO exception deserializing private message: " + ioe);
			throw ioe;
		} finally {
			if (dos != null) {
				try {
					dos.close();
				} catch (Exception ignore) {
				}
			}

			if(pis != null) {
				try {
					pis.close();
				}catch(Exception ignore) {}
			}
		}

	}

	public Place getPlace() {
		return place;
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
	protected String getMethodName() {
		return "Place.GetDetails";
	}

	@Override
	protected boolean isEncryptionRequired() {
		return false;
	}

	@Override
	protected boolean isAuthTokenRequired() {
		return false;
	}

}
