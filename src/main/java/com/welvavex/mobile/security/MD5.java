package com.welvavex.mobile.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.welvavex.mobile.util.Base64;

/**
 * MD5 digest of a byte array, with hex and Base64 text forms.
 */
public class MD5 {

	private final MessageDigest digest;

	public MD5(byte[] data) {
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		digest.update(data);
	}

	public byte[] doFinal() {
		return digest.digest();
	}

	/**
	 * Lower-case hex, two digits a byte.
	 */
	public static String toHex(byte[] data) {
		StringBuffer sb = new StringBuffer(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			sb.append(Character.forDigit((data[i] >> 4) & 0xf, 16));
			sb.append(Character.forDigit(data[i] & 0xf, 16));
		}
		return sb.toString();
	}

	public static String toBase64(byte[] data) {
		return Base64.encode(data);
	}
}
