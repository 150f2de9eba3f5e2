/*
 * Uploads a custom map file to a trip through the Trip.AddCustomMap method and records the id the
 * server gives it. getInputStream opens the map's content stream on first use and caches it, and
 * getParameters calls it to report the upload size. processData reads the new id from the binary
 * reply, keeps it for getCustomMapId and writes it onto the CustomMap.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.dao.CustomMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class AddCustomMap extends RestAPIMethod {
	private CustomMap customMap;
	private InputStream fileContentStream;
	private int customMapId;
	private int serverTripId;

	public AddCustomMap(RestAPISuccessFailureListener listener,
			CustomMap customMap, int serverTripId) {
		super(listener);
		this.customMap = customMap;
		this.serverTripId = serverTripId;
	}

	@Override
	public InputStream getInputStream() {
		// The stream is taken from the map only on the first call, and later calls return that
		// same instance. A missing stream is logged and null is returned, and the next call tries
		// again.
		if (this.fileContentStream == null) {
			if ((this.fileContentStream = this.customMap.getInputStream()) == null) {
				Debug.debugWrite(
						"addCustomMap() fileContentStream missing for Custom Map file "
								+ this.customMap.getFilename(), true);
			}
		}
		return fileContentStream;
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
		return "Trip.AddCustomMap";
	}

	@Override
	protected Hashtable<String, String> getParameters() {
		Hashtable<String, String> parms = new Hashtable<String, String>();
		parms.put("tripID", serverTripId + "");
		parms.put("filename", customMap.getName());
		parms.put("author", customMap.getAuthor());
		parms.put("notes", customMap.getNotes());

		// The local file name is cut to the part after its last slash, so "maps/area.png" becomes
		// "area.png". It is only logged, because the filename parameter carries the map's name.
		String androidFilename = customMap.getFilename();
		if (androidFilename != null && androidFilename.length() != 0) {
			androidFilename = androidFilename
					.substring(androidFilename.lastIndexOf('/') + 1);
		}
		Debug.debugWrite("androidFilename=" + androidFilename);

		// The size is whatever available() reports, which is the number of bytes readable without
		// blocking. If that call throws, the size parameter is left out.
		if (getInputStream() == null) {
			parms.put("size", "0");
		} else {
			try {
				parms.put("size", getInputStream().available() + "");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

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

	@Override
	protected void processData(byte[] buffer) throws Exception {
		// A null reply leaves customMapId at zero and the map unchanged.
		if (buffer != null) {
			PositionalInputStream in = new PositionalInputStream(buffer);
			ObjectInputStream objectInput = new ObjectInputStream(in);
			try {
				// One value is read and skipped before the object starts, and the id is taken only
				// if the reader reports that the first field is present.
				objectInput.read();
				objectInput.startReadingObject();
				if (objectInput.nextFieldPresent()) {
					customMapId = objectInput.readInt();
					Debug.debugWrite("AddCustomMap.processData() got CustomMapId="
							+ customMapId);
					customMap.setServerId(customMapId);
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	public int getCustomMapId() {
		return customMapId;
	}

}
