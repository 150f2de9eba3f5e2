/*
 * Requests an anonymous session key from "Account.GetAnonymousAuthToken". The constructor fixes a
 * timestamp first. getParameters then gathers device and app details into one string, encrypts it,
 * and sends it together with the name given to setForMethodName. That setter must be called before
 * the parameters are built if its value is to be sent. processData stores the returned key in
 * ConfigurationManager along with the time it arrived.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.security.Encryptor;
import com.welvavex.mobile.security.MD5;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import java.util.Enumeration;
import java.util.Hashtable;

public class GetAnonymousAuthToken extends RestAPIMethod {
	
	private String authToken;
	private String timeStamp;
	private String forMethodName;

	public GetAnonymousAuthToken(RestAPISuccessFailureListener listener) {
	    
		super(listener);
		
		// The timestamp call runs synchronously inside the constructor, before this request is
		// sent. If it yields no value, the device clock, formatted by DateTime, is used instead.
		GetTimestamp timestampCall = new GetTimestamp(null);
		
		timestampCall.execute(false);

		timeStamp = timestampCall.getTimestamp();

		if (timeStamp == null)
		{
			DateTime tmpTime = new DateTime(System.currentTimeMillis());
			timeStamp = tmpTime.getDateFormatString(true);
		}

    }

	@Override
	protected String getMethodName() {
    	return "Account.GetAnonymousAuthToken";
    }

	@Override
	protected int getAcceptFormat() {
    	return FORMAT_BINARY;
    }

	@Override
	protected boolean isEncryptionRequired() {
	    return false;
    }
	
	/**
	 * The request goes out without a token, because its response is what sets the session key.
	 */
	@Override
	protected boolean isAuthTokenRequired() {
		return false;
	}
	
	protected Hashtable getParameters() {
		Hashtable ht = new Hashtable();
		ht.put("timestamp", timeStamp);
		ht.put("hardwareID", "" + Application.getPlatformProvider().getDeviceId());
		ht.put("appName", Application.getInstance().getName());
		ht.put("appVersion", Application.getInstance().getVersion());
		ht.put("manufacturer", "" + Application.getPlatformProvider().getManufacturerName());
		ht.put("model", "" + Application.getPlatformProvider().getDeviceName());
		ht.put("carrier", "" + Application.getPlatformProvider().getCarrier());
		ht.put("firmware", "" + Application.getPlatformProvider().getProperty("firmware"));
		ht.put("drmInfo", "android");

		// The pairs are joined in the Hashtable's enumeration order, which Java does not define.
		// Each pair gets a leading ampersand, for example "&model=X&carrier=Y".
		String infoString = "";
		Enumeration keys = ht.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			infoString += "&" + key + "=" + ((String)ht.get(key));
		}

		Hashtable parameters = new Hashtable();

		Encryptor aes = new Encryptor();
		String encrInfo = null;
		// An encryption failure is printed and leaves encrInfo null.
		try {

			encrInfo = MD5.toBase64(aes.encryptString(infoString));
		} catch (Exception e) {
			e.printStackTrace();
		}

		parameters.put("encryptedDeviceInfo", encrInfo);
		// String concatenation turns an unset forMethodName into the text "null".
		parameters.put("formethod", "" + forMethodName);

		return parameters;
	}

	protected byte[] getPostData() {
		return null;
	}

	static final String HEXES = "0123456789ABCDEF";
    /**
     * getHex Takes a byte[] and returns the hexadecimal representation as a String.
     * @param raw The byte array to convert to a hex string.
     * @return hex representation
     */
    public static String getHex( byte [] raw ) {
    	if (raw == null) {
    		return null;
    	}
    	
    	char[] hex_chars = HEXES.toCharArray();

    	String returnString = "";

        for( int i = 0; i < raw.length; i++ ) {
            // For the byte 0xA7 the two masks give 10 and 7, which produce "A7". Masking with 0xF0
            // before the shift also keeps a negative byte within 0 to 15.
            int v = raw[i] & 0xF0; // Hex digit 1.
            v = v >> 4;            // Shift by 4 to get the first digit.
            returnString = returnString + hex_chars[v];
            v = raw[i] & 0x0F;     // Hex digit 2. Mask to get off upper order bits.
            returnString = returnString + hex_chars[v];
        }
        return returnString;
    }
	
	protected void processData(byte[] data) throws Exception {
		if (data != null) {
			ObjectInputStream ois = null;
			PositionalInputStream is = null;

			try {

				is = new PositionalInputStream(data);
				ois = new ObjectInputStream(is);
				
				// The leading type byte is read and ignored before the object's fields are read.
				ois.readByte();
				ois.startReadingObject();

				// If the field is absent, nothing is stored and getAuthToken keeps returning null.
				if (ois.nextFieldPresent()) {
					authToken = ois.readUTF();

					ConfigurationManager.sessionKey.set(authToken);
					ConfigurationManager.sessionKeyTimeStamp.set(System.currentTimeMillis());
				}

				ois.doneReadingObject();
			}
			catch (Exception e) {
				throw e;
			}
			finally {
				// ois or is may still be null if the stream could not be created; the exception
				// that close then raises is swallowed like any other close error.
				try {
					ois.close();
				} catch (Exception e) {
				}
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public String getAuthToken() {
		return authToken;
	}

	public void setForMethodName(String forMethodName) {
		this.forMethodName = forMethodName;
	}
}
