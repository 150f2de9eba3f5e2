/*
 * Fetches the account tied to the auth token from "Accounts.Find" and parses the JSON object in
 * the reply into an Account. acceptsInputStream returns true, and the parsing lives in the
 * InputStream overload of processData; the byte-array overload does nothing. getAccount returns
 * null until that parse has begun.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import android.util.JsonReader;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * RestAPI call to determine what account the user is associated with
 */
public class FindAccount extends RestAPIMethod {

	public FindAccount(RestAPISuccessFailureListener listener) {
		super(listener);
	}

	public FindAccount() {
		super();
	}

	/**
	 * An inner, non-static class, so each instance belongs to an enclosing FindAccount. Fields the
	 * reply leaves out stay null, and id stays 0.
	 */
	public class Account {
		public int id;
		public String name;
		public String address1;
		public String address2;
		public String city;
		public String state;
		public String zip;
		public String contactName;
		public String email;
		public String phone;
	}

	private Account account;

	@Override
	protected void processData(InputStream inStream) throws Exception {
		JsonReader reader = new JsonReader(new InputStreamReader(inStream, "UTF-8"));
		try {
			// A new Account replaces the old one before parsing starts, so a parse that fails
			// partway leaves a partly filled object behind.
			account = new Account();
			reader.beginObject();
			String field;
			while (reader.hasNext()) {
				field = reader.nextName();
				if (field.equals("id")) {
					account.id = reader.nextInt();
				} else if (field.equals("name")) {
					account.name = reader.nextString();
				} else if (field.equals("address1")) {
					account.address1 = reader.nextString();
				} else if (field.equals("address2")) {
					account.address2 = reader.nextString();
				} else if (field.equals("city")) {
					account.city = reader.nextString();
				} else if (field.equals("state")) {
					account.state = reader.nextString();
				} else if (field.equals("zip")) {
					account.zip = reader.nextString();
				} else if (field.equals("contactName")) {
					account.contactName = reader.nextString();
				} else if (field.equals("contactEmail")) {
					// The server keys contactEmail and contactPhone fill the fields email and
					// phone.
					account.email = reader.nextString();
				} else if (field.equals("contactPhone")) {
					account.phone = reader.nextString();
				} else {
					// Unknown keys are skipped, so extra server fields do not break parsing.
					reader.skipValue();
				}
			}
			reader.endObject();
		} finally {
			// Closing the JsonReader also closes the wrapped stream, even when parsing throws;
			// exceptions still leave processData because nothing catches them.
			reader.close();
		}
	}

	@Override
	protected void processData(byte[] data) throws Exception {

	}

	@Override
	protected int getAcceptFormat() {
		return FORMAT_JSON;
	}

	@Override
	protected String getMethodName() {
		return "Accounts.Find";
	}

	protected Hashtable<String, String> getParameters() {
		return null;
	}

	protected byte[] getPostData() {
		return null;
	}

	protected boolean isAuthTokenRequired() {
		return true;
	}

	protected boolean isEncryptionRequired() {
		return false;
	}

	protected boolean acceptsInputStream() {
		return true;
	}

	public Account getAccount() {
		return account;
	}
}
