/*
 * Calls the remote "Licenses.Find" method with an auth token, and the stream variant of
 * processData parses the JSON array reply into LicenseInfo records kept in a list. Once that list
 * is filled, hasValidMobileLicense scans it for an unexpired mobile entitlement, and getLicenses
 * hands out the list itself. Before a response has been processed the list is empty, so the check
 * returns false.
 */
package com.welvavex.outdoors.tnm.network.restmethod;

import android.util.JsonReader;

import com.welvavex.mobile.network.restapi.RestAPIMethod;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

public class FindLicenses extends RestAPIMethod {
	/**
	 * One licence as read from a response object; any key absent from the JSON leaves its field at
	 * the Java default, 0 or null.
	 */
	public static class LicenseInfo {
		public long id;
		public String productKey;
		public String sku;
		public String description;
		public int limit;
		public String startDate;
		public String expiry;
		public String expiresDisplay;
		public String expiredDisplay;
		public String type;
		public String parentId;
	}

	/**
	 * Only processData adds to this list and nothing clears it, so a second parse would append to
	 * the first parse's records.
	 */
	private ArrayList<LicenseInfo> licenses = new ArrayList<>();

	@Override
	protected void processData(byte[] data) throws Exception {
	}

	@Override
	protected void processData(InputStream in) throws Exception {

		InputStreamReader isr = new InputStreamReader(in, "UTF-8");

		JsonReader reader = new JsonReader(isr);

		try {
			// The reply must be a top-level JSON array of objects, and each object becomes one
			// LicenseInfo, appended in response order. An empty array adds nothing.
			reader.beginArray();
			while (reader.hasNext()) {
				LicenseInfo li = new LicenseInfo();
				reader.beginObject();
				while (reader.hasNext()) {
					String name = reader.nextName();

					if (name.equals("id")) {
						li.id = reader.nextLong();
					} else if (name.equals("productKey")) {
						li.productKey = reader.nextString();
					} else if (name.equals("sku")) {
						li.sku = reader.nextString();
					} else if (name.equals("description")) {
						li.description = reader.nextString();
					} else if (name.equals("limit")) {
						li.limit = reader.nextInt();
					} else if (name.equals("startDate")) {
						li.startDate = reader.nextString();
					} else if (name.equals("expiry")) {
						li.expiry = reader.nextString();
					} else if (name.equals("expiresDisplay")) {
						li.expiresDisplay = reader.nextString();
					} else if (name.equals("expiredDisplay")) {
						li.expiredDisplay = reader.nextString();
					} else if (name.equals("type")) {
						li.type = reader.nextString();
					} else if (name.equals("parentId")) {
						li.parentId = reader.nextString();
					} else {
						// Keys other than those listed are consumed with skipValue, which keeps
						// the reader positioned on the next name.
						reader.skipValue();
					}
				}
				reader.endObject();

				licenses.add(li);
			}
			reader.endArray();
		} finally {
			// Closing the JsonReader also closes the underlying reader, even when parsing throws
			// partway through. Records already added stay in the list.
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
		return null;
	}

	@Override
	protected String getMethodName() {
		return "Licenses.Find";
	}

    public boolean hasValidMobileLicense() {
        // Expiry strings are parsed as calendar days in UTC, so an expiry parses to midnight UTC
        // at the start of that day, and the licence stops counting from that moment rather than at
        // the day's end.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        for (LicenseInfo l : licenses) {
            // Only licences whose type equals MobileEntitlement, ignoring case, are checked.
            // Calling equalsIgnoreCase on the constant also copes with a null type.
            if ("MobileEntitlement".equalsIgnoreCase(l.type)) {
                try {
                    // A null expiry counts as never expiring. The first qualifying licence ends
                    // the scan with true.
                    if (l.expiry == null || sdf.parse(l.expiry).getTime() > System.currentTimeMillis()) {
                        return true;
                    }

                } catch (ParseException e) {
                    // An unparseable expiry is only logged, and that licence is passed over while
                    // the loop continues with the next one.
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * Returns the live list, so callers see, and can change, the parsed records.
     */
    public ArrayList<LicenseInfo> getLicenses() {
        return licenses;
    }
}
