/*
 * Builds a login request from stored credentials and device details, then decodes the binary reply
 * into shared ConfigurationManager settings. getParameters gathers the identifying field through
 * the overridable addUserId, then the password, newsletter flag, app and device fields, and the
 * name given to setForMethodName. processData discards a header value, then reads up to four
 * optional fields in fixed order: session key, weight, unit system and user id. Subclasses replace
 * the identifying field or the method name and keep this decoding.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import java.util.Hashtable;

public class GetLoginAuthToken extends RestAPIMethod {

	private String authToken;
	/**
	 * Sent as "formethod"; if setForMethodName was never called the concatenation sends the text
	 * "null".
	 */
	private String forMethodName;

	public GetLoginAuthToken(RestAPISuccessFailureListener s) {
		super(s);
		Debug.debugWrite("GetLoginAuthToken b4 server call");

	}

	/**
	 * Hook for subclasses to send a different identifying key; this version sends the stored
	 * username.
	 */
	protected void addUserId(Hashtable h) {
		h.put("username", ConfigurationManager.username.get());
	}

	@Override
	protected Hashtable getParameters() {
		Hashtable<String, String> h = new Hashtable<String, String>();

		addUserId(h);
		h.put("password", ConfigurationManager.password.get());
		h.put("welvavexOutdoorsNewsLetterOptIn", new Boolean(
				ConfigurationManager.usernewsLetter.get()).toString());
		h.put("appName", Application.getInstance().getName());
		h.put("appVersion", Application.getInstance().getVersion());
		// The "" + prefix turns a null platform value into the text "null", because Hashtable.put
		// throws NullPointerException on a null value.
		h.put("carrier", ""
				+ Application.getPlatformProvider().getCarrier());
		h.put("manufacturer", ""
				+ Application.getPlatformProvider().getManufacturerName());
		h.put("model", ""
				+ Application.getPlatformProvider().getDeviceName());
		h.put("firmware",
				""
						+ Application.getPlatformProvider().getProperty(
								"firmware"));
		h.put("buildLabel",
				""
						+ Application.getPlatformProvider().getProperty(
								"Build-label"));
		h.put("formethod", "" + forMethodName);
		h.put("drmInfo", "android");

		String hid = Application.getPlatformProvider().getDeviceId();

		// The device id is added only when present, since Hashtable rejects null values.
		if (hid != null) {
			h.put("hardwareID", hid);
		}

		return h;
	}

	public void setForMethodName(String m) {
		forMethodName = m;
	}

	@Override
	protected void processData(byte[] data) throws Exception {
		// A null reply returns normally and leaves every stored setting unchanged.
		if (data == null)
			return;

		PositionalInputStream pis = null;
		ObjectInputStream dos = null;

		try {
			pis = new PositionalInputStream(data);
			dos = new ObjectInputStream(pis);

			/*
			 * message headers
			 */
			dos.read();
			// The single value read just above is header data and is discarded; the body object
			// starts here.
			dos.startReadingObject();

			/*
			 * body fields
			 */
			String sessionKey = null;
			// Fields must be checked and read in this exact order, because each nextFieldPresent
			// refers to the next slot in the stream; skipping one would misalign the rest.
			if (dos.nextFieldPresent() == true) {
				sessionKey = dos.readUTF();
			}
			if (dos.nextFieldPresent() == true) {
				final int weight = dos.readInt();
				double userWeight = Serialization.deserializeWeight(weight);
				// Only a positive weight is stored, so a zero or negative server weight keeps the
				// local value.
				if (userWeight > 0)
					ConfigurationManager.weight
							.set(Double.toString(userWeight));
			}
			if (dos.nextFieldPresent() == true) {
				final String unitSys = dos.readUTF();
				// Stored lowercased, e.g. "Metric" becomes "metric".
				ConfigurationManager.unitSystem
						.set(unitSys.toLowerCase());
			}
			if (dos.nextFieldPresent() == true) {
				final int userId = dos.readInt();
				ConfigurationManager.userId.set(userId);
			}
			dos.doneReadingObject();
			// The login counts only once the whole object has been read.
			if (sessionKey != null) {
				ConfigurationManager.isUserLoggedIn.set(true);
				ConfigurationManager.sessionKey.set(sessionKey);
				ConfigurationManager.sessionKeyTimeStamp.set(System.currentTimeMillis());
			}
			
			// Compares stored text, so both "0" and the Double.toString form "0.0" count as no
			// weight and raise the weight prompt flag.
			if(ConfigurationManager.weight.get().equals("0") || 
					ConfigurationManager.weight.get().equals("0.0")) {
				ConfigurationManager.showWeightMessage.set(true);
			}

			Debug.debugWrite("Login successful with sess id: "
					+ ConfigurationManager.sessionKey.get() + " weight ="
					+ ConfigurationManager.weight.get());

		} catch (Exception ioe) {
			// Decoding errors are logged and rethrown; the session key is stored only after a full read.
			Debug.debugWrite("GAAT:: IO exception deserializing private message: "
					+ ioe);
			throw ioe;
		} finally {
			// Streams are closed in reverse order of creation, and close errors are ignored so
			// they cannot replace the original exception.
			if (dos != null) {
				try {
					dos.close();
				} catch (Exception ignore) {
				}
			}

			if (pis != null) {
				try {
					pis.close();
				} catch (Exception ignore) {
				}
			}
		}

	}

	@Override
	protected boolean isEncryptionRequired() {
		return true;
	}

	@Override
	protected int getAcceptFormat() {
		return FORMAT_BINARY;
	}

	/**
	 * No body is posted; all values travel as parameters.
	 */
	@Override
	protected byte[] getPostData() {
		return null;
	}

	public String getAuthToken() {
		return authToken;
	}

	@Override
	protected String getMethodName() {
		return "Account.Login";
	}

	/**
	 * No token is needed because this call is what creates the session.
	 */
	@Override
	protected boolean isAuthTokenRequired() {
		return false;
	}

}
