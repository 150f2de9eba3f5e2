package com.welvavex.mobile.config;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.security.Encryptor;
import com.welvavex.mobile.util.Base64;
import com.welvavex.mobile.util.Base64DecoderException;

import java.security.GeneralSecurityException;

/**
 * Settings marked as "secure" will be stored as encrypted text, and require
 * no Encoder/Decoder object
 * 
 */
public class SecureConfigurationSetting extends ConfigurationSetting {

	/**
	 * Creates setting object
	 * 
	 * @param name
	 * @param value
	 *            : plain text default value, encrypted before storage
	 */
	public SecureConfigurationSetting(String name, String value) {
		// The default is stored encrypted, so getDefaultValue returns Base64 ciphertext rather
		// than the plain text.
		super(name, encrypt(value));
	}
	public SecureConfigurationSetting(String name, String value, boolean persist) {
		super(name, encrypt(value), persist);
	}
	/**
	 * Returns null when decryption or Base64 decoding fails.
	 */
	public String get() {
		return decrypt(getStringValue());
	}

	private String decrypt(String val) {
		// An empty stored value is returned as is, without decryption.
		if (val.length() == 0)
			return val;
		Encryptor encryptor = new Encryptor();
		try {
			val = encryptor
					.decryptString(Base64.decode(val));
		} catch (GeneralSecurityException e) {
			val = null;
			Debug.debugWrite("SecureConfigurationSetting  encrypt() E= "
					+ e.getMessage());
		} catch (Base64DecoderException e) {
			val = null;
			Debug.debugWrite("Base64DecoderException  encrypt() E= "
					+ e.getMessage());
		}
		return val;
	}

	/**
	 * Sets the value to be encrypted before storage
	 */
	public void set(String val) {
		// The stored form is Base64 text of the encrypted bytes.
		val = encrypt(val);
		setStringValue(val);
	}

	private static String encrypt(String plainText) {
		String val;
		Encryptor encryptor = new Encryptor();
		try {
			val = new String(Base64.encode(encryptor
					.encryptString(plainText)));
		} catch (GeneralSecurityException e) {
			val = null;
			Debug.debugWrite("SecureConfigurationSetting  encrypt() E= "
					+ e.getMessage());
		}
		return val;
	}
}
