package com.welvavex.mobile.util;

/**
 * Thrown by Base64.decode on malformed input.
 */
public class Base64DecoderException extends Exception {

	private static final long serialVersionUID = 1L;

	public Base64DecoderException(String message) {
		super(message);
	}
}
