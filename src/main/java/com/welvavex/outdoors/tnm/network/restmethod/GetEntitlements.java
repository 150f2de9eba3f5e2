/*
 * Calls the remote "Entitlements.Get" method for the configured user, and the stream variant of
 * processData parses the JSON array reply into Entitlement records held in a list.
 * getAllEntitlements returns that list, and getDeviceAssociatedEntitlement picks out the record
 * whose installation id equals this device's id. Both lookups see only what has been parsed, so
 * before a response arrives they give an empty list and null.
 */
package com.welvavex.outdoors.tnm.network.restmethod;

import android.util.JsonReader;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;

public class GetEntitlements extends RestAPIMethod {
	public static class Entitlement {
		public long id;
		public String name;
		public String type;
		public String deviceManufacturer;
		public String deviceModel;
		public String drmInfo;
		public String installationId;
        public String versionNumber;
	}

	/**
	 * Only processData appends to this list and it is never cleared, so it accumulates across
	 * parses.
	 */
	private ArrayList<Entitlement> entitlements = new ArrayList<>();

	/**
	 * The listener is passed straight to the base request class.
	 */
	public GetEntitlements(RestAPISuccessFailureListener failurelistener) {
		super(failurelistener);
	}
	
	@Override
	protected void processData(byte[] data) throws Exception {
	}

	@Override
	protected void processData(InputStream in) throws Exception {

		InputStreamReader isr = new InputStreamReader(in, "UTF-8");

		JsonReader reader = new JsonReader(isr);

		try {
			// Expects a top-level array, and each object becomes one Entitlement in response
			// order. Unlisted keys are skipped, and missing ones keep their defaults.
			reader.beginArray();
			while (reader.hasNext()) {
				Entitlement e = new Entitlement();
				reader.beginObject();
				while (reader.hasNext()) {
					String name = reader.nextName();

					if (name.equals("id")) {
						e.id = reader.nextLong();
					} else if (name.equals("name")) {
						e.name = reader.nextString();
					} else if (name.equals("type")) {
						e.type = reader.nextString();
					} else if (name.equals("deviceManufacturer")) {
						e.deviceManufacturer = reader.nextString();
					} else if (name.equals("deviceModel")) {
						e.deviceModel = reader.nextString();
					} else if (name.equals("drmInfo")) {
						e.drmInfo = reader.nextString();
					} else if (name.equals("installationId")) {
						e.installationId = reader.nextString();
                    } else if (name.equals("versionNumber")) {
                        e.versionNumber = reader.nextString();
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();

				entitlements.add(e);
			}
			reader.endArray();
		} finally {
			// Closing the reader also closes the underlying stream reader, even if parsing throws,
			// and entries added before the failure remain.
			reader.close();
		}

	}

	@Override
	protected boolean isAuthTokenRequired() {
		return true;
	}

	@Override
	protected int getAcceptFormat() {
		return 3;
	}

	@Override
	protected boolean isEncryptionRequired() {
		return false;
	}

	@Override
	protected boolean acceptsInputStream() {
		return true;
	}

	@Override
	protected byte[] getPostData() {
		return new byte[0];
	}

	@Override
	protected Hashtable<String, String> getParameters() {
		final Hashtable<String, String> parm = new Hashtable<>();
		// The user id is read from configuration when the parameters are built and is sent as a
		// decimal string, so whatever value is stored at that moment is the one used.
		parm.put("userId", Long.toString(ConfigurationManager.userId.get()));
		return parm;
	}

	@Override
	protected String getMethodName() {
		return "Entitlements.Get";
	}

    /**
     * Returns the live list rather than a copy.
     */
    public ArrayList<Entitlement> getAllEntitlements() {
        return entitlements;
    }

    public Entitlement getDeviceAssociatedEntitlement() {
        final String deviceID = Application.getPlatformProvider().getDeviceId();
        Entitlement result = null;
        // If the platform has no device id, no search is made and null is returned.
        if (deviceID != null) {
            for (Entitlement entitlement : entitlements) {
                // The comparison is exact and case-sensitive. The first match in response order
                // wins, and null comes back when nothing matches.
                if (deviceID.equals(entitlement.installationId)) {
                    result = entitlement;
                    break;
                }
            }
        }

        return result;
    }
}
