/*
 * Wraps android.util.Base64: encode writes without line breaks, and decode uses the default flags
 * and turns their IllegalArgumentException into the checked Base64DecoderException, keeping only
 * its message.
 */
package com.welvavex.mobile.util;

/**
 * Standard Base64 (RFC 4648 alphabet, padded, no line breaks).
 */
public class Base64 {

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String s) throws Base64DecoderException {
		try {
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
