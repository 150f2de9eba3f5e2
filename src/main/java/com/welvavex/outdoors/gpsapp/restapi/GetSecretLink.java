/*
 * Requests a shareable link for a trip by its server id and reads it from the "secretLink" key of
 * the JSON reply object. Parsing happens in the InputStream overload; the byte-array overload does
 * nothing.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import android.util.JsonReader;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class GetSecretLink extends RestAPIMethod {

	private String secretLink;
	private int tripServerId;
	
	public GetSecretLink(RestAPISuccessFailureListener s, int tripServerId) {
		super(s);
		this.tripServerId = tripServerId;
	}

	@Override
	protected Hashtable<String, String> getParameters() {
		Hashtable<String, String> h = new Hashtable<String, String>();
		h.put("tripId", "" + tripServerId);
		return h;
	}

	@Override
	protected void processData(byte[] data) throws Exception {
		//the InputStream version of this method is used instead
	}
	
	@Override
	protected void processData(InputStream inStream) throws Exception {
		JsonReader reader = new JsonReader(new InputStreamReader(inStream,
				"UTF-8"));
		try {
			reader.beginObject();
			// Other keys are skipped. If "secretLink" is absent the field stays null, and if it
			// repeats the last value wins.
			while (reader.hasNext()) {
				String key = reader.nextName();
				if (key.equals("secretLink")) {
					secretLink = reader.nextString();
				}
				else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} finally {
			// Closing the JsonReader also closes the wrapped InputStreamReader and the response
			// stream.
			reader.close();
		}
	
	}

	public String getSecretLink() {
		return secretLink;
	}

	@Override
	protected int getAcceptFormat() {
		return FORMAT_JSON;
	}

	@Override
	protected byte[] getPostData() {
		return null;
	}

	@Override
	protected String getMethodName() {
		return "Trip.GetSecretLink";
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
	protected boolean acceptsInputStream() {
		return true;
	}

}
