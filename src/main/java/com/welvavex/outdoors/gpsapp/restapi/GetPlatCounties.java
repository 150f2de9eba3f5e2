/*
 * Requests plat county text for a place id as XML and keeps the text of a "string" element.
 * Parsing happens in the InputStream overload; the byte-array overload does nothing.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import android.util.Xml;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.io.InputStream;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;

public class GetPlatCounties extends RestAPIMethod {

	private String platCounties;
	private int placeId;

	public GetPlatCounties(RestAPISuccessFailureListener s, int placeId) {
		super(s);
		this.placeId = placeId;
	}

	public String getPlatCounties() {
		return platCounties;
	}

	@Override
	protected void processData(byte[] data) throws Exception {
		

	}
	
	@Override
	protected void processData(InputStream inStream) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		// A null encoding lets the parser detect it from the document.
		parser.setInput(inStream, null);
		
		int eventType = parser.getEventType();

		// Walks every event; each "string" start tag, matched in any case, overwrites
		// platCounties, so the last one wins and none leaves it null.
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equalsIgnoreCase("string")) {
					// nextText moves the parser to the matching end tag, and next() below
					// continues from there.
					platCounties = parser.nextText();
				}
			}

			eventType = parser.next();
		}
	}

	@Override
	protected Hashtable getParameters() {
		Hashtable<String, String> h = new Hashtable<String, String>();
		h.put("pid", "" + placeId);
		return h;
	}

	@Override
	protected int getAcceptFormat() {
		return FORMAT_XML;
	}

	@Override
	protected byte[] getPostData() {
		return null;
	}

	@Override
	protected String getMethodName() {
		return "Places.GetPlatCounties";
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
